/*
 * Robolectric tests of sign-in against the test server. Valid seeded accounts reach the dashboard,
 * where the enabled tiles depend on the account's role. A wrong password shows the login-failed
 * dialog, starts no activity and stores no user.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends ServerTest {
    @Test
    public void seededUserReachesDashboardWithRoleTiles() throws Exception {
        Intent started = login("census", "Pcmc@1234");
        assertEquals(DashboardActivity.class.getName(), started.getComponent().getClassName());
        // A successful login persists the user in the local database.
        assertEquals("census", new DBController(context).getLoggedUser().getUserName());

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, started).setup().get();
        // For the census account, survey and library tiles are enabled, while compliance and
        // cutting permission are disabled.
        assertTrue(dashboard.findViewById(R.id.layout_survey_census).isEnabled());
        assertTrue(dashboard.findViewById(R.id.layout_digital_library).isEnabled());
        assertFalse(dashboard.findViewById(R.id.layout_compliance).isEnabled());
        assertFalse(dashboard.findViewById(R.id.layout_cutting_permission).isEnabled());
    }

    @Test
    public void flexUserGetsOnlyTheFlexTile() throws Exception {
        Intent started = login("flexer", "Pcmc@1234");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, started).setup().get();
        assertTrue(dashboard.findViewById(R.id.layout_cutting_flex).isEnabled());
        // The flex tile does not enable the cutting-permission tile alongside it.
        assertFalse(dashboard.findViewById(R.id.layout_cutting_permission).isEnabled());
    }

    @Test
    public void wrongPasswordShowsLoginFailedDialog() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.username, "census");
        type(main, R.id.password, "wrong");
        main.findViewById(R.id.sign_in_button).performClick();
        String expected = main.getString(R.string.login_error_msg);
        // Sign-in completes asynchronously, so the test polls until the latest dialog carries the
        // expected message.
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // `getLatestDialog` is null until a dialog shows, and the message view may be missing,
            // so both cases are checked before comparing text.
            TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            return message != null && expected.equals(message.getText().toString());
        });
        // A failed login starts no activity.
        assertNull(app.getNextStartedActivity());
        assertNull(new DBController(main).getLoggedUser());
    }
}
