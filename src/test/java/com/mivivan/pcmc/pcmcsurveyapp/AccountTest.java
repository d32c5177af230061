/*
 * Robolectric tests for sign-in, registration, password reset, language choice, runtime
 * permissions and logout, run against the back-office server from the ServerTest harness. They
 * drive real activities through view clicks and menu items, then assert on toasts, dialogs,
 * started intents, files and the local database. Inherited helpers such as login, next, start,
 * type, clickShows and waitFor do most of the plumbing. The private helpers here confirm a logout,
 * summarise the tree library table, open a screen from the main page, and run a bad-then-good
 * validation round on one field.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import backoffice.BackOffice;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ServerTest {
    private static final String PASS = "Pcmc@1234";

    @Test
    public void libraryPagesLandOnceInTreeLibrary() throws Exception {
        login("census", PASS);
        DBController db = new DBController(context);
        // "8 8 8" means 8 rows, 8 distinct sids and 8 non-empty habits. Expecting the same triple
        // after a second login shows that the library pages are not inserted twice.
        assertEquals("8 8 8", library(db));
        assertEquals(DashboardActivity.class.getName(), login("census", PASS).getComponent().getClassName());
        assertEquals("8 8 8", library(db));
    }

    @Test
    public void storedUserIsLockedAndSignsInWithoutServer() throws Exception {
        login("census", PASS);
        // Nothing listens on port 1, so this sign-in can only succeed from the user already stored
        // on the device.
        CommonFunctions.SERVER_IP = "127.0.0.1:1";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText name = main.findViewById(R.id.username), pass = main.findViewById(R.id.password);
        assertEquals("census", name.getText().toString());
        assertEquals("", pass.getText().toString());  // the password is not kept on the device
        assertFalse(name.isEnabled() || pass.isEnabled());
        main.findViewById(R.id.sign_in_button).performClick();
        next(DashboardActivity.class);
    }

    @Test
    public void marathiRecreatesTheScreenAndStaysForOtherScreens() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().findViewById(R.id.lan_mar).performClick();
        // Switching language recreates the activity on the main looper; idling lets that finish,
        // and c.get() then returns the new instance.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = c.get();
        assertTrue(((RadioButton) main.findViewById(R.id.lan_mar)).isChecked());
        assertEquals("साइन इन करा", ((Button) main.findViewById(R.id.sign_in_button)).getText().toString());
        main.findViewById(R.id.register).performClick();
        // The Register screen opened afterwards is also in Marathi, so the choice carries over to
        // screens started later.
        Register reg = start(Register.class);
        assertEquals("वापरकर्ता नोंदणी", reg.getSupportActionBar().getTitle().toString());

        main.findViewById(R.id.lan_eng).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sign in", ((Button) c.get().findViewById(R.id.sign_in_button)).getText().toString());
    }

    @Test
    public void deniedPermissionDisablesSignInUntilAllAreGranted() throws Exception {
        app.denyPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // With only CAMERA denied, only that permission is requested again.
        String[] asked = shadowOf(c.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, String.join(",", asked));
        // Clears earlier intents so the later waitFor reacts only to the dashboard started by
        // sign-in.
        app.clearNextStartedActivities();
        c.get().onRequestPermissionsResult(MainActivity.MULTIPLE_PERMISSIONS, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(c.get().findViewById(R.id.sign_in_button).isEnabled());
        assertEquals(str(R.string.permissiondenied), ShadowToast.getTextOfLatestToast());

        app.grantPermissions(Manifest.permission.CAMERA);
        MainActivity before = c.get();
        before.onRequestPermissionsResult(MainActivity.MULTIPLE_PERMISSIONS, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Granting every permission recreates the screen (a new instance) with sign-in enabled.
        assertTrue(c.get() != before && c.get().findViewById(R.id.sign_in_button).isEnabled());
        type(c.get(), R.id.username, "census");
        type(c.get(), R.id.password, PASS);
        c.get().findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> app.peekNextStartedActivity() != null);
        next(DashboardActivity.class);
    }

    @Test
    public void registrationWithOtpThenTheNewUserLogsIn() throws Exception {
        Register reg = open(R.id.register, Register.class);
        type(reg, R.id.username, "asha_p");
        type(reg, R.id.firstname, "आशा");
        type(reg, R.id.lastname, "Patil");
        type(reg, R.id.password, "Asha@2024");
        type(reg, R.id.email, "asha@mail.local");
        type(reg, R.id.address, "Pimpri");
        ((RadioButton) reg.findViewById(R.id.female)).setChecked(true);
        // Register stays disabled until an OTP has been sent.
        assertFalse(reg.findViewById(R.id.btn_register).isEnabled());
        // A 5-digit phone is rejected first; the good value 9800000101 already belongs to a user,
        // which the next click reports.
        check(reg, R.id.sendotp, R.id.phone, "98000", "9800000101", R.string.reg_validphone);
        clickShows(reg, R.id.sendotp, R.string.reg_phoneexist);
        type(reg, R.id.phone, "9811122233");
        clickShows(reg, R.id.sendotp, R.string.otpsuccess);
        assertEquals(str(R.string.resendotp), text(reg, R.id.sendotp));
        assertTrue(reg.findViewById(R.id.btn_register).isEnabled());

        // Each check call leaves its field valid again, so every click below faces exactly one
        // invalid field.
        check(reg, R.id.btn_register, R.id.address, "", "Pimpri", R.string.filldetails);
        check(reg, R.id.btn_register, R.id.email, "asha@mail", "asha@mail.local", R.string.reg_validemail);
        check(reg, R.id.btn_register, R.id.phone, "981112223", "9811122233", R.string.reg_validphone);
        check(reg, R.id.btn_register, R.id.username, "as", "asha_p", R.string.reg_validuser);
        check(reg, R.id.btn_register, R.id.password, "asha2024", "Asha@2024", R.string.reg_validpass);
        clickShows(reg, R.id.btn_register, R.string.entervalidotp);
        // The fake server exposes the OTP it issued for this phone number.
        String otp = server.otp("9811122233");
        // Appending a digit gives a code that cannot match.
        check(reg, R.id.btn_register, R.id.otpval, otp + "9", otp, R.string.entervalidotp);
        // Duplicate username and email are reported only after the OTP is accepted.
        check(reg, R.id.btn_register, R.id.username, "census", "asha_p", R.string.reg_userexist);
        check(reg, R.id.btn_register, R.id.email, "census@pcmc.local", "asha@mail.local", R.string.reg_emailexist);
        clickShows(reg, R.id.btn_register, R.string.registersuccess);
        next(MainActivity.class);

        Intent started = login("asha_p", "Asha@2024");
        // The stored name is first name, a space, then last name, with the Devanagari text kept as
        // typed.
        assertEquals("आशा Patil", DatabaseUtils.stringForQuery(new DBController(context).getReadableDatabase(), "SELECT UNAME FROM USER", null));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, started).setup().get();
        // The new user's role enables the cutting-permission tile but not the census survey tile.
        assertTrue(dashboard.findViewById(R.id.layout_cutting_permission).isEnabled());
        assertFalse(dashboard.findViewById(R.id.layout_survey_census).isEnabled());
    }

    @Test
    public void forgotPasswordResetsWithOtpThenTheNewPasswordWorks() throws Exception {
        ForgotPass fp = open(R.id.forgotpass, ForgotPass.class);
        type(fp, R.id.username, "citizen");
        // The username does not match that phone, so the user is reported as not found.
        check(fp, R.id.sendotp, R.id.phone, "9800000101", "9800000113", R.string.fp_usernotfound);
        clickShows(fp, R.id.sendotp, R.string.otpsuccess);
        String otp = server.otp("9800000113");
        check(fp, R.id.btn_reset, R.id.password, "citizen2025", "Citi@2025x", R.string.reg_validpass);
        check(fp, R.id.btn_reset, R.id.otpval, otp + "9", otp, R.string.entervalidotp);
        clickShows(fp, R.id.btn_reset, R.string.fp_success);
        next(MainActivity.class);
        assertEquals(DashboardActivity.class.getName(), login("citizen", "Citi@2025x").getComponent().getClassName());
    }

    @Test
    public void logoutWaitsForUploadsThenEndsSessionAndClearsSpatialData() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, login("census", PASS)).setup().get();
        DBController db = new DBController(context);
        ContentValues draft = new ContentValues();
        // A draft census row makes logout show the pending-records warning instead of the confirm
        // dialog.
        draft.put("featureid", 1);
        draft.put("status", "draft");
        db.getWritableDatabase().insert("CENSUS", null, draft);
        shadowOf(dashboard).clickMenuItem(R.id.logout);
        assertEquals(str(R.string.sync_pending_records), dialogMessage());

        db.getWritableDatabase().delete("CENSUS", null, null);
        File tiles = new File(Environment.getExternalStorageDirectory(), "PCMC/spatialdata/1.mbtiles");
        assertTrue(tiles.createNewFile());
        logout(dashboard);
        assertNull(db.getLoggedUser());
        // The tiles file survives logout itself and is removed by the next MainActivity start; the
        // second start keeps the recreated file, which shows the deletion runs only once.
        assertTrue(tiles.exists());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(tiles.exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "PCMC/Log").isDirectory());
        assertTrue(tiles.createNewFile());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(tiles.exists());
    }

    @Test
    public void logoutOfAnUnknownSessionStillSignsOut() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, login("census", PASS)).setup().get();
        // A freshly started server has never seen this session, yet logout must still clear the
        // local user.
        server.stop();
        server = BackOffice.start(0);
        CommonFunctions.SERVER_IP = "127.0.0.1:" + server.port();
        logout(dashboard);
        assertNull(new DBController(context).getLoggedUser());
    }

    private void logout(DashboardActivity dashboard) throws Exception {
        shadowOf(dashboard).clickMenuItem(R.id.logout);
        assertEquals(str(R.string.logoutWarningMsg), dialogMessage());
        confirm();
        waitFor(() -> app.peekNextStartedActivity() != null);
        Intent i = next(MainActivity.class);
        // CLEAR_TASK keeps Back from returning to the dashboard after logout.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    private static String library(DBController db) {
        Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT COUNT(*), COUNT(DISTINCT sid), COUNT(NULLIF(habit,'')) FROM TREELIBRARY", null);
        c.moveToFirst();
        String s = c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2);
        c.close();
        return s;
    }

    private <T extends Activity> T open(int link, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(link).performClick();
        return start(screen);
    }

    /** Puts a bad value in the field, expects the message on tapping the button, then puts the good value back. */
    private void check(Activity a, int button, int field, String bad, String good, int msg) throws Exception {
        type(a, field, bad);
        clickShows(a, button, msg);
        type(a, field, good);
    }
}
