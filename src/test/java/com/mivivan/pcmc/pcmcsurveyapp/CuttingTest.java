/*
 * Drives the regular and flex tree-cutting request workflows end to end under Robolectric, against
 * the test server that ServerTest provides. Each step signs in as one role with as. It then goes
 * from a landing activity's tile to the status list and from a tapped row to its status screen
 * through open, and clicks that screen's buttons. Screens are chained by taking the next Intent
 * the application recorded (next) and building the activity it names (start), so every screen step
 * must follow a click that started an activity. Some tests first add more server rows than fit on
 * one list page, then check that rows from later pages still appear and can be opened.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.mivivan.pcmc.pcmcsurveyapp.TreeCutting.CaptureDataMapTreeCuttingActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCutting.LandingPageTreeCuttingActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCutting.TreeCuttingViewStatus;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingFlex.CaptureDataMapTreeCuttingFlexActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingFlex.LandingPageTreeCuttingFlexActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingFlex.TreeCuttingFlexViewStatus;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class CuttingTest extends ServerTest {
    @Test
    public void cuttingRequestGoesFromCutterThroughGardenAdminSurveyorAndAdmin() throws Exception {
        // The three classes are the capture map the landing tile must start, and the status screen
        // the creator's completed row must open.
        walk("cutter", LandingPageTreeCuttingActivity.class, CaptureDataMapTreeCuttingActivity.class, TreeCuttingViewStatus.class);
    }

    @Test
    public void flexRequestGoesFromFlexerThroughGardenAdminSurveyorAndAdmin() throws Exception {
        walk("flexer", LandingPageTreeCuttingFlexActivity.class, CaptureDataMapTreeCuttingFlexActivity.class, TreeCuttingFlexViewStatus.class);
    }

    @Test
    public void missingSurveyorOrCommentIsRefusedAndRejectionsReachTheApplicant() throws Exception {
        Class<LandingPageTreeCuttingActivity> landing = LandingPageTreeCuttingActivity.class;
        as("gardenadmin");
        // Rows are matched by substring (see position), so the text must be distinct among the
        // listed rows; the status argument is checked against the opened screen.
        Activity screen = open(landing, R.id.layout_viewstatus, "A - 1 - 2024-08-01", "Submitted To Garden Admin");
        Spinner surveyors = screen.findViewById(R.id.TC_assign_survey);
        // The surveyor spinner is filled asynchronously, so the test waits until it holds three
        // entries; clicking earlier would not exercise the real choices.
        waitFor(() -> surveyors.getCount() == 3);
        // Submitting with no surveyor chosen only shows the valid_surveyor toast, and the screen
        // stays open, as the next line checks; rejecting needs no surveyor.
        clickShows(screen, R.id.btn_submit, R.string.valid_surveyor);
        assertFalse(screen.isFinishing());
        clickShows(screen, R.id.btn_reject, R.string.data_sent_success);

        as("fieldsurveyor");
        screen = open(landing, R.id.layout_viewstatus, "A - 2 - 2024-08-02", "Submitted To Surveyor");
        // A surveyor's submit with the comment box left empty is refused with valid_comments.
        clickShows(screen, R.id.btn_submit, R.string.valid_comments);
        assertFalse(screen.isFinishing());

        as("pcmcadmin");
        clickShows(open(landing, R.id.layout_viewstatus, "B - 3 - 2024-08-03", "Submitted To PCMC Admin"), R.id.btn_reject, R.string.data_sent_success);

        // Both rows rejected above, one by the garden admin and one by the admin, must now show
        // Request Rejected to the applicant.
        as("cutter");
        open(landing, R.id.layout_viewstatus, "A - 1 - 2024-08-01", "Request Rejected");
        open(landing, R.id.layout_viewstatus, "B - 3 - 2024-08-03", "Request Rejected");
    }

    @Test
    public void surveyorRecordsTheNewPlaceOfATransplantedTree() throws Exception {
        as("fieldsurveyor");
        downloadWard(18.65, 73.81);
        // A null status skips the status check in open; transplant rows are found by tree id.
        Activity row = open(LandingPageTreeCuttingActivity.class, R.id.layout_viewstatusTreeTransplantation, "A_2_101_3", null);
        assertEquals("202", text(row, R.id.tvtcrid));
        row.findViewById(R.id.btn_newlocation).performClick();
        // The new-location button starts a map; its start-form button must then pass the
        // transplant marker and the request id 202 to the census form.
        Activity map = start(next());
        map.findViewById(R.id.btn_startform).performClick();
        Intent toForm = next();
        assertEquals("from_tree_transplant", toForm.getStringExtra("tree_transplant"));
        assertEquals("202", toForm.getStringExtra("tcrId"));

        Activity form = start(toForm);
        // The generated tree id is read before saving, so it can be compared with the transplant
        // row after upload.
        String newTree = text(form, R.id.uniqueTreeID);
        ((RadioButton) form.findViewById(R.id.outpremise)).setChecked(true);
        type(form, R.id.streetName, "Link Road");
        type(form, R.id.TL_scient_name, "Azadirachta indica");
        for (int id : new int[]{R.id.treeCondition, R.id.ownership, R.id.remarks}) ((Spinner) form.findViewById(id)).setSelection(1);
        type(form, R.id.girth, "1.2");
        type(form, R.id.height, "6");
        type(form, R.id.diameter, "0.4");
        form.findViewById(R.id.btn_save).performClick();
        // The upload service that Save started is run here by the inherited helper, because
        // Robolectric records started services instead of running them.
        runUpload(app.getNextStartedService());
        waitFor(() -> form.getString(R.string.request_send).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, new DBController(context).fetchFeatures("census", "uploaded").size());

        // Clears intents queued by the form and map, so that next() inside open returns the list
        // started by this click and not a leftover screen.
        app.clearNextStartedActivities();
        row = open(LandingPageTreeCuttingActivity.class, R.id.layout_viewstatusTreeTransplantation, "A_2_101_3", null);
        // After upload the row shows the new tree's id and hides the new-location button, so a
        // tree cannot be placed twice.
        assertEquals(newTree, text(row, R.id.tvnewtree_id));
        assertEquals(View.GONE, row.findViewById(R.id.btn_newlocation).getVisibility());
    }

    @Test
    public void transplantRowOfALaterPageOpensItsOwnTree() throws Exception {
        // Adds 20 transplant rows with tree ids B_3_101_10 to B_3_101_29; for example i = 18 gives
        // B_3_101_28, which is near the end and sits past the first page.
        for (int i = 0; i < 20; i++) {
            server.add("transplants", new JSONObject().put("tcr_id", "203").put("tree_id", "B_3_101_" + (10 + i))
                    .put("request_type", "Tree_Cutting_Request_Transplant").put("newtree_id", ""));
        }
        as("gardenadmin");
        Activity row = open(LandingPageTreeCuttingActivity.class, R.id.layout_viewstatusTreeTransplantation, "B_3_101_28", null);
        assertEquals("B_3_101_28", text(row, R.id.tvtree_id));
    }

    @Test
    public void gardenAdminSeesSubmittedToAdminRowOfALaterPage() throws Exception {
        // For each request type, tcr ids are "3" + i ("30" to "319") and dates run from 2024-09-10
        // to 2024-09-29; the 2024-09-29 row is the last, i = 19.
        for (String type : new String[]{"Tree_Cutting_Request", "Tree_Cutting_Request_Flex"}) {
            for (int i = 0; i < 20; i++) {
                server.add("requests", new JSONObject().put("tcr_id", "3" + i).put("request_type", type).put("user_id", "cutter")
                        .put("zone_number", "B").put("ward_number", "3").put("application_date", "2024-09-" + (10 + i)).put("latitude", "18.654")
                        .put("longitude", "73.794").put("status", "Submitted To Admin").put("official_remark", "").put("surveyer_Assigned", ""));
            }
        }
        as("gardenadmin");
        open(LandingPageTreeCuttingActivity.class, R.id.layout_viewstatus, "B - 3 - 2024-09-29", "Submitted To Admin");
        open(LandingPageTreeCuttingFlexActivity.class, R.id.layout_viewstatus, "B - 3 - 2024-09-29", "Submitted To Admin");
    }

    @Test
    public void gardenAdminListsEveryReviewStatusOnEachPageAndAnEmptyPageKeepsTheRows() throws Exception {
        String[] statuses = {"Submitted To Admin", "Payment Deposited", "Approved By Tree Authority"};
        // Twenty-one rounds give dates from the 10th to the 30th, and statuses cycle through i %
        // 3: i = 0 is Submitted To Admin, 1 is Payment Deposited, 2 is Approved By Tree Authority.
        // Each round also adds transplant tree B_3_101_(10 + i).
        for (int i = 0; i < 21; i++) {
            for (String type : new String[]{"Tree_Cutting_Request", "Tree_Cutting_Request_Flex"}) {
                server.add("requests", new JSONObject().put("tcr_id", "4" + i).put("request_type", type).put("user_id", "cutter")
                        .put("zone_number", "B").put("ward_number", "3").put("application_date", "2024-09-" + (10 + i)).put("latitude", "18.654")
                        .put("longitude", "73.794").put("status", statuses[i % 3]).put("official_remark", "").put("surveyer_Assigned", ""));
            }
            server.add("transplants", new JSONObject().put("tcr_id", "203").put("tree_id", "B_3_101_" + (10 + i))
                    .put("request_type", "Tree_Cutting_Request_Transplant").put("newtree_id", ""));
        }
        as("gardenadmin");
        listsAllThenKeepsThemOnAnEmptyPage(LandingPageTreeCuttingActivity.class, R.id.layout_viewstatus, "B - 3 - 2024-09-");
        listsAllThenKeepsThemOnAnEmptyPage(LandingPageTreeCuttingFlexActivity.class, R.id.layout_viewstatus, "B - 3 - 2024-09-");
        listsAllThenKeepsThemOnAnEmptyPage(LandingPageTreeCuttingActivity.class, R.id.layout_viewstatusTreeTransplantation, "B_3_101_");
    }

    /** Waits for rows prefix10..prefix30 (first and later pages), then hands the list's poller an in-progress page with no rows. */
    private void listsAllThenKeepsThemOnAnEmptyPage(Class<? extends Activity> landing, int tile, String prefix) throws Exception {
        Robolectric.buildActivity(landing).setup().get().findViewById(tile).performClick();
        Activity screen = start(next());
        ListView list = screen.findViewById(android.R.id.list);
        // Later pages arrive asynchronously, so the wait is for the last row (suffix 30); after
        // that, every earlier suffix from 10 to 29 is checked with the missing text as the failure
        // message.
        waitFor(() -> position(list, prefix + 30) >= 0);
        for (int i = 10; i < 30; i++) assertTrue(prefix + i, position(list, prefix + i) >= 0);
        int shown = list.getCount();
        // The listing screen's TreeCuttingListingBatch class is built by reflection, with the
        // screen itself passed to its constructor, so a page result can be fed to it directly.
        Object poller = ReflectionHelpers.callConstructor(Class.forName(screen.getClass().getName() + "$TreeCuttingListingBatch"),
                new ClassParameter<Activity>(screen.getClass(), screen));
        // Feeds a page that is still in progress and carries no data; the row count taken before
        // must not change.
        ReflectionHelpers.callInstanceMethod(poller, "onPostExecute", ClassParameter.from(String.class, "{\"mode\":\"batch\",\"status\":\"inprogress\",\"data\":[]}"));
        assertEquals(shown, list.getCount());
    }

    /** Creator files a request at B/4; garden admin assigns fieldsurveyor, who remarks; admin completes; creator sees it. */
    private void walk(String creator, Class<? extends Activity> landing, Class<?> capture, Class<?> view) throws Exception {
        as(creator);
        downloadWard(18.65, 73.81);
        // The creator starts from the landing page's new-request tile, which must start the given
        // capture class.
        Robolectric.buildActivity(landing).setup().get().findViewById(R.id.layout_treecutrequest).performClick();
        Intent toMap = next();
        assertEquals(capture.getName(), toMap.getComponent().getClassName());
        Activity map = start(toMap);
        // The map shows map_waiting until it has resolved the zone and ward, so the start button
        // is pressed only after that text changes.
        waitFor(() -> !text(map, R.id.tv_zoneward).equals(str(R.string.map_waiting)));
        clickShows(map, R.id.btn_startform, R.string.request_send);

        // The list row is zone B, ward 4 and today's date in yyyy-MM-dd; Locale.US keeps the
        // digits ASCII so the text matches the list.
        String row = "B - 4 - " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        as("gardenadmin");
        Activity screen = open(landing, R.id.layout_viewstatus, row, "Submitted To Garden Admin");
        Spinner surveyors = screen.findViewById(R.id.TC_assign_survey);
        waitFor(() -> surveyors.getCount() == 3);
        for (int i = 0; i < surveyors.getCount(); i++) {
            // Selects the entry that ends in "- fieldsurveyor"; if several matched, the last one
            // would stay selected.
            if (surveyors.getItemAtPosition(i).toString().endsWith("- fieldsurveyor")) surveyors.setSelection(i);
        }
        clickShows(screen, R.id.btn_submit, R.string.data_sent_success);

        as("fieldsurveyor");
        screen = open(landing, R.id.layout_viewstatus, row, "Submitted To Surveyor");
        type(screen, R.id.survcomments, "Two dry trees lean over the road");
        clickShows(screen, R.id.btn_submit, R.string.data_sent_success);

        as("pcmcadmin");
        screen = open(landing, R.id.layout_viewstatus, row, "Submitted To PCMC Admin");
        // The admin's screen must show the surveyor's comment entered earlier in this walk.
        assertEquals("Two dry trees lean over the road", text(screen, R.id.survcomments));
        clickShows(screen, R.id.btn_submit, R.string.data_sent_success);

        as(creator);
        // Checks that a completed row opens the status screen class for this request type.
        assertEquals(view, open(landing, R.id.layout_viewstatus, row, "Request Completed").getClass());
    }

    private void as(String user) throws Exception {
        // Every role used by these tests signs in with the same password.
        login(user, "Pcmc@1234");
    }

    /** From the landing tile to the list, taps the row containing the text; checks the status screen shows the status. */
    private Activity open(Class<? extends Activity> landing, int tile, String text, String status) throws Exception {
        Robolectric.buildActivity(landing).setup().get().findViewById(tile).performClick();
        ListView list = start(next()).findViewById(android.R.id.list);
        waitFor(() -> position(list, text) >= 0);
        // performItemClick with a null view still calls the list's item-click listener, which
        // starts the status screen.
        list.performItemClick(null, position(list, text), 0);
        Activity screen = start(next());
        if (status != null) assertEquals("Status - " + status, text(screen, R.id.status));
        return screen;
    }

    private static int position(ListView list, String text) {
        // Returns the first row whose text contains the given text, or -1 if none does; a shared
        // prefix therefore matches the earliest such row.
        for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i).toString().contains(text)) return i;
        return -1;
    }

    private Intent next() {
        Intent intent = app.getNextStartedActivity();
        // Fails the test at once if the last click started no activity.
        assertTrue(intent != null);
        return intent;
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws Exception {
        // Builds whatever activity class the intent names, passing the intent, and runs it through
        // setup so it is created, started and resumed.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }
}
