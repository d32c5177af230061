package com.mivivan.pcmc.pcmcsurveyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal.CaptureDataMapTreeCuttingIllegalActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal.LandingPageTreeCuttingIllegalActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal.TreeCuttingIllegalRequestInformation;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal.TreeCuttingIllegalViewStatus;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal.TreeCuttingIllegalViewStatusList;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class IllegalTest extends ServerTest {
    static final String PASS = "Pcmc@1234", IMAGES = "/Data/Illegal_Tree_Cutting_Request/Images/1000/1001/", B4 = "B - 4 - ";
    final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Test
    public void reportWithTwoPhotosIsStoredAndTheMapReturns() throws Exception {
        TreeCuttingIllegalRequestInformation form = openForm();
        List<byte[]> photos = fillAndSubmit(form);
        assertEquals(form.getString(R.string.request_send), ShadowToast.getTextOfLatestToast());
        next(CaptureDataMapTreeCuttingIllegalActivity.class);
        assertEquals(0, photoDir(form).listFiles().length);
        assertArrayEquals(photos.get(0), get(IMAGES + "Image1$fuf_ITCP_Image1.jpg"));
        assertArrayEquals(photos.get(1), get(IMAGES + "Image2$fuf_ITCP_Image2.jpg"));
    }

    @Test
    public void formTakesFivePhotosAndCancelReturnsToTheOneMapScreen() throws Exception {
        TreeCuttingIllegalRequestInformation form = openForm();
        for (int i = 1; i <= 5; i++) takePhoto(form);
        form.findViewById(R.id.capture).performClick();
        assertEquals(form.getString(R.string.max_5_photo), ShadowToast.getTextOfLatestToast());
        assertNull(camera(form));
        form.findViewById(R.id.btn_cancel).performClick();
        Intent map = next(CaptureDataMapTreeCuttingIllegalActivity.class);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, form.getPackageManager().getActivityInfo(map.getComponent(), 0).launchMode);
    }

    @Test
    public void statusListShowsEachRoleItsShare() throws Exception {
        assertEquals(2, rows(openList("reporter")).size());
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
        File dir = new File(Environment.getExternalStorageDirectory(), "PCMC/TreeCuttImg/1000/1001");
        assertArrayEquals(photos.get(0), Files.readAllBytes(new File(dir, "Image1.jpg").toPath()));
        assertArrayEquals(photos.get(1), Files.readAllBytes(new File(dir, "Image2.jpg").toPath()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        garden.findViewById(R.id.view_attachpic).performClick();
        GridImageGallery gallery = Robolectric.buildActivity(GridImageGallery.class, next(GridImageGallery.class)).setup().get();
        assertEquals(2, ((GridView) gallery.findViewById(R.id.gridview)).getAdapter().getCount());
        Spinner surveyors = garden.findViewById(R.id.TC_assign_survey);
        for (int i = 0; i < surveyors.getCount(); i++) if (surveyors.getItemAtPosition(i).equals("Ganesh Kulkarni - fieldsurveyor")) surveyors.setSelection(i);
        send(garden, R.id.btn_submit);

        TreeCuttingIllegalViewStatus surveyor = openReport("fieldsurveyor", B4);
        assertEquals("Status - Submitted To Surveyor", text(surveyor, R.id.status));
        ((EditText) surveyor.findViewById(R.id.survcomments)).setText("Two trees cut, stumps seen");
        send(surveyor, R.id.btn_submit);

        TreeCuttingIllegalViewStatus admin = openReport("pcmcadmin", B4);
        assertEquals("Two trees cut, stumps seen", text(admin, R.id.survcomments));
        assertEquals(admin.getString(R.string.approve), text(admin, R.id.btn_submit));
        send(admin, R.id.btn_submit);

        TreeCuttingIllegalViewStatus own = openReport("reporter", B4);
        assertEquals("Status - Request Completed", text(own, R.id.status));
        assertTrue(own.findViewById(R.id.view_attachpic).isEnabled());
    }

    @Test
    public void assignNeedsASurveyorRemarkNeedsTextAndRejectEndsTheReport() throws Exception {
        TreeCuttingIllegalViewStatus surveyor = openReport("fieldsurveyor", "B - 3 - ");
        surveyor.findViewById(R.id.btn_submit).performClick();
        assertEquals(surveyor.getString(R.string.valid_comments), ShadowToast.getTextOfLatestToast());
        assertFalse(surveyor.isFinishing());

        TreeCuttingIllegalViewStatus garden = openReport("gardenadmin", "A - 1 - ");
        garden.findViewById(R.id.btn_submit).performClick();
        assertEquals(garden.getString(R.string.valid_surveyor), ShadowToast.getTextOfLatestToast());
        assertFalse(garden.isFinishing());
        send(garden, R.id.btn_reject);
        assertEquals(List.of(), rows(openList("gardenadmin")));
        assertEquals("Status - Request Rejected", text(openReport("reporter", "A - 1 - "), R.id.status));
    }

    /** The media scanner that file:// camera outputs pass through (API 30+); it leaves the file Uri as it is. */
    public static class MediaScanner extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Signs in as the user (after the previous one has logged out) and opens the illegal-cutting tile of the dashboard. */
    private LandingPageTreeCuttingIllegalActivity landing(String user) throws Exception {
        new DBController(RuntimeEnvironment.getApplication()).removeLoggedUser();
        while (app.getNextStartedActivity() != null) ;
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, login(user, PASS)).setup().get();
        dashboard.findViewById(R.id.layout_illegal_cutting).performClick();
        return Robolectric.buildActivity(LandingPageTreeCuttingIllegalActivity.class, next(LandingPageTreeCuttingIllegalActivity.class)).setup().get();
    }

    private TreeCuttingIllegalRequestInformation openForm() throws Exception {
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(18.65);
        fix.setLongitude(73.81);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        landing("reporter").findViewById(R.id.layout_treecutrequest).performClick();
        CaptureDataMapTreeCuttingIllegalActivity map = Robolectric.buildActivity(CaptureDataMapTreeCuttingIllegalActivity.class,
                next(CaptureDataMapTreeCuttingIllegalActivity.class)).setup().get();
        settle();
        assertEquals(map.getString(R.string.map_zone_ward, "B", "4"), text(map, R.id.tv_zoneward));
        map.findViewById(R.id.btn_startform).performClick();
        return Robolectric.buildActivity(TreeCuttingIllegalRequestInformation.class, next(TreeCuttingIllegalRequestInformation.class)).setup()
                .windowFocusChanged(true).get();
    }

    /** Species, address and two photos, then Save; returns the photos as sent. */
    private List<byte[]> fillAndSubmit(TreeCuttingIllegalRequestInformation form) throws Exception {
        pick(form, R.id.TL_tree_class, "Dicotyledon");
        pick(form, R.id.TL_common_name_eng, "Neem");
        assertEquals("Azadirachta indica", text(form, R.id.TL_scient_name));
        ((EditText) form.findViewById(R.id.add_building)).setText("Sai Park");
        ((EditText) form.findViewById(R.id.add_street)).setText("Link Road");
        ((EditText) form.findViewById(R.id.add_locality)).setText("Chinchwad");
        ((EditText) form.findViewById(R.id.add_landmark)).setText("Bus stop");
        List<byte[]> photos = new ArrayList<>();
        photos.add(takePhoto(form));
        photos.add(takePhoto(form));
        form.findViewById(R.id.btn_save).performClick();
        settle();
        return photos;
    }

    private byte[] takePhoto(Activity form) throws Exception {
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
        for (ShadowActivity.IntentForResult r; (r = shadowOf(form).getNextStartedActivityForResult()) != null; ) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(r.intent.getAction())) found = r;
        }
        return found;
    }

    private static File photoDir(TreeCuttingIllegalRequestInformation form) {
        return new File(Environment.getExternalStorageDirectory(), "PCMC/ImgCut/" + form.getIntent().getLongExtra("tfeatureid", 0));
    }

    private TreeCuttingIllegalViewStatusList openList(String user) throws Exception {
        landing(user).findViewById(R.id.layout_viewstatus).performClick();
        TreeCuttingIllegalViewStatusList list = Robolectric.buildActivity(TreeCuttingIllegalViewStatusList.class, next(TreeCuttingIllegalViewStatusList.class)).setup().get();
        settle();
        return list;
    }

    private static List<String> rows(TreeCuttingIllegalViewStatusList list) {
        ListView view = list.findViewById(android.R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) out.add(view.getItemAtPosition(i).toString());
        return out;
    }

    /** The user's list, then the report whose row starts with the prefix. */
    private TreeCuttingIllegalViewStatus openReport(String user, String prefix) throws Exception {
        TreeCuttingIllegalViewStatusList list = openList(user);
        ListView view = list.findViewById(android.R.id.list);
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith(prefix)) view.performItemClick(null, i, i);
        TreeCuttingIllegalViewStatus status = Robolectric.buildActivity(TreeCuttingIllegalViewStatus.class, next(TreeCuttingIllegalViewStatus.class)).setup().get();
        settle();
        return status;
    }

    private Intent next(Class<?> type) {
        Intent started = app.getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return started;
    }

    private void send(TreeCuttingIllegalViewStatus status, int button) throws Exception {
        status.findViewById(button).performClick();
        assertTrue(status.isFinishing());
        settle();
        assertEquals(status.getString(R.string.data_sent_success), ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the AsyncTasks started so far have run and posted their results. */
    private static void settle() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
    }

    /** Types the value and picks it from the drop-down the filter leaves. */
    private void pick(Activity a, int id, String value) throws InterruptedException {
        AutoCompleteTextView box = a.findViewById(id);
        box.requestFocus();
        box.setText(value);
        waitFor(() -> box.getAdapter().getCount() == 1 && value.equals(box.getAdapter().getItem(0)));
        box.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListPopupWindow) ReflectionHelpers.getField(box, "mPopup")).performItemClick(0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static byte[] get(String path) throws Exception {
        try (InputStream in = new URL("http://" + CommonFunctions.SERVER_IP + path).openStream()) {
            return in.readAllBytes();
        }
    }
}
