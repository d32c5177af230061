package com.mivivan.pcmc.pcmcsurveyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivivan.pcmc.pcmcsurveyapp.Fragments.CompletedPlantFragment;
import com.mivivan.pcmc.pcmcsurveyapp.Fragments.DraftPlantFragment;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Attribute;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Feature;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * End-to-end tests of plantation capture for the "planter" account. Each test signs in and opens
 * the local `DBController`, then goes from downloading ward A/1 through the landing tile and the
 * map screen to the form in create mode. `captureDraft` builds on that to save a Peepal on PCMC
 * land with one photo, which the review screen can then edit, complete for upload, or delete.
 * Photos live under `PCMC/ImgPlant/<treeid>` in external storage, and each test checks both those
 * files and the database rows.
 */
public class PlantationTest extends ServerTest {
    /**
     * Opened after login in `signIn`; tests read drafts, media and attributes through it.
     */
    DBController db;

    @Before
    public void signIn() throws Exception {
        login("planter", "Pcmc@1234");
        db = new DBController(context);
    }

    @Test
    public void captureNarrowsSpeciesAndSavesDraftWithPhotoShownWithItsOwner() throws Exception {
        TreePlantationInformation form = openForm();
        // The tree id joins zone A, ward 1, "104" and the form's feature id, so feature id 7 gives
        // "A_1_104_7".
        String treeid = "A_1_104_" + form.featureid;
        assertEquals(treeid, text(form, R.id.uniqueTreeID));
        // Latitude is shown to six decimals of the download point 18.63.
        assertEquals("18.630000", text(form, R.id.latitude));
        pick(form, R.id.TL_tree_class, "Dicotyledon");
        // Dicotyledon narrows the family list to five entries, and Moraceae then narrows the
        // species list to two.
        assertEquals(5, ((AutoCompleteTextView) form.findViewById(R.id.TL_tree_family)).getAdapter().getCount());
        pick(form, R.id.TL_tree_family, "Moraceae");
        assertEquals(2, ((AutoCompleteTextView) form.findViewById(R.id.TL_scient_name)).getAdapter().getCount());
        pick(form, R.id.TL_scient_name, "Ficus religiosa");
        // Choosing the scientific name fills in both common names.
        assertEquals("Peepal", text(form, R.id.TL_common_name_eng));
        assertEquals("पीपल", text(form, R.id.TL_common_name_hin));
        Spinner owner = form.findViewById(R.id.landownership);
        // Position 0 is a placeholder, so PCMC is selected by looking up its position.
        assertEquals("--Select--", owner.getItemAtPosition(0));
        owner.setSelection(((android.widget.ArrayAdapter<String>) owner.getAdapter()).getPosition("PCMC"));
        File photo = takePhoto(form);
        // Photos are stored in a folder named after the tree id.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "PCMC/ImgPlant/" + treeid), photo.getParentFile());
        assertEquals(form.getString(R.string.photosaved), ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.pview).performClick();
        Intent gallery = app.getNextStartedActivity();
        // The gallery is opened for this tree id and the "plant" survey type.
        assertEquals(treeid, gallery.getStringExtra("tuid"));
        assertEquals("plant", gallery.getStringExtra("stype"));
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(form.isFinishing());

        List<Feature> drafts = db.fetchFeatures("plant", "draft");
        // Exactly one draft exists, carrying this tree id, and one media row is linked to its
        // feature id.
        assertEquals(1, drafts.size());
        assertEquals(treeid, drafts.get(0).getTreeid());
        assertEquals(1, db.fetchMedia("plant", form.featureid).size());
        // A saved draft counts as pending for sync.
        assertTrue(db.checkPendingDraftAndCompletedRecordsToSync());
        // The feature id is passed as a long extra to the view screen.
        Intent view = new Intent(form, ViewDataPlant.class).putExtra("tfeatureid", (long) form.featureid)
                .putExtra("treeid", treeid).putExtra("viewType", "Edit");
        ViewDataPlant plant = Robolectric.buildActivity(ViewDataPlant.class, view).setup().get();
        assertEquals("PCMC", text(plant, R.id.ownership));
        assertEquals("Ficus religiosa", text(plant, R.id.TL_scient_name));
    }

