/*
 * Tests the illegal tree-cutting report from the reporter's form, with camera photos and upload,
 * through garden admin, surveyor and admin review, including per-role lists, paging and server
 * failures. Photos are simulated by writing bytes to the file each camera intent names and then
 * returning RESULT_OK. Timing relies on AsyncTask.SERIAL_EXECUTOR running its tasks one at a time.
 * hold queues a blocking task so that tasks started afterwards wait until its latch is released.
 * settle queues a marker and waits for it, so every task queued before it has finished. Screens
 * are reached by clicking and then building the started activity of the expected class.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal.CaptureDataMapTreeCuttingIllegalActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal.LandingPageTreeCuttingIllegalActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal.TreeCuttingIllegalRequestInformation;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal.TreeCuttingIllegalViewStatus;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal.TreeCuttingIllegalViewStatusList;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;

import backoffice.BackOffice;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class IllegalTest extends ServerTest {
    /**
     * IMAGES is where the server keeps the photos of report 1000/1001; B4 is the row prefix for
     * reports filed at zone B, ward 4, where openForm places the reporter.
     */
    static final String PASS = "Pcmc@1234", IMAGES = "/Data/Illegal_Tree_Cutting_Request/Images/1000/1001/", B4 = "B - 4 - ";

    @Test
    public void reportWithTwoPhotosIsStoredAndTheMapReturns() throws Exception {
        TreeCuttingIllegalRequestInformation form = openForm();
        List<byte[]> photos = fillAndSubmit(form);
        assertEquals(form.getString(R.string.request_send), ShadowToast.getTextOfLatestToast());
        next(CaptureDataMapTreeCuttingIllegalActivity.class);
        // After a successful upload the form's local photo folder is left empty; the photos must
        // match, byte for byte, what the server now serves.
        assertEquals(0, photoDir(form).listFiles().length);
        assertArrayEquals(photos.get(0), get(IMAGES + "Image1$fuf_ITCP_Image1.jpg"));
        assertArrayEquals(photos.get(1), get(IMAGES + "Image2$fuf_ITCP_Image2.jpg"));
    }

    @Test
    public void aReportTheServerNeverGotSaysSoAndAnEditFormSendsTheSession() throws Exception {
        TreeCuttingIllegalRequestInformation form = openForm();
        String live = CommonFunctions.SERVER_IP;
        // The live address is saved and replaced with a closed local port, so the upload fails and
        // the form must show server_error.
        CommonFunctions.SERVER_IP = "127.0.0.1:1";
        fillAndSubmit(form);
        assertEquals(form.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());

        CommonFunctions.SERVER_IP = live;
        // Edit mode with feature id 7 must also save, once the real address is back.
        Intent edit = new Intent(context, TreeCuttingIllegalRequestInformation.class).putExtra("tftype", "edit").putExtra("tfeatureid", 7L);
        fillAndSubmit(Robolectric.buildActivity(TreeCuttingIllegalRequestInformation.class, edit).setup().windowFocusChanged(true).get());
        assertEquals(str(R.string.request_send), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formTakesFivePhotosAndCancelReturnsToTheOneMapScreen() throws Exception {
        TreeCuttingIllegalRequestInformation form = openForm();
        // Five photos reach the form's limit; a sixth capture shows max_5_photo and starts no
        // camera intent.
        for (int i = 1; i <= 5; i++) snap(form);
        form.findViewById(R.id.capture).performClick();
        assertEquals(form.getString(R.string.max_5_photo), ShadowToast.getTextOfLatestToast());
        assertNull(camera(form));
        form.findViewById(R.id.btn_cancel).performClick();
        Intent map = next(CaptureDataMapTreeCuttingIllegalActivity.class);
        // Cancel returns to the map, which is declared singleTask, so only one map screen stays on
        // the stack.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, form.getPackageManager().getActivityInfo(map.getComponent(), 0).launchMode);
    }

    @Test
    public void reportFindsAnyWardWhileCensusTakesOnlyTheDownloadedOne() throws Exception {
        LandingPageTreeCuttingIllegalActivity landing = landing("fieldstaff");
        downloadWard(18.65, 73.79);
        // The device is moved out of the downloaded ward; the report map must still find its zone
        // and ward, while the census map must not.
        setLocation(18.63, 73.81);
        // Holding the executor keeps the map's zone lookup from finishing, so the waiting text can
        // be seen first.
        CountDownLatch hold = hold();
        landing.findViewById(R.id.layout_treecutrequest).performClick();
        CaptureDataMapTreeCuttingIllegalActivity map = start(CaptureDataMapTreeCuttingIllegalActivity.class);
        assertEquals(map.getString(R.string.map_waiting), text(map, R.id.tv_zoneward));
        hold.countDown();
        settle();
        assertEquals(map.getString(R.string.map_zone_ward, "A", "2"), text(map, R.id.tv_zoneward));

        // The census map reports map_outside_ward, and its start button then starts no form.
        CaptureDataMapActivity census = fromLanding(R.id.layout_captureDatacensus, CaptureDataMapActivity.class);
        assertEquals(census.getString(R.string.map_outside_ward), text(census, R.id.tv_zoneward));
        census.findViewById(R.id.btn_startform).performClick();
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void statusListShowsEachRoleItsShare() throws Exception {
        ListView reporter = openList("reporter");
        assertEquals(2, rows(reporter).size());
        // The list's TreeCuttingListingBatch class is built by reflection, with the list screen
        // passed to its constructor, so an empty in-progress page can be fed to it.
        Object poller = ReflectionHelpers.callConstructor(Class.forName(TreeCuttingIllegalViewStatusList.class.getName() + "$TreeCuttingListingBatch"),
                new ClassParameter<>(TreeCuttingIllegalViewStatusList.class, (TreeCuttingIllegalViewStatusList) reporter.getContext()));
        ReflectionHelpers.callInstanceMethod(poller, "onPostExecute", ClassParameter.from(String.class, "{\"mode\":\"batch\",\"status\":\"inprogress\",\"data\":[]}"));
        assertEquals(2, rows(reporter).size());  // an empty page still in progress keeps the rows listed
        // Each other role sees only its own share of the server's reports; the second surveyor and
        // the admin see none.
        assertEquals(List.of("A - 1 - 2024-08-10"), rows(openList("gardenadmin")));
        assertEquals(List.of("B - 3 - 2024-08-11"), rows(openList("fieldsurveyor")));
        assertEquals(List.of(), rows(openList("surveyor2")));
        assertEquals(List.of(), rows(openList("pcmcadmin")));
    }

    @Test
    public void reportGoesThroughGardenAdminSurveyorAndAdminWithItsPhotos() throws Exception {
        List<byte[]> photos = fillAndSubmit(openForm());

        TreeCuttingIllegalViewStatus garden = openReport("gardenadmin", B4);
        assertEquals("Sai Park", text(garden, R.id.tvadd_building));
        assertEquals("Azadirachta indica", text(garden, R.id.tvtree_name_scient));
        // Opening the report downloads its two photos into this folder, named by the same
        // 1000/1001 ids as the server path.
        File dir = new File(Environment.getExternalStorageDirectory(), "PCMC/TreeCuttImg/1000/1001");
        assertArrayEquals(photos.get(0), Files.readAllBytes(new File(dir, "Image1.jpg").toPath()));
        assertArrayEquals(photos.get(1), Files.readAllBytes(new File(dir, "Image2.jpg").toPath()));
        garden.findViewById(R.id.view_attachpic).performClick();
        GridImageGallery gallery = start(GridImageGallery.class);
        assertEquals(2, ((GridView) gallery.findViewById(R.id.gridview)).getAdapter().getCount());
        Spinner surveyors = garden.findViewById(R.id.TC_assign_survey);
        // Selects the spinner entry for the fieldsurveyor account by exact text.
        for (int i = 0; i < surveyors.getCount(); i++) if (surveyors.getItemAtPosition(i).equals("Ganesh Kulkarni - fieldsurveyor")) surveyors.setSelection(i);
        send(garden, R.id.btn_submit);

        TreeCuttingIllegalViewStatus surveyor = openReport("fieldsurveyor", B4);
        assertEquals("Status - Submitted To Surveyor", text(surveyor, R.id.status));
        type(surveyor, R.id.survcomments, "Two trees cut, stumps seen");
        send(surveyor, R.id.btn_submit);

        TreeCuttingIllegalViewStatus admin = openReport("pcmcadmin", B4);
        assertEquals("Two trees cut, stumps seen", text(admin, R.id.survcomments));
        // On the admin's screen the submit button is labelled approve.
        assertEquals(admin.getString(R.string.approve), text(admin, R.id.btn_submit));
        send(admin, R.id.btn_submit);

        TreeCuttingIllegalViewStatus own = openReport("reporter", B4);
        assertEquals("Status - Request Completed", text(own, R.id.status));
        // The completed report still lets the reporter open its photos.
        assertTrue(own.findViewById(R.id.view_attachpic).isEnabled());
    }

    @Test
    public void assignNeedsASurveyorRemarkNeedsTextAndRejectEndsTheReport() throws Exception {
        TreeCuttingIllegalViewStatus surveyor = openReport("fieldsurveyor", "B - 3 - ");
        clickShows(surveyor, R.id.btn_submit, R.string.valid_comments);
        assertFalse(surveyor.isFinishing());

        ListView list = openList("gardenadmin");
        // The hold stops the status screen's loading tasks, so the submit is checked before any
        // data arrives. The finally block releases the hold even if the check fails, so later
        // tasks are not left blocked.
        CountDownLatch hold = hold();
        list.performItemClick(null, 0, 0);
        try {
            clickShows(start(TreeCuttingIllegalViewStatus.class), R.id.btn_submit, R.string.valid_surveyor);
        } finally {
            hold.countDown();
        }
        settle();

        TreeCuttingIllegalViewStatus garden = openReport("gardenadmin", "A - 1 - ");
        clickShows(garden, R.id.btn_submit, R.string.valid_surveyor);
        assertFalse(garden.isFinishing());
        // Rejecting removes the report from the garden admin's list, and the reporter then sees it
        // as rejected.
        send(garden, R.id.btn_reject);
        assertEquals(List.of(), rows(openList("gardenadmin")));
        assertEquals("Status - Request Rejected", text(openReport("reporter", "A - 1 - "), R.id.status));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aLostServerEndsTheImagePagesAndAnUnsavedAssignmentSaysSo() throws Exception {
        // 20 more files beside report 301's photo: its image list comes in two pages, and the second request fails.
        Field files = BackOffice.class.getDeclaredField("files");
        files.setAccessible(true);
        for (int i = 1; i <= 20; i++) ((Map<String, byte[]>) files.get(server)).put("Data/Illegal_Tree_Cutting_Request/Images/301/351/Photo" + i + ".jpg", new byte[1]);
        openList("gardenadmin").performItemClick(null, 0, 0);
        // The hold is queued before the screen starts, so the screen's tasks wait behind it.
        CountDownLatch hold = hold(), fetched = new CountDownLatch(1);
        TreeCuttingIllegalViewStatus garden = start(TreeCuttingIllegalViewStatus.class);
        // This marker runs after the tasks the screen queued, so when fetched opens the first
        // image page has been fetched; only then is the server address broken, making the second
        // page fail.
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        hold.countDown();
        fetched.await();
        CommonFunctions.SERVER_IP = "127.0.0.1:1";
        // Two settles cover the tasks queued so far and any queued by their results; after a short
        // sleep, an idle main looper shows that no further page requests were made.
        settle();
        settle();
        Thread.sleep(500);
        assertTrue("image pages still requested", shadowOf(Looper.getMainLooper()).isIdle());

        ((Spinner) garden.findViewById(R.id.TC_assign_survey)).setSelection(1);
        // Submitting finishes the screen at once; the server_error toast arrives only after the
        // send task runs.
        garden.findViewById(R.id.btn_submit).performClick();
        assertTrue(garden.isFinishing());
        settle();
        assertEquals(str(R.string.server_error), ShadowToast.getTextOfLatestToast());
    }

    /** Holds the AsyncTasks started from now on until the latch is counted down. */
    private static CountDownLatch hold() {
        CountDownLatch hold = new CountDownLatch(1);
        // This task occupies the serial executor until the latch is counted down; an interrupt is
        // rethrown unchecked.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return hold;
    }

    /** Signs in as the user and opens the illegal-cutting tile of the dashboard. */
    private LandingPageTreeCuttingIllegalActivity landing(String user) throws Exception {
        // login returns the intent with which the dashboard is built.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, login(user, PASS)).setup().get();
        dashboard.findViewById(R.id.layout_illegal_cutting).performClick();
        return start(LandingPageTreeCuttingIllegalActivity.class);
    }

    private TreeCuttingIllegalRequestInformation openForm() throws Exception {
        // This location lies in zone B, ward 4, as the map text checked below confirms.
        setLocation(18.65, 73.81);
        landing("reporter").findViewById(R.id.layout_treecutrequest).performClick();
        CaptureDataMapTreeCuttingIllegalActivity map = start(CaptureDataMapTreeCuttingIllegalActivity.class);
        // Settling lets the map's zone lookup finish before its text is read.
        settle();
        assertEquals(map.getString(R.string.map_zone_ward, "B", "4"), text(map, R.id.tv_zoneward));
        map.findViewById(R.id.btn_startform).performClick();
        return Robolectric.buildActivity(TreeCuttingIllegalRequestInformation.class, next(TreeCuttingIllegalRequestInformation.class)).setup()
                .windowFocusChanged(true).get();
    }

    /** Species, address and two photos, then Save; returns the photos as sent. */
    private List<byte[]> fillAndSubmit(TreeCuttingIllegalRequestInformation form) throws Exception {
        // Choosing the class and the English common name fills in the scientific name, which is
        // checked before the address is typed.
        pick(form, R.id.TL_tree_class, "Dicotyledon");
        pick(form, R.id.TL_common_name_eng, "Neem");
        assertEquals("Azadirachta indica", text(form, R.id.TL_scient_name));
        type(form, R.id.add_building, "Sai Park");
        type(form, R.id.add_street, "Link Road");
        type(form, R.id.add_locality, "Chinchwad");
        type(form, R.id.add_landmark, "Bus stop");
        List<byte[]> photos = new ArrayList<>();
        photos.add(snap(form));
        photos.add(snap(form));
        form.findViewById(R.id.btn_save).performClick();
        settle();
        return photos;
    }

    /** Takes a photo whose bytes name its file; returns them. */
    private byte[] snap(Activity form) throws Exception {
        form.findViewById(R.id.capture).performClick();
        ShadowActivity.IntentForResult camera = camera(form);
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(photo.toPath(), ("jpeg of " + photo.getName()).getBytes());
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        return Files.readAllBytes(photo.toPath());
    }

    /** The camera request the form made since the last look, if any. */
    private static ShadowActivity.IntentForResult camera(Activity form) {
        ShadowActivity.IntentForResult found = null;
        // Drains every queued start-for-result request and keeps the last image-capture one, or
        // null. Later calls then see only newer requests.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(form).getNextStartedActivityForResult()) != null; ) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(r.intent.getAction())) found = r;
        }
        return found;
    }

    private static File photoDir(TreeCuttingIllegalRequestInformation form) {
        // The feature id defaults to 0 when the intent has no tfeatureid.
        return new File(Environment.getExternalStorageDirectory(), "PCMC/ImgCut/" + form.getIntent().getLongExtra("tfeatureid", 0));
    }

    private ListView openList(String user) throws Exception {
        landing(user).findViewById(R.id.layout_viewstatus).performClick();
        ListView list = start(TreeCuttingIllegalViewStatusList.class).findViewById(android.R.id.list);
        // Settling lets the list's page tasks post their rows before they are read.
        settle();
        return list;
    }

    /** The user's list, then the report whose row starts with the prefix. */
    private TreeCuttingIllegalViewStatus openReport(String user, String prefix) throws Exception {
        ListView list = openList(user);
        List<String> rows = rows(list);
        // Clicks every row that starts with the prefix; callers pass prefixes that match one
        // report.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith(prefix)) list.performItemClick(null, i, i);
        TreeCuttingIllegalViewStatus status = start(TreeCuttingIllegalViewStatus.class);
        settle();
        return status;
    }

    private void send(TreeCuttingIllegalViewStatus status, int button) throws Exception {
        status.findViewById(button).performClick();
        // A send must close the screen at once; the data_sent_success toast is checked after the
        // send task has run.
        assertTrue(status.isFinishing());
        settle();
        assertEquals(status.getString(R.string.data_sent_success), ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the AsyncTasks started so far have run and posted their results. */
    private static void settle() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // The marker runs only after every task queued before it on the serial executor.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
    }

    private static byte[] get(String path) throws Exception {
        // Fetches the path from whatever server address is set now and reads the whole body; the
        // stream is closed by try-with-resources.
        try (InputStream in = new URL("http://" + CommonFunctions.SERVER_IP + path).openStream()) {
            return in.readAllBytes();
        }
    }
}
