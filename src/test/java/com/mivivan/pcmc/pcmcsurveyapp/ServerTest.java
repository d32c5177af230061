package com.mivivan.pcmc.pcmcsurveyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import backoffice.BackOffice;
import com.mivivan.pcmc.pcmcsurveyapp.Fragments.DraftSurveyFragment;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.service.DownloadService;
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
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Base of the app's tests: the local back office on a free port, the permissions granted, the main looper driven. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected BackOffice server;
    protected final Application context = RuntimeEnvironment.getApplication();
    protected final ShadowApplication app = shadowOf(context);

    @Before
    public void startServer() {
        server = BackOffice.start(0);
        CommonFunctions.SERVER_IP = "127.0.0.1:" + server.port();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** The device's media scanner, which Android asks about a camera intent's file:// output (target SDK below 30). */
    public static class MediaScanner extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (AsyncTasks post back to it), at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Signs in through the login screen in place of any stored user; returns the intent it starts (the dashboard's). */
    protected Intent login(String user, String password) throws InterruptedException {
        new DBController(context).removeLoggedUser();
        app.clearNextStartedActivities();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.username, user);
        type(main, R.id.password, password);
        main.findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    /** Sets the device's last GPS fix. */
    protected static void setLocation(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** As a logged-in user at (lat, lon): downloads the ward the Download screen preselects there, through DownloadService. */
    protected void downloadWard(double lat, double lon) throws InterruptedException {
        setLocation(lat, lon);
        Download download = Robolectric.buildActivity(Download.class).setup().get();
        Spinner ward = download.findViewById(R.id.wardno);
        waitFor(() -> ward.getSelectedItemPosition() > 0);
        download.findViewById(R.id.download_button).performClick();
        Robolectric.buildIntentService(DownloadService.class, app.getNextStartedService()).create().handleIntent();
        assertTrue(new DBController(download).checkWardAvailability());
    }

    protected static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    /** Taps the button and waits for the toast with the message. */
    protected static void clickShows(Activity a, int button, int message) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        a.findViewById(button).performClick();
        String expected = a.getString(message);
        waitFor(() -> ShadowToast.shownToastCount() > shown && expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses OK on the dialog shown last. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity started last, which must be of the given class. */
    protected Intent next(Class<? extends Activity> type) {
        Intent started = app.getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Builds the activity started last, which must be of the given class. */
    protected <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type, next(type)).setup().get();
    }

    /** Taps the tile of the census landing page and opens the screen it starts. */
    protected <T extends Activity> T fromLanding(int tile, Class<T> screen) {
        Robolectric.buildActivity(LandingPageActivity.class).setup().get().findViewById(tile).performClick();
        T opened = start(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    protected static <T> T fragment(FragmentActivity screen, Class<T> type) {
        for (Object f : screen.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == type) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Opens the first draft's options menu and taps item n (0 edit, 1 complete, 2 delete). */
    protected static void popupItem(DraftSurveyFragment drafts, int n) {
        ListView list = drafts.getView().findViewById(R.id.listview);
        list.getAdapter().getView(0, null, list).findViewById(R.id.optionsButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(n));
    }

    /** Taps a census audit row and picks item n of its dialog (0 view, 1 comments); returns the started intent. */
    protected Intent pick(ListView trees, int n) {
        trees.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, n, n);
        return app.getNextStartedActivity();
    }

    protected static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) out.add(list.getItemAtPosition(i).toString());
        return out;
    }

    /** Types the value and takes the one suggestion of the drop-down. */
    protected static void pick(Activity a, int id, String value) throws InterruptedException {
        AutoCompleteTextView box = a.findViewById(id);
        box.setText(value);
        waitFor(() -> box.getAdapter().getCount() == 1);
        box.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        box.setListSelection(0);
        box.performCompletion();
    }

    /** Presses capture, writes a photo where the camera intent says and returns the file. */
    protected File takePhoto(Activity form) throws IOException {
        form.findViewById(R.id.capture).performClick();
        Intent camera = app.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writeImage(file);
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        return file;
    }

    protected static void writeImage(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Landing page -> sync tile -> OK; returns the UploadService intent it starts. */
    protected Intent startSync() {
        Robolectric.buildActivity(LandingPageActivity.class).setup().get().findViewById(R.id.layout_syncupData).performClick();
        confirm();
        Intent upload = app.getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        return upload;
    }

    protected static void runUpload(Intent upload) {
        Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
    }

    /** POSTs the body to the server's handler, as a later download would; returns the reply. */
    protected static String post(String handler, JSONObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + CommonFunctions.SERVER_IP + "/Handlers/" + handler).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return CommonFunctions.getStringFromInputStream(c.getInputStream());
    }
}
