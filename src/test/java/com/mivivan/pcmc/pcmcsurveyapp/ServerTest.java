package com.mivivan.pcmc.pcmcsurveyapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import backoffice.BackOffice;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.service.DownloadService;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Base of the app's tests: the local back office on a free port, the permissions granted, the main looper driven. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected BackOffice server;

    @Before
    public void startServer() {
        server = BackOffice.start(0);
        CommonFunctions.SERVER_IP = "127.0.0.1:" + server.port();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** The device's media scanner, which Android asks about a camera intent's file:// output (target SDK below 30). */
    public static class MediaScanner extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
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

    /** Signs in through the login screen; returns the intent it starts (the dashboard's). */
    protected Intent login(String user, String password) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.username)).setText(user);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        main.findViewById(R.id.sign_in_button).performClick();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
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
        Robolectric.buildIntentService(DownloadService.class, shadowOf(download).getNextStartedService()).create().handleIntent();
        assertTrue(new DBController(download).checkWardAvailability());
    }
}
