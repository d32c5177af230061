package com.mivivan.pcmc.pcmcsurveyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivivan.pcmc.pcmcsurveyapp.Fragments.CompletedSurveyFragment;
import com.mivivan.pcmc.pcmcsurveyapp.Fragments.DraftSurveyFragment;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Feature;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Media;
import com.mivivan.pcmc.pcmcsurveyapp.service.UploadService;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class CensusTest extends ServerTest {
    final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    DBController db;

    @Test
    public void captureSavesDraftWithPhotosAndMovesSequence() throws Exception {
        TreeInformation form = openForm(null);
        assertEquals("A_1_101_7", text(form, R.id.uniqueTreeID));
        assertEquals("18.630000", text(form, R.id.latitude));
        assertEquals("--Select--", ((Spinner) form.findViewById(R.id.remarks)).getItemAtPosition(0));
        assertEquals("Station Road", ((AutoCompleteTextView) form.findViewById(R.id.streetName)).getAdapter().getItem(0));
        takePhoto(form, 0);
        takePhoto(form, 1);
        fill(form);
        form.findViewById(R.id.btn_save).performClick();
        assertEquals(form.getString(R.string.saveddatasuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());

        List<Feature> drafts = db.fetchFeatures("census", "draft");
        assertEquals(1, drafts.size());
        assertEquals("A_1_101_7", drafts.get(0).getTreeid());
        assertEquals("Mangifera indica", db.fetchSurveyAttributeData(drafts.get(0).getFeatureid()).get(0).getScientName());
        assertEquals(2, db.fetchMedia("census", drafts.get(0).getFeatureid()).size());
        assertEquals(Long.valueOf(8), db.getNewSeqId());
    }

    @Test
    public void formRefusesRepeatedAndSixthPhotoValidatesAndCancelRemovesPhotos() throws Exception {
        TreeInformation form = openForm(null);
        form.findViewById(R.id.btn_save).performClick();
        for (int msg : new int[]{R.string.valid_address, R.string.valid_scient_name, R.string.valid_tree_condition,
                R.string.valid_girth, R.string.valid_height, R.string.valid_diameter}) {
            assertTrue(form.getString(msg), ShadowToast.showedToast(form.getString(msg)));
        }
        fill(form);
        setText(form, R.id.girth, "0.05");
        setText(form, R.id.height, "2");
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowToast.showedToast(form.getString(R.string.validation_girth)));
        assertTrue(ShadowToast.showedToast(form.getString(R.string.validation_height)));
        assertFalse(form.isFinishing());

        for (int type = 0; type < 4; type++) {
            takePhoto(form, type);
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "PCMC/Image/A_1_101_7");
        while (app.getNextStartedActivity() != null) {
        }
        ((Spinner) form.findViewById(R.id.phototype)).setSelection(2);
        form.findViewById(R.id.capture).performClick();
        assertEquals(form.getString(R.string.phototypeexist), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "IMG_0001.jpg").createNewFile());  // a fifth file of no type, e.g. copied in
        ((Spinner) form.findViewById(R.id.phototype)).setSelection(4);
        form.findViewById(R.id.capture).performClick();
        assertEquals(form.getString(R.string.max_5_photo), ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedActivity());

        form.findViewById(R.id.btn_cancel).performClick();
        assertTrue(form.isFinishing());
        assertEquals(0, dir.list().length);
        assertFalse(db.checkPendingDraftAndCompletedRecordsToSync());
    }

    @Test
    public void draftEditedFromReviewIsSavedInPlace() throws Exception {
        long featureid = captureDraft();
        DraftSurveyFragment drafts = fragment(review(), DraftSurveyFragment.class);
        assertEquals(res().getString(R.string.tree_id) + " A_1_101_7 (Mango)", rowText(drafts, R.id.surveyData));
        popupItem(drafts, 0);
        Intent edit = app.getNextStartedActivity();
        assertEquals("edit", edit.getStringExtra("tftype"));
        TreeInformation form = Robolectric.buildActivity(TreeInformation.class, edit).setup().get();
        assertEquals("A_1_101_7", text(form, R.id.uniqueTreeID));
        assertEquals("Station Road", text(form, R.id.streetName));
        assertEquals("Good", ((Spinner) form.findViewById(R.id.treeCondition)).getSelectedItem());
        setText(form, R.id.girth, "2.5");
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(form.isFinishing());

        assertEquals(1, db.fetchFeatures("census", "draft").size());
        assertEquals("2.5", db.fetchSurveyAttributeData(featureid).get(0).getGirth());
        assertEquals(Long.valueOf(8), db.getNewSeqId());
    }

    @Test
    public void reviewCompletesAndDeletesDraftsWithPhotos() throws Exception {
        captureDraft();
        ReviewDataActivity review = review();
        DraftSurveyFragment drafts = fragment(review, DraftSurveyFragment.class);
        popupItem(drafts, 1);
        assertEquals(review.getString(R.string.draft_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) drafts.getView().findViewById(R.id.listview)).getCount());
        ((android.support.v4.view.ViewPager) review.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView completed = fragment(review, CompletedSurveyFragment.class).getView().findViewById(R.id.listview);
        assertEquals(review.getString(R.string.tree_id) + " A_1_101_7 (Mango)", completed.getItemAtPosition(0));

        long second = captureDraft();
        File dir = new File(Environment.getExternalStorageDirectory(), "PCMC/Image/A_1_101_8");
        assertEquals(1, dir.list().length);
        drafts = fragment(review(), DraftSurveyFragment.class);
        popupItem(drafts, 2);
        confirm();
        assertEquals(res().getString(R.string.draft_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(dir.exists());
        assertFalse(db.checkFeatureExist(second));
        assertEquals(0, db.fetchMedia("census", second).size());
        assertEquals(1, db.fetchFeatures("census", "completed").size());
    }

    @Test
    public void galleryShowsOpensAndDeletesPhotosWhereAllowed() throws Exception {
        long featureid = captureDraft();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GridImageGallery census = gallery(featureid, "A_1_101_7", "census");
        GridView grid = census.findViewById(R.id.gridview);
        assertEquals(1, grid.getCount());
        assertTrue(((String) grid.getItemAtPosition(0)).endsWith("_Whole Tree.jpg"));
        shadowOf(grid).performItemClick(0);
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom.isShowing());
        assertEquals(android.view.View.GONE, zoom.findViewById(R.id.delete).getVisibility());

        File photo = new File(Environment.getExternalStorageDirectory(), "PCMC/ImgPlant/P_1/photo_Stem.jpg");
        writeImage(photo);
        Media media = new Media();
        media.setMediaPath(photo.getPath());
        media.setFeatureId(featureid);
        db.insertMediaP(media);
        GridImageGallery plant = gallery(featureid, "P_1", "plant");
        shadowOf((GridView) plant.findViewById(R.id.gridview)).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertEquals(plant.getString(R.string.photodelete), ShadowToast.getTextOfLatestToast());
        assertFalse(photo.exists());
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "PLANT_MEDIA"));
    }

    @Test
    public void syncUploadsCompletedTreeWithPhotosAndReportsToReceiver() throws Exception {
        long featureid = captureDraft();
        db.updateFeatureStatus("census", featureid, "completed");
        Intent dashboardIntent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, dashboardIntent).setup().get();
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
        assertEquals(dashboard.getString(R.string.sync_pending_records), dialogMessage());

        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        landing.findViewById(R.id.layout_syncupData).performClick();
        confirm();
        Intent upload = app.getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());

        List<Integer> codes = new ArrayList<>();
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
            }
        };
        Intent badSession = new Intent(upload).putExtra("sessionid", "expired").putExtra("receiver", receiver);
        Robolectric.buildIntentService(UploadService.class, badSession).create().handleIntent();
        assertEquals(1, db.fetchFeatures("census", "completed").size());

        Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
        assertEquals(1, db.fetchFeatures("census", "uploaded").size());
        int broadcasts = 0;
        for (Intent b : app.getBroadcastIntents()) {
            broadcasts += "com.mivivan.pcmc.pcmcsurveyapp".equals(b.getAction()) ? 1 : 0;
        }
        assertEquals(2, broadcasts);
        NotificationManager nm = (NotificationManager) landing.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(landing.getString(R.string.DataUploadedSuccessfully),
                shadowOf(nm).getNotification(101).extras.getString("android.text"));

        Robolectric.buildIntentService(UploadService.class, new Intent(upload).putExtra("receiver", receiver)).create().handleIntent();
        assertEquals("[" + UploadService.STATUS_ERROR + ", " + UploadService.STATUS_NO_DATA + "]", codes.toString());

        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
        assertEquals(dashboard.getString(R.string.logoutWarningMsg), dialogMessage());
        String sid = db.getLoggedUser().getSessionid();
        JSONObject tree = new JSONObject(post("AndroidLoginServiceHandler.ashx?device_id=" + sid, new JSONObject()
                .put("query", "downloadWardDataAndTile").put("data", "{\"zone_no\":\"A\",\"ward_no\":\"1\"}")));
        assertTrue(tree.getJSONArray("data").toString().contains("\"tree_id\":\"A_1_101_7\""));
        String photos = post("TreeCuttingPermissionHandler.ashx?action=getCensusImageData&device_id=" + sid,
                new JSONObject().put("tree_id", "A_1_101_7"));
        assertTrue(photos, photos.contains("_Whole Tree.jpg"));
    }

    @Test
    public void transplantTreeStaysOpenUntilTheNewTreeIsLinked() throws Exception {
        Intent map = new Intent().putExtra("tree_transplant", "from_tree_transplant").putExtra("tcrId", "202");
        TreeInformation form = openForm(map);
        fill(form);
        form.findViewById(R.id.btn_save).performClick();
        assertFalse(form.isFinishing());
        Intent upload = app.getNextStartedService();
        Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
        waitFor(form::isFinishing);
        assertEquals(form.getString(R.string.request_send), ShadowToast.getTextOfLatestToast());
    }

    /** Survey tile -> capture screen -> form in create mode (the first call logs in and downloads ward A/1). */
    private TreeInformation openForm(Intent mapExtras) throws Exception {
        if (db == null) {
            login("census", "Pcmc@1234");
            downloadWard(18.63, 73.79);
            db = new DBController(RuntimeEnvironment.getApplication());
        }
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        landing.findViewById(R.id.layout_captureDatacensus).performClick();
        Intent map = app.getNextStartedActivity();
        assertEquals(CaptureDataMapActivity.class.getName(), map.getComponent().getClassName());
        if (mapExtras != null) {
            map.putExtras(mapExtras);
        }
        Robolectric.buildActivity(CaptureDataMapActivity.class, map).setup().get().findViewById(R.id.btn_startform).performClick();
        Intent create = app.getNextStartedActivity();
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
        return form.getIntent().getLongExtra("tfeatureid", 0);
    }

    private void fill(TreeInformation form) throws InterruptedException {
        form.findViewById(R.id.outpremise).performClick();
        setText(form, R.id.streetName, "Station Road");
        AutoCompleteTextView eng = form.findViewById(R.id.TL_common_name_eng);
        eng.setText("Mango");
        waitFor(() -> eng.getAdapter().getCount() == 1);
        ListView suggestions = new ListView(form);  // the drop-down's list: a tap on its one row
        suggestions.setAdapter(eng.getAdapter());
        eng.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        assertEquals("Mangifera indica", text(form, R.id.TL_scient_name));
        ((Spinner) form.findViewById(R.id.treeCondition)).setSelection(1);
        ((Spinner) form.findViewById(R.id.ownership)).setSelection(1);
        ((Spinner) form.findViewById(R.id.remarks)).setSelection(1);
        setText(form, R.id.girth, "1.5");
        setText(form, R.id.height, "8");
        setText(form, R.id.diameter, "0.5");
    }

    /** Picks the photo type, presses capture, writes the photo where the camera intent says. */
    private void takePhoto(TreeInformation form, int type) throws IOException {
        ((Spinner) form.findViewById(R.id.phototype)).setSelection(type);
        form.findViewById(R.id.capture).performClick();
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writeImage(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
    }

    private static void writeImage(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private GridImageGallery gallery(long featureid, String tuid, String stype) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GridImageGallery.class)
                .putExtra("tfeatureid", featureid).putExtra("tuid", tuid).putExtra("stype", stype);
        return Robolectric.buildActivity(GridImageGallery.class, intent).setup().get();
    }

    private ReviewDataActivity review() {
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        landing.findViewById(R.id.layout_reviewData).performClick();
        ReviewDataActivity review = Robolectric.buildActivity(ReviewDataActivity.class, app.getNextStartedActivity()).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return review;
    }

    private static <T> T fragment(ReviewDataActivity review, Class<T> type) {
        for (Object f : review.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static String rowText(DraftSurveyFragment drafts, int id) {
        ListView list = drafts.getView().findViewById(R.id.listview);
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    /** Opens the first draft's options menu and taps item n (0 edit, 1 complete, 2 delete). */
    private static void popupItem(DraftSurveyFragment drafts, int n) {
        ListView list = drafts.getView().findViewById(R.id.listview);
        list.getAdapter().getView(0, null, list).findViewById(R.id.optionsButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(n));
    }

    private static Context res() {
        return RuntimeEnvironment.getApplication();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void setText(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static String post(String handler, JSONObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + CommonFunctions.SERVER_IP + "/Handlers/" + handler).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return CommonFunctions.getStringFromInputStream(c.getInputStream());
    }
}