    @Test
    public void captureNeedsAWardAndSaveShowsEachValidationMessageAndCancelDropsUnsavedPhotos() throws Exception {
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        landing.findViewById(R.id.layout_captureDataplant).performClick();
        // Before any ward is downloaded, the capture tile shows the download-first dialog and
        // starts nothing.
        assertEquals(landing.getString(R.string.download_data_first), dialogMessage());
        assertNull(app.getNextStartedActivity());
        TreePlantationInformation form = openForm();
        // A single space in the survey number and an empty plot area are meant to fail validation
        // alongside the missing class and owner.
        type(form, R.id.surveyno, " ");
        type(form, R.id.plotarea, "");
        form.findViewById(R.id.btn_save).performClick();
        // One save click is expected to raise all four toasts; each assertion message names its
        // missing toast.
        for (int msg : new int[]{R.string.valid_tree_class, R.string.valid_land_owner, R.string.valid_survyno, R.string.valid_plot_area}) {
            assertTrue(form.getString(msg), ShadowToast.showedToast(form.getString(msg)));
        }
        pick(form, R.id.TL_tree_class, "Monocotyledon");
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowToast.showedToast(form.getString(R.string.valid_tree_family)));
        // With only a class chosen, the missing family is reported but not yet the missing
        // species.
        assertFalse(ShadowToast.showedToast(form.getString(R.string.valid_scient_name)));
        pick(form, R.id.TL_tree_family, "Arecaceae");
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowToast.showedToast(form.getString(R.string.valid_scient_name)));
        // Failed validation keeps the form open.
        assertFalse(form.isFinishing());

        File photo = takePhoto(form);
        // Adds files 1.jpg to 4.jpg next to the taken photo, so the folder holds five files.
        for (int i = 1; i < 5; i++) {
            assertTrue(new File(photo.getParentFile(), i + ".jpg").createNewFile());
        }
        form.findViewById(R.id.capture).performClick();
        // At five photos, capture shows the limit toast and starts no camera.
        assertEquals(form.getString(R.string.max_5_photo), ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedActivity());
        form.findViewById(R.id.btn_cancel).performClick();
        assertTrue(form.isFinishing());
        // Cancel removes every unsaved photo from the folder, including the hand-made ones,
        // leaving it empty.
        assertEquals(0, photo.getParentFile().list().length);
        // With nothing saved, nothing is pending for sync.
        assertFalse(db.checkPendingDraftAndCompletedRecordsToSync());
    }

    @Test
    public void draftEditedFromReviewLoadsBackAndSavesInPlace() throws Exception {
        TreePlantationInformation created = captureDraft();
        DraftPlantFragment drafts = fragment(review(), DraftPlantFragment.class);
        ListView list = drafts.getView().findViewById(R.id.listview);
        // Each row reads the tree-id label, a space, the tree id, then the English name in
        // parentheses.
        assertEquals(created.getString(R.string.plant_tree_id) + " A_1_104_" + created.featureid + " (Peepal)",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.surveyData)).getText().toString());
        // Popup entry 0 reopens the draft in the form.
        popupItem(drafts, 0);
        TreePlantationInformation form = start(TreePlantationInformation.class);
        assertEquals("A_1_104_" + created.featureid, text(form, R.id.uniqueTreeID));
        assertEquals("Dicotyledon", text(form, R.id.TL_tree_class));
        assertEquals("Ficus religiosa", text(form, R.id.TL_scient_name));
        assertEquals("PCMC", ((Spinner) form.findViewById(R.id.landownership)).getSelectedItem());
        type(form, R.id.comments, "Fenced");
        takePhoto(form);
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(form.isFinishing());

        // Still one draft, so the edit updated the row rather than adding one.
        assertEquals(1, db.fetchFeatures("plant", "draft").size());
        Attribute saved = db.fetchPlantationAttributeData(null, created.featureid).get(0);
        assertEquals("Fenced", saved.getComments());
        // Editing keeps the original capture date.
        assertEquals(created.tdate, saved.getCurrentDate());
        // The second photo brings the draft's media to two rows.
        assertEquals(2, db.fetchMedia("plant", created.featureid).size());
    }

    @Test
    public void completedPlantationIsUploadedByTheSyncToTheServer() throws Exception {
        TreePlantationInformation created = captureDraft();
        String treeid = "A_1_104_" + created.featureid;
        // Keeps the photo's file name, which must later appear in the server's photo URL.
        String photo = new File(db.fetchMedia("plant", created.featureid).get(0).getMediaPath()).getName();
        ReviewDataPlantationActivity review = review();
        DraftPlantFragment drafts = fragment(review, DraftPlantFragment.class);
        // Popup entry 1 marks the draft completed, which removes it from the draft list.
        popupItem(drafts, 1);
        assertEquals(review.getString(R.string.draft_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) drafts.getView().findViewById(R.id.listview)).getCount());
        ((ViewPager) review.findViewById(R.id.pager)).setCurrentItem(1);
        // Idles after switching to the completed page so its fragment is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        ListView completed = fragment(review, CompletedPlantFragment.class).getView().findViewById(R.id.listview);
        assertEquals(review.getString(R.string.plant_tree_id) + " " + treeid + " (Peepal)", completed.getItemAtPosition(0));

        runUpload(startSync());
        // After sync the record's status becomes "uploaded".
        assertEquals(1, db.fetchFeatures("plant", "uploaded").size());

        // The session id serves as `device_id` in the server queries below.
        String sid = db.getLoggedUser().getSessionid();
        // The ward filter is sent as a JSON string inside the request, not as a nested object.
        JSONObject rows = new JSONObject(post("AndroidLoginServiceHandler.ashx?device_id=" + sid, new JSONObject()
                .put("query", "downloadPlantationData").put("data", "{\"zone_no\":\"A\",\"ward_no\":\"1\"}")));
        JSONObject row = null;
        // Keeps the last row whose tree id matches; if none does, `row` stays null and the next
        // assertion throws.
        for (int i = 0; i < rows.getJSONArray("data").length(); i++) {
            JSONObject r = rows.getJSONArray("data").getJSONObject(i);
            row = r.getString("tree_id").equals(treeid) ? r : row;
        }
        assertEquals("PCMC", row.getString("land_owner"));
        assertEquals("Ficus religiosa", row.getString("scientific_name"));
        JSONObject photos = new JSONObject(post("TreeCuttingPermissionHandler.ashx?action=getPlantImageData&device_id=" + sid,
                new JSONObject().put("tree_id", treeid)));
        // The server stores the photo under `Data/PlantImages/<treeid>/` with its original file
        // name.
        assertEquals("Data/PlantImages/" + treeid + "/" + photo, photos.getJSONArray("data").getJSONObject(0).getString("photo_url"));
    }

    @Test
    public void deletedDraftLosesItsRowMediaAndPhotos() throws Exception {
        TreePlantationInformation created = captureDraft();
        File dir = new File(Environment.getExternalStorageDirectory(), "PCMC/ImgPlant/A_1_104_" + created.featureid);
        // The draft starts with exactly one photo file.
        assertEquals(1, dir.list().length);
        ReviewDataPlantationActivity review = review();
        // Popup entry 2 asks to delete, and `confirm` accepts the dialog.
        popupItem(fragment(review, DraftPlantFragment.class), 2);
        confirm();
        assertEquals(review.getString(R.string.draft_deleted), ShadowToast.getTextOfLatestToast());
        // Deleting removes the whole photo folder, not just its files.
        assertFalse(dir.exists());
        assertFalse(db.checkFeatureExistP(created.featureid));
        assertEquals(0, db.fetchMedia("plant", created.featureid).size());
    }

    @Test
    public void photoTakenWhileTheFormWasRebuiltIsKept() throws Exception {
        downloadWard(18.63, 73.79);
        fromLanding(R.id.layout_captureDataplant, CaptureDataPlantationMapActivity.class).findViewById(R.id.btn_startform).performClick();
        // Keeps the controller so the same form can be recreated mid-capture.
        ActivityController<TreePlantationInformation> controller = Robolectric.buildActivity(TreePlantationInformation.class,
                next(TreePlantationInformation.class)).setup();
        controller.get().findViewById(R.id.capture).performClick();
        Intent camera = app.getNextStartedActivity();
        // Writes an image to the camera intent's output path, as a camera app would.
        writeImage(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        controller.recreate();  // the system rebuilt the form while the camera app was in front
        TreePlantationInformation form = controller.get();
        // Delivers the camera result to the rebuilt instance, which must still know the pending
        // photo path.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(form.getString(R.string.photosaved), ShadowToast.getTextOfLatestToast());
        pick(form, R.id.TL_common_name_eng, "Peepal");
        ((Spinner) form.findViewById(R.id.landownership)).setSelection(2);
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(form.isFinishing());
        // The photo taken before recreation was kept as the draft's one media row.
        assertEquals(1, db.fetchMedia("plant", form.featureid).size());
    }

    /** Downloads ward A/1, then the capture tile, the map screen's start button, the form in create mode. */
    private TreePlantationInformation openForm() throws Exception {
        downloadWard(18.63, 73.79);
        fromLanding(R.id.layout_captureDataplant, CaptureDataPlantationMapActivity.class).findViewById(R.id.btn_startform).performClick();
        Intent create = next(TreePlantationInformation.class);
        // The map screen's start button opens the form in create mode.
        assertEquals("create", create.getStringExtra("tftype"));
        return Robolectric.buildActivity(TreePlantationInformation.class, create).setup().get();
    }

    /** A Peepal on PCMC land with one photo, saved as a draft. */
    private TreePlantationInformation captureDraft() throws Exception {
        TreePlantationInformation form = openForm();
        pick(form, R.id.TL_common_name_eng, "Peepal");
        ((Spinner) form.findViewById(R.id.landownership)).setSelection(2);
        takePhoto(form);
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(form.isFinishing());
        return form;
    }

    private ReviewDataPlantationActivity review() {
        // Opens the plantation review screen from its landing tile.
        return fromLanding(R.id.layout_reviewDataplant, ReviewDataPlantationActivity.class);
    }
}
