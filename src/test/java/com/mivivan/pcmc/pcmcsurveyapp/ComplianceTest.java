/*
 * Tests of the tree compliance report and the BPMS approval list, driven from the compliance
 * landing page by several users in turn against the server stub from ServerTest. A report filed by
 * the complier passes the garden admin (assign a surveyor or reject), the field surveyor
 * (comments) and the PCMC admin (complete or reject), and each step is checked by signing in as
 * the next user and opening the list again. list() stores the labels it shows in the shared rows
 * field and tap() finds a row's position there, so every tap must follow the list() call for that
 * same list. Row labels read zone - ward - date.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.mivivan.pcmc.pcmcsurveyapp.TreeBPMS.TreeBPMSViewStatus;
import com.mivivan.pcmc.pcmcsurveyapp.TreeBPMS.TreeBPMSViewStatusList;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCompliance.CaptureDataMapTreeComplianceActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCompliance.LandingPageTreeComplianceActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCompliance.TreeComplianceRequestInformation;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCompliance.TreeComplianceViewStatus;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCompliance.TreeComplianceViewStatusList;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingFlex.LandingPageTreeCuttingFlexActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal.LandingPageTreeCuttingIllegalActivity;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ComplianceTest extends ServerTest {
    /**
     * Landing tiles: STATUS opens the compliance list, BPMS the BPMS list.
     */
    static final int STATUS = R.id.layout_viewstatus, BPMS = R.id.layout_viewstatusTreeTransplantation;
    /**
     * Labels of records the server stub already holds.
     */
    static final String A2 = "A - 2 - 2024-08-20", B3 = "B - 3 - 2024-09-01", A1 = "A - 1 - 2024-09-02";
    /**
     * Labels of the list opened last by list().
     */
    List<String> rows;

    @Test
    public void complierSubmitsReportAndReturnsToTheMap() throws Exception {
        TreeComplianceRequestInformation form = openForm();
        assertEquals("A", text(form, R.id.zoneNumber));
        assertEquals("18.630000", text(form, R.id.latitude));
        // DatePickerDialog months start at 0, so month 0 is shown as 01 in the month-day-year
        // field.
        pickOrderDate(form, 2024, 0, 15);
        assertEquals("01-15-2024", text(form, R.id.order_date));

        type(form, R.id.count_req, "10");
        type(form, R.id.trans_after_order, "1");
        type(form, R.id.add_after_order, "2");
        type(form, R.id.exist_count, "4");
        // Trees to plant are required minus existing, 10 - 4 = 6; total is existing plus
        // transplanted plus added after the order, 4 + 1 + 2 = 7.
        assertEquals("6", text(form, R.id.tree_to_plant));
        assertEquals("7", text(form, R.id.total_tree));

        // With the owner missing, save stops at the first check.
        clickShows(form, R.id.btn_save, R.string.valid_owner_name);
        fill(form, "999");
        // 12 existing trees exceed the 10 required, which is refused.
        type(form, R.id.exist_count, "12");
        clickShows(form, R.id.btn_save, R.string.valid_tree_exisit);
        type(form, R.id.exist_count, "4");
        // Survey number 999 is refused, and no screen is started.
        clickShows(form, R.id.btn_save, R.string.invalid_survey_no);
        assertNull(app.getNextStartedActivity());
        type(form, R.id.survey_no, "45");
        // A valid save sends the request and returns to the map.
        clickShows(form, R.id.btn_save, R.string.request_send);
        next(CaptureDataMapTreeComplianceActivity.class);
        // Cancel and back both return to the map as well.
        form.findViewById(R.id.btn_cancel).performClick();
        next(CaptureDataMapTreeComplianceActivity.class);
        form.onBackPressed();
        next(CaptureDataMapTreeComplianceActivity.class);
        ActivityInfo map = form.getPackageManager().getActivityInfo(new ComponentName(form, CaptureDataMapTreeComplianceActivity.class), 0);
        // The map screen is declared singleTask, so these returns bring back the one existing map.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, map.launchMode);
    }

    @Test
    public void reportGoesThroughGardenAdminSurveyorAndAdmin() throws Exception {
        TreeComplianceRequestInformation form = openForm();
        pickOrderDate(form, 2024, 1, 1);
        type(form, R.id.count_req, "10");
        type(form, R.id.exist_count, "4");
        type(form, R.id.trans_after_order, "1");
        type(form, R.id.add_after_order, "5");
        fill(form, "45");
        clickShows(form, R.id.btn_save, R.string.request_send);
        next(CaptureDataMapTreeComplianceActivity.class);
        // The new report's row label uses the date the form shows.
        String row = "A - 1 - " + text(form, R.id.compliance_date);

        ListView list = list("complier", STATUS);
        Activity own = tap(list, row);
        assertEquals("Status - Submitted To Garden Admin", text(own, R.id.status));
        assertEquals("10", text(own, R.id.tvtotaltree));
        // The complier sees the status read-only: comments disabled and no submit button.
        assertFalse(own.findViewById(R.id.survcomments).isEnabled());
        assertEquals(View.GONE, own.findViewById(R.id.btn_submit).getVisibility());

        list = list("gardenadmin", STATUS);
        // The garden admin sees the older stub report and the new one.
        assertEquals(Arrays.asList(A2, row), rows);
        assign(tap(list, row));
        // The older report is rejected without assigning anyone.
        clickShows(tap(list, A2), R.id.btn_reject, R.string.data_sent_success);

        list = list("fieldsurveyor", STATUS);
        // The surveyor only sees the report assigned to them.
        assertEquals(Arrays.asList(row), rows);
        Activity surveyor = tap(list, row);
        // Submit without comments is refused with valid_comments.
        clickShows(surveyor, R.id.btn_submit, R.string.valid_comments);
        type(surveyor, R.id.survcomments, "Ten trees counted");
        clickShows(surveyor, R.id.btn_submit, R.string.data_sent_success);

        list = list("pcmcadmin", STATUS);
        assertEquals(Arrays.asList("B - 4 - 2024-08-22", row), rows);
        Activity admin = tap(list, row);
        assertEquals("Ten trees counted", text(admin, R.id.survcomments));
        // For the admin the submit button reads complete_tree, and the surveyor's comments are
        // shown.
        assertEquals(admin.getString(R.string.complete_tree), text(admin, R.id.btn_submit));
        clickShows(admin, R.id.btn_submit, R.string.data_sent_success);

        list = list("complier", STATUS);
        // Back as complier, each report shows its final status.
        assertEquals("Status - Request Completed", text(tap(list, row), R.id.status));
        assertEquals("Status - Request Rejected", text(tap(list, A2), R.id.status));
    }

    @Test
    public void bpmsRecordRunsItsWorkflowFromTheComplianceLanding() throws Exception {
        ListView list = list("complier", BPMS);
        // The complier sees both stub BPMS records, read-only.
        assertEquals(Arrays.asList(B3, A1), rows);
        Activity own = tap(list, B3);
        assertEquals("Om Constructions", text(own, R.id.tvowner_name));
        assertEquals(View.GONE, own.findViewById(R.id.btn_submit).getVisibility());
        // The BPMS tile is hidden on the tree-cutting flex and illegal landing pages.
        assertEquals(View.GONE, Robolectric.buildActivity(LandingPageTreeCuttingFlexActivity.class).setup().get().findViewById(BPMS).getVisibility());
        assertEquals(View.GONE, Robolectric.buildActivity(LandingPageTreeCuttingIllegalActivity.class).setup().get().findViewById(BPMS).getVisibility());

        list = list("gardenadmin", BPMS);
        // The garden admin only has B3 to act on.
        assertEquals(Arrays.asList(B3), rows);
        assign(tap(list, B3));

        list = list("fieldsurveyor", BPMS);
        // After the assignment the surveyor sees B3 along with A1.
        assertEquals(Arrays.asList(B3, A1), rows);
        Activity surveyor = tap(list, B3);
        type(surveyor, R.id.survcomments, "Two trees on site");
        clickShows(surveyor, R.id.btn_submit, R.string.data_sent_success);

        Activity admin = tap(list("pcmcadmin", BPMS), B3);
        assertEquals("Two trees on site", text(admin, R.id.survcomments));
        // The admin rejects, and the complier then sees the rejected status.
        clickShows(admin, R.id.btn_reject, R.string.data_sent_success);

        assertEquals("Status - Request Rejected", text(tap(list("complier", BPMS), B3), R.id.status));
    }

    @Test
    public void assignBeforeTheSurveyorsLoadAsksForOneAndAFailedSaveSaysSo() throws Exception {
        for (int tile : new int[]{STATUS, BPMS}) {
            ListView list = list("gardenadmin", tile);
            String up = CommonFunctions.SERVER_IP;
            // Pointing SERVER_IP at an unanswered port leaves the surveyor list unloaded, so
            // submit asks for a surveyor and reject fails with unable_to_save_data; the address is
            // restored before the next tile.
            CommonFunctions.SERVER_IP = "127.0.0.1:1"; // the back office stops answering: no surveyor list, no save
            Activity view = tap(list, rows.get(0));
            clickShows(view, R.id.btn_submit, R.string.valid_surveyor);
            clickShows(view, R.id.btn_reject, R.string.unable_to_save_data);
            CommonFunctions.SERVER_IP = up;
        }
    }

    @Test
    public void surveyorWithAHyphenatedNameIsAssignedByHisUserId() throws Exception {
        // Adds a surveyor whose full name contains a hyphen, shown as "full name - user name" like
        // the others.
        server.add("users", new JSONObject().put("user_name", "surveyor3").put("fullname", "Sai Mane-Patil").put("functionality_name", "Tree Compliance Surveyor List"));
        for (int tile : new int[]{STATUS, BPMS}) {
            Activity view = tap(list("gardenadmin", tile), rows.get(0));
            Spinner surveyors = view.findViewById(R.id.TC_assign_survey);
            // Placeholder plus the two stub surveyors plus the new one make four entries; index 3
            // is the new one.
            waitFor(() -> surveyors.getCount() > 3);
            surveyors.setSelection(3);
            assertEquals("Sai Mane-Patil - surveyor3", surveyors.getSelectedItem());
            clickShows(view, R.id.btn_submit, R.string.data_sent_success);
            String handler = tile == BPMS ? "BPMSDataHandler.ashx?action=getBPMSData" : "IllegalTreeCuttingHandler.ashx?action=getComplianceData";
            JSONObject query = new JSONObject().put("request_type", tile == BPMS ? "Tree_BPMS_Request" : "Tree_Compliance_Request").put("field_officer", "surveyor3");
            String sid = new DBController(context).getLoggedUser().getSessionid();
            // The server then holds exactly one record for field officer surveyor3, so the hyphen
            // in the full name did not disturb the user id sent.
            assertEquals(1, new JSONObject(post(handler + "&device_id=" + sid, query)).getJSONArray("data").length());
        }
    }

    @Test
    public void anEmptyBatchStillInProgressKeepsTheRowsShown() throws Exception {
        ListView list = list("gardenadmin", STATUS);
        // The listing task is an inner class, so its constructor takes the list activity, here the
        // list's context.
        Class<?> batch = Class.forName(TreeComplianceViewStatusList.class.getName() + "$TreeCuttingListingBatch");
        Constructor<?> task = batch.getDeclaredConstructor(TreeComplianceViewStatusList.class);
        Method reply = batch.getDeclaredMethod("onPostExecute", String.class);
        task.setAccessible(true);
        reply.setAccessible(true);
        // An in-progress batch reply with no data must leave the rows already shown in place and
        // still openable.
        reply.invoke(task.newInstance(list.getContext()), "{\"mode\":\"batch\",\"status\":\"inprogress\",\"data\":[]}");
        assertEquals(rows, rows(list));
        assertEquals("Status - Submitted To Garden Admin", text(tap(list, A2), R.id.status));
    }

    /** complier: dashboard -> compliance landing -> map screen (fix in ward A/1) -> form. */
    private TreeComplianceRequestInformation openForm() throws Exception {
        LandingPageTreeComplianceActivity landing = landing("complier");
        downloadWard(18.63, 73.79);
        landing.findViewById(R.id.layout_treecutrequest).performClick();
        CaptureDataMapTreeComplianceActivity map = start(CaptureDataMapTreeComplianceActivity.class);
        // Waits until the zone/ward label replaces map_waiting, meaning the location fix resolved
        // to a ward.
        waitFor(() -> !text(map, R.id.tv_zoneward).equals(str(R.string.map_waiting)));
        map.findViewById(R.id.btn_startform).performClick();
        return start(TreeComplianceRequestInformation.class);
    }

    private LandingPageTreeComplianceActivity landing(String user) throws Exception {
        login(user, "Pcmc@1234");
        // Each call signs in afresh, then goes dashboard to compliance landing.
        Robolectric.buildActivity(DashboardActivity.class).setup().get().findViewById(R.id.layout_compliance).performClick();
        return start(LandingPageTreeComplianceActivity.class);
    }

    /** Signs the user in and opens the list on the given tile of the compliance landing page; rows = its rows. */
    private ListView list(String user, int tile) throws Exception {
        LandingPageTreeComplianceActivity landing = landing(user);
        // On the landing page the BPMS tile is labelled bpmsapproval.
        if (tile == BPMS) assertEquals(landing.getString(R.string.bpmsapproval), text(landing, R.id.textView_viewstatusTreeTransplantation));
        assertTrue(landing.findViewById(tile).isEnabled());
        landing.findViewById(tile).performClick();
        Class<? extends Activity> screen = tile == BPMS ? TreeBPMSViewStatusList.class : TreeComplianceViewStatusList.class;
        ListView list = start(screen).findViewById(android.R.id.list);
        // The list loads from the server asynchronously; waits for the first rows before recording
        // them.
        waitFor(() -> list.getCount() > 0);
        rows = rows(list);
        return list;
    }

    /** Taps the row and opens the screen it starts. */
    private Activity tap(ListView list, String row) {
        int at = rows.indexOf(row);
        // Fails with the shown labels when the row is absent.
        assertTrue(row + " not in " + rows, at >= 0);
        list.performItemClick(null, at, at);
        // The screen opened depends on which list activity hosts the list.
        Class<? extends Activity> screen = list.getContext() instanceof TreeBPMSViewStatusList ? TreeBPMSViewStatus.class : TreeComplianceViewStatus.class;
        return start(screen);
    }

    private void assign(Activity view) throws Exception {
        Spinner surveyors = view.findViewById(R.id.TC_assign_survey);
        // Submit before choosing a surveyor is refused; the list shows the placeholder and the two
        // stub surveyors, and position 1 is assigned.
        waitFor(() -> surveyors.getCount() > 0);
        clickShows(view, R.id.btn_submit, R.string.valid_surveyor);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < surveyors.getCount(); i++) items.add(surveyors.getItemAtPosition(i));
        assertEquals(Arrays.asList("--Select--", "Ganesh Kulkarni - fieldsurveyor", "Rohini Mane - surveyor2"), items);
        surveyors.setSelection(1);
        clickShows(view, R.id.btn_submit, R.string.data_sent_success);
    }

    private void fill(Activity form, String surveyNo) {
        // Every text field the form requires, with the survey number left to the caller.
        type(form, R.id.owner_name, "Shreeji Developers");
        type(form, R.id.plot_number, "P-12");
        type(form, R.id.survey_no, surveyNo);
        type(form, R.id.location_v, "Pimpri Camp");
        type(form, R.id.place_of_plant, "Plot boundary");
    }

    private static void pickOrderDate(Activity form, int year, int month, int day) {
        form.findViewById(R.id.order_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date callback that writes the order date.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
