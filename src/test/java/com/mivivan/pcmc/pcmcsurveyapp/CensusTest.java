/*
 * End-to-end Robolectric tests of the tree census survey: each test drives the real screens by
 * clicks and typing against the server stub from ServerTest, then checks toasts, whether screens
 * finish, files on external storage and rows read back through DBController. openForm logs in as
 * the census user and downloads ward A/1 only while db is still null, so within a test every later
 * form reuses that login and DBController; the audit and storage tests set db themselves instead.
 * captureDraft chains openForm, takePhoto and fill to leave one saved draft with one photo, and
 * most later tests start from that draft. The first new form offers tree id A_1_101_7, and each
 * saved create moves the next sequence to 8, then 9.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivivan.pcmc.pcmcsurveyapp.Fragments.CompletedSurveyFragment;
import com.mivivan.pcmc.pcmcsurveyapp.Fragments.DraftSurveyFragment;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Feature;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Media;
import com.mivivan.pcmc.pcmcsurveyapp.service.UploadService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CensusTest extends ServerTest {
    /**
     * Null until openForm or a test assigns it; openForm treats null as the cue to log in and
     * download the ward first.
     */
    DBController db;

    @Test
    public void captureSavesDraftWithPhotosAndMovesSequence() throws Exception {
        TreeInformation form = openForm(null);
        // The downloaded ward makes A_1_101_7 the next id; the sequence only moves after a
        // successful save, checked at the end of the test.
        assertEquals("A_1_101_7", text(form, R.id.uniqueTreeID));
        assertEquals("18.630000", text(form, R.id.latitude));
        assertEquals("--Select--", ((Spinner) form.findViewById(R.id.remarks)).getItemAtPosition(0));
        assertEquals("Station Road", ((AutoCompleteTextView) form.findViewById(R.id.streetName)).getAdapter().getItem(0));
        // Two different photo types (spinner positions 0 and 1), so the saved draft must carry two
        // media rows.
        takePhoto(form, 0);
        takePhoto(form, 1);
        fill(form);
        form.findViewById(R.id.btn_save).performClick();
        assertEquals(form.getString(R.string.saveddatasuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());

        // The draft is stored under survey type "census" with status "draft", and exactly one such
        // row exists.
        List<Feature> drafts = db.fetchFeatures("census", "draft");
        assertEquals(1, drafts.size());
        assertEquals("A_1_101_7", drafts.get(0).getTreeid());
        assertEquals("Mangifera indica", db.fetchSurveyAttributeData(drafts.get(0).getFeatureid()).get(0).getScientName());
        assertEquals(2, db.fetchMedia("census", drafts.get(0).getFeatureid()).size());
        // Started at 7, one saved create leaves the next sequence at 8.
        assertEquals(Long.valueOf(8), db.getNewSeqId());
    }

    @Test
    public void formRefusesRepeatedAndSixthPhotoValidatesAndCancelRemovesPhotos() throws Exception {
        TreeInformation form = openForm(null);
        // Saving a blank form reports every missing field, so the loop uses showedToast, which
        // looks at all toasts shown, not only the latest.
        form.findViewById(R.id.btn_save).performClick();
        for (int msg : new int[]{R.string.valid_address, R.string.valid_scient_name, R.string.valid_tree_condition,
                R.string.valid_girth, R.string.valid_height, R.string.valid_diameter}) {
            assertTrue(form.getString(msg), ShadowToast.showedToast(form.getString(msg)));
        }
        fill(form);
        // Girth 0.05 and height 2 are present but out of range, so they get the validation_
        // messages rather than the valid_ (missing) ones, and the form stays open.
        type(form, R.id.girth, "0.05");
        type(form, R.id.height, "2");
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowToast.showedToast(form.getString(R.string.validation_girth)));
        assertTrue(ShadowToast.showedToast(form.getString(R.string.validation_height)));
        assertFalse(form.isFinishing());
        // Clears the toasts from the first bad save so the next checks only see what the second
        // save produced.
        ShadowToast.reset();
        type(form, R.id.girth, ".");  // a lone decimal point is no number
        type(form, R.id.height, ".");
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowToast.showedToast(form.getString(R.string.validation_girth)));
        assertTrue(ShadowToast.showedToast(form.getString(R.string.validation_height)));
        assertFalse(form.isFinishing());

        // One photo for each of types 0 to 3, four files in the tree's folder.
        for (int type = 0; type < 4; type++) {
            takePhoto(form, type);
        }
        // Census photos live under PCMC/Image/<tree id> on external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "PCMC/Image/A_1_101_7");
        ((Spinner) form.findViewById(R.id.phototype)).setSelection(2);
        form.findViewById(R.id.capture).performClick();
        assertEquals(form.getString(R.string.phototypeexist), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "IMG_0001.jpg").createNewFile());  // a fifth file of no type, e.g. copied in
        ((Spinner) form.findViewById(R.id.phototype)).setSelection(4);
        form.findViewById(R.id.capture).performClick();
        assertEquals(form.getString(R.string.max_5_photo), ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedActivity());

        // Cancelling a new form deletes every photo taken for it and leaves no record pending
        // sync.
        form.findViewById(R.id.btn_cancel).performClick();
        assertTrue(form.isFinishing());
        assertEquals(0, dir.list().length);
        assertFalse(db.checkPendingDraftAndCompletedRecordsToSync());
    }

    @Test
    public void draftEditedFromReviewIsSavedInPlace() throws Exception {
        // The returned id is the feature id of the saved draft.
        long featureid = captureDraft();
        DraftSurveyFragment drafts = fragment(review(), DraftSurveyFragment.class);
        // A draft row shows the tree id followed by the common name in brackets.
        assertEquals(str(R.string.tree_id) + " A_1_101_7 (Mango)", rowText(drafts, R.id.surveyData));
        // Popup item 0 is edit; it starts the form with tftype "edit".
        popupItem(drafts, 0);
        Intent edit = next(TreeInformation.class);
        assertEquals("edit", edit.getStringExtra("tftype"));
        TreeInformation form = Robolectric.buildActivity(TreeInformation.class, edit).setup().get();
        assertEquals("A_1_101_7", text(form, R.id.uniqueTreeID));
        assertEquals("Station Road", text(form, R.id.streetName));
        assertEquals("Good", ((Spinner) form.findViewById(R.id.treeCondition)).getSelectedItem());
        // Only the girth is changed; the rest comes from the stored draft.
        type(form, R.id.girth, "2.5");
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(form.isFinishing());

        // Still one draft: an edit updates the same feature instead of adding one, and it does not
        // use up another sequence number.
        assertEquals(1, db.fetchFeatures("census", "draft").size());
        assertEquals("2.5", db.fetchSurveyAttributeData(featureid).get(0).getGirth());
        assertEquals(Long.valueOf(8), db.getNewSeqId());
    }

    @Test
    public void reviewCompletesAndDeletesDraftsWithPhotos() throws Exception {
        captureDraft();
        ReviewDataActivity review = review();
        DraftSurveyFragment drafts = fragment(review, DraftSurveyFragment.class);
        // Popup item 1 marks the draft completed and drops it from the draft list.
        popupItem(drafts, 1);
        assertEquals(review.getString(R.string.draft_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) drafts.getView().findViewById(R.id.listview)).getCount());
        ((android.support.v4.view.ViewPager) review.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView completed = fragment(review, CompletedSurveyFragment.class).getView().findViewById(R.id.listview);
        assertEquals(review.getString(R.string.tree_id) + " A_1_101_7 (Mango)", completed.getItemAtPosition(0));

        // The second draft gets the next id, A_1_101_8, with one photo in its own folder.
        long second = captureDraft();
        File dir = new File(Environment.getExternalStorageDirectory(), "PCMC/Image/A_1_101_8");
        assertEquals(1, dir.list().length);
        drafts = fragment(review(), DraftSurveyFragment.class);
        // Popup item 2 deletes after confirmation, removing the folder, the feature and its media;
        // the completed tree is untouched.
        popupItem(drafts, 2);
        confirm();
        assertEquals(str(R.string.draft_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(dir.exists());
        assertFalse(db.checkFeatureExist(second));
        assertEquals(0, db.fetchMedia("census", second).size());
        assertEquals(1, db.fetchFeatures("census", "completed").size());
    }

    @Test
    public void deletingAReSurveyDraftGivesTheAuditedTreeBack() throws Exception {
        // The re-survey flow starts from the audit tile as the surveyee user, so db is set here
        // rather than by openForm.
        login("surveyee", "Pcmc@1234");
        downloadWard(18.63, 73.79);
        db = new DBController(context);
        ListView trees = fromLanding(R.id.layout_audit, CaptureDataAuditingMapActivity.class).findViewById(R.id.listview);
        Intent open = pick(trees, 0);
        // The feature id of the existing tree being re-surveyed.
        long featureid = open.getLongExtra("tfeatureid", 0);
        // Edit on the tree's detail screen puts the tree into the drafts, and popup item 0 then
        // opens it in the form.
        Robolectric.buildActivity(ViewDataTree.class, open).setup().get().findViewById(R.id.edit).performClick();
        popupItem(fragment(review(), DraftSurveyFragment.class), 0);
        TreeInformation form = start(TreeInformation.class);
        // A new girth and one photo are saved on the same feature id.
        type(form, R.id.girth, "9.9");
        takePhoto(form, 0);
        form.findViewById(R.id.btn_save).performClick();
        assertEquals(1, db.fetchMedia("census", featureid).size());

        // Deleting this draft must restore the tree, not remove it.
        popupItem(fragment(review(), DraftSurveyFragment.class), 2);
        confirm();
        assertEquals(str(R.string.draft_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.fetchFeatures("census", "draft").size());
        assertEquals(0, db.fetchMedia("census", featureid).size());
        // The girth returns to the audited 1.5, the draft's photo is gone and the tree is listed
        // again for audit.
        assertEquals("1.5", db.fetchSurveyAttributeData(featureid).get(0).getGirth());
        assertEquals(1, fromLanding(R.id.layout_audit, CaptureDataAuditingMapActivity.class).<ListView>findViewById(R.id.listview).getCount());
        // Edit on the same tree is accepted again and reports data_added.
        Robolectric.buildActivity(ViewDataTree.class, open).setup().get().findViewById(R.id.edit).performClick();
        assertEquals(str(R.string.data_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryShowsOpensAndDeletesPhotosWhereAllowed() throws Exception {
        long featureid = captureDraft();
        // Census gallery for the draft made by captureDraft, which holds one photo of type 0.
        GridImageGallery census = gallery(featureid, "A_1_101_7", "census");
        GridView grid = census.findViewById(R.id.gridview);
        assertEquals(1, grid.getCount());
        assertTrue(((String) grid.getItemAtPosition(0)).endsWith("_Whole Tree.jpg"));
        shadowOf(grid).performItemClick(0);
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom.isShowing());
        // Census photos can be zoomed but not deleted: the dialog hides its delete button.
        assertEquals(android.view.View.GONE, zoom.findViewById(R.id.delete).getVisibility());

        // A plant photo is written under PCMC/ImgPlant/<uid> and registered through insertMediaP,
        // which the final check reads back from PLANT_MEDIA.
        File photo = new File(Environment.getExternalStorageDirectory(), "PCMC/ImgPlant/P_1/photo_Stem.jpg");
        writeImage(photo);
        Media media = new Media();
        media.setMediaPath(photo.getPath());
        media.setFeatureId(featureid);
        db.insertMediaP(media);
        GridImageGallery plant = gallery(featureid, "P_1", "plant");
        shadowOf((GridView) plant.findViewById(R.id.gridview)).performItemClick(0);
        // In the plant gallery delete is available; it removes both the file and its PLANT_MEDIA
        // row.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertEquals(plant.getString(R.string.photodelete), ShadowToast.getTextOfLatestToast());
        assertFalse(photo.exists());
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "PLANT_MEDIA"));
    }

    @Test
    public void galleryStaysUpWithoutStorageAndShowsNoDeletedPhoto() throws Exception {
        db = new DBController(context);
        // With storage unmounted the gallery still opens, shows Nosdcard and an empty grid.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        GridImageGallery none = gallery(1, "P_2", "plant");
        assertEquals(str(R.string.Nosdcard), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((GridView) none.findViewById(R.id.gridview)).getCount());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = new File(Environment.getExternalStorageDirectory(), "PCMC/ImgPlant/P_2/photo_Stem.jpg");
        writeImage(photo);
        writeImage(new File(photo.getParentFile(), "photo_Leaf.jpg"));
        ActivityController<GridImageGallery> plant = Robolectric.buildActivity(GridImageGallery.class,
                new Intent(context, GridImageGallery.class).putExtra("tfeatureid", 1L).putExtra("tuid", "P_2").putExtra("stype", "plant")).setup();
        GridView grid = plant.get().findViewById(R.id.gridview);
        // The grid order is not assumed, so the photo to delete is found by its path.
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) cells.add((String) grid.getItemAtPosition(i));
        shadowOf(grid).performItemClick(cells.indexOf(photo.getPath()));
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        // Lets the gallery refresh after the delete before the grid is read again.
        shadowOf(Looper.getMainLooper()).idle();
        GridView shown = plant.get().findViewById(R.id.gridview);
        // Only the photo left on disk is shown afterwards.
        assertEquals(1, shown.getCount());
        assertTrue(((String) shown.getItemAtPosition(0)).endsWith("photo_Leaf.jpg"));
    }

    @Test
    public void syncUploadsCompletedTreeWithPhotosAndReportsToReceiver() throws Exception {
        long featureid = captureDraft();
        // The draft is marked completed directly so the sync has something to send.
        db.updateFeatureStatus("census", featureid, "completed");
        Intent dashboardIntent = new Intent(context, DashboardActivity.class);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, dashboardIntent).setup().get();
        // Logout with completed records still to upload shows sync_pending_records instead of the
        // logout warning.
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
        assertEquals(dashboard.getString(R.string.sync_pending_records), dialogMessage());

        Intent upload = startSync();

        List<Integer> codes = new ArrayList<>();
        // A null handler makes results arrive on the calling thread; each result code is collected
        // in order.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
            }
        };
        // An expired session makes the upload fail: the record stays completed and the receiver
        // gets STATUS_ERROR.
        Intent badSession = new Intent(upload).putExtra("sessionid", "expired").putExtra("receiver", receiver);
        runUpload(badSession);
        assertEquals(1, db.fetchFeatures("census", "completed").size());

        // This run carries no receiver; it uploads the tree and its photos and marks the record
        // uploaded.
        runUpload(upload);
        assertEquals(1, db.fetchFeatures("census", "uploaded").size());
        int broadcasts = 0;
        for (Intent b : app.getBroadcastIntents()) {
            broadcasts += "com.mivivan.pcmc.pcmcsurveyapp".equals(b.getAction()) ? 1 : 0;
        }
        // The successful run sends two broadcasts with the app's package name as action and posts
        // notification 101 with DataUploadedSuccessfully.
        assertEquals(2, broadcasts);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(str(R.string.DataUploadedSuccessfully),
                shadowOf(nm).getNotification(101).extras.getString("android.text"));

        // Nothing is left to upload, so the receiver now gets STATUS_NO_DATA, after the earlier
        // STATUS_ERROR.
        runUpload(new Intent(upload).putExtra("receiver", receiver));
        assertEquals("[" + UploadService.STATUS_ERROR + ", " + UploadService.STATUS_NO_DATA + "]", codes.toString());

        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
        // With nothing pending, logout shows the normal warning.
        assertEquals(dashboard.getString(R.string.logoutWarningMsg), dialogMessage());
        String sid = db.getLoggedUser().getSessionid();
        // The server's ward data and census image data confirm the tree and its whole-tree photo
        // arrived.
        JSONObject tree = new JSONObject(post("AndroidLoginServiceHandler.ashx?device_id=" + sid, new JSONObject()
                .put("query", "downloadWardDataAndTile").put("data", "{\"zone_no\":\"A\",\"ward_no\":\"1\"}")));
        assertTrue(tree.getJSONArray("data").toString().contains("\"tree_id\":\"A_1_101_7\""));
        String photos = post("TreeCuttingPermissionHandler.ashx?action=getCensusImageData&device_id=" + sid,
                new JSONObject().put("tree_id", "A_1_101_7"));
        assertTrue(photos, photos.contains("_Whole Tree.jpg"));
    }

    @Test
    public void transplantTreeStaysOpenUntilTheNewTreeIsLinked() throws Exception {
        // Extras that mark the form as opened for a transplant request, merged into the map intent
        // by openForm.
        Intent map = new Intent().putExtra("tree_transplant", "from_tree_transplant").putExtra("tcrId", "202");
        TreeInformation form = openForm(map);
        fill(form);
        form.findViewById(R.id.btn_save).performClick();
        // A transplant save does not close the form; it waits for the upload service started by
        // the save.
        assertFalse(form.isFinishing());
        runUpload(app.getNextStartedService());
        // The form closes with request_send only after that upload has run.
        waitFor(form::isFinishing);
        assertEquals(form.getString(R.string.request_send), ShadowToast.getTextOfLatestToast());
    }

    /** Survey tile -> capture screen -> form in create mode (the first call logs in and downloads ward A/1). */
    private TreeInformation openForm(Intent mapExtras) throws Exception {
        // Only the first call in a test logs in and downloads the ward.
        if (db == null) {
            login("census", "Pcmc@1234");
            downloadWard(18.63, 73.79);
            db = new DBController(context);
        }
        Robolectric.buildActivity(LandingPageActivity.class).setup().get().findViewById(R.id.layout_captureDatacensus).performClick();
        Intent map = next(CaptureDataMapActivity.class);
        // The extras are merged into the intent the landing page built, before the map screen
        // starts.
        if (mapExtras != null) {
            map.putExtras(mapExtras);
        }
        Robolectric.buildActivity(CaptureDataMapActivity.class, map).setup().get().findViewById(R.id.btn_startform).performClick();
        Intent create = next(TreeInformation.class);
        assertEquals("create", create.getStringExtra("tftype"));
        return Robolectric.buildActivity(TreeInformation.class, create).setup().get();
    }

    /** Captures a Mango out-premise tree with a photo of the whole tree as a draft. */
    private long captureDraft() throws Exception {
        TreeInformation form = openForm(null);
        takePhoto(form, 0);
        fill(form);
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(form.isFinishing());
        // The test relies on the save putting tfeatureid into the form's own intent.
        return form.getIntent().getLongExtra("tfeatureid", 0);
    }

    private void fill(TreeInformation form) throws InterruptedException {
        // Out-premise location, then street and names.
        form.findViewById(R.id.outpremise).performClick();
        type(form, R.id.streetName, "Station Road");
        AutoCompleteTextView eng = form.findViewById(R.id.TL_common_name_eng);
        eng.setText("Mango");
        // The common-name suggestions filter asynchronously; waits until only the Mango match is
        // left.
        waitFor(() -> eng.getAdapter().getCount() == 1);
        ListView suggestions = new ListView(form);  // the drop-down's list: a tap on its one row
        suggestions.setAdapter(eng.getAdapter());
        // Calls the suggestion listener for position 0, which must fill the scientific name.
        eng.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        assertEquals("Mangifera indica", text(form, R.id.TL_scient_name));
        ((Spinner) form.findViewById(R.id.treeCondition)).setSelection(1);
        ((Spinner) form.findViewById(R.id.ownership)).setSelection(1);
        ((Spinner) form.findViewById(R.id.remarks)).setSelection(1);
        // Girth 1.5, height 8 and diameter 0.5 pass the range checks; index 1 in each spinner
        // above is the first real choice after the placeholder.
        type(form, R.id.girth, "1.5");
        type(form, R.id.height, "8");
        type(form, R.id.diameter, "0.5");
    }

    /** Picks the photo type and takes the photo. */
    private void takePhoto(TreeInformation form, int type) throws IOException {
        ((Spinner) form.findViewById(R.id.phototype)).setSelection(type);
        takePhoto(form);
    }

    /**
     * Opens the gallery for any survey type; stype selects census or plant photos.
     */
    private GridImageGallery gallery(long featureid, String tuid, String stype) {
        Intent intent = new Intent(context, GridImageGallery.class)
                .putExtra("tfeatureid", featureid).putExtra("tuid", tuid).putExtra("stype", stype);
        return Robolectric.buildActivity(GridImageGallery.class, intent).setup().get();
    }

    private ReviewDataActivity review() {
        return fromLanding(R.id.layout_reviewData, ReviewDataActivity.class);
    }

    private static String rowText(DraftSurveyFragment drafts, int id) {
        ListView list = drafts.getView().findViewById(R.id.listview);
        // Builds row 0 through the adapter rather than relying on the list's laid-out children.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }
}
