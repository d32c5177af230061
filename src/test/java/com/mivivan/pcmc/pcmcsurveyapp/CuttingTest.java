package com.mivivan.pcmc.pcmcsurveyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivivan.pcmc.pcmcsurveyapp.TreeCutting.CaptureDataMapTreeCuttingActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCutting.LandingPageTreeCuttingActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCutting.TreeCuttingViewStatus;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingFlex.CaptureDataMapTreeCuttingFlexActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingFlex.LandingPageTreeCuttingFlexActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingFlex.TreeCuttingFlexViewStatus;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.service.UploadService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CuttingTest extends ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cuttingRequestGoesFromCutterThroughGardenAdminSurveyorAndAdmin() throws Exception {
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
        Activity screen = open(landing, R.id.layout_viewstatus, "A - 1 - 2024-08-01", "Submitted To Garden Admin");
        Spinner surveyors = screen.findViewById(R.id.TC_assign_survey);
        waitFor(() -> surveyors.getCount() == 3);
        click(screen, R.id.btn_submit, R.string.valid_surveyor);
        assertFalse(screen.isFinishing());
        click(screen, R.id.btn_reject, R.string.data_sent_success);

        as("fieldsurveyor");
        screen = open(landing, R.id.layout_viewstatus, "A - 2 - 2024-08-02", "Submitted To Surveyor");
        click(screen, R.id.btn_submit, R.string.valid_comments);
        assertFalse(screen.isFinishing());

        as("pcmcadmin");
        click(open(landing, R.id.layout_viewstatus, "B - 3 - 2024-08-03", "Submitted To PCMC Admin"), R.id.btn_reject, R.string.data_sent_success);

        as("cutter");
        open(landing, R.id.layout_viewstatus, "A - 1 - 2024-08-01", "Request Rejected");
        open(landing, R.id.layout_viewstatus, "B - 3 - 2024-08-03", "Request Rejected");
    }

    @Test
    public void surveyorRecordsTheNewPlaceOfATransplantedTree() throws Exception {
        as("fieldsurveyor");
        downloadWard(18.65, 73.81);
        Activity row = open(LandingPageTreeCuttingActivity.class, R.id.layout_viewstatusTreeTransplantation, "A_2_101_3", null);
        assertEquals("202", ((TextView) row.findViewById(R.id.tvtcrid)).getText().toString());
        row.findViewById(R.id.btn_newlocation).performClick();
        Activity map = start(next());
        map.findViewById(R.id.btn_startform).performClick();
        Intent toForm = next();
        assertEquals("from_tree_transplant", toForm.getStringExtra("tree_transplant"));
        assertEquals("202", toForm.getStringExtra("tcrId"));

        Activity form = start(toForm);
        String newTree = ((EditText) form.findViewById(R.id.uniqueTreeID)).getText().toString();
        ((RadioButton) form.findViewById(R.id.outpremise)).setChecked(true);
        ((EditText) form.findViewById(R.id.streetName)).setText("Link Road");
        ((EditText) form.findViewById(R.id.TL_scient_name)).setText("Azadirachta indica");
        for (int id : new int[]{R.id.treeCondition, R.id.ownership, R.id.remarks}) ((Spinner) form.findViewById(id)).setSelection(1);
        ((EditText) form.findViewById(R.id.girth)).setText("1.2");
        ((EditText) form.findViewById(R.id.height)).setText("6");
        ((EditText) form.findViewById(R.id.diameter)).setText("0.4");
        form.findViewById(R.id.btn_save).performClick();
        Robolectric.buildIntentService(UploadService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        waitFor(() -> form.getString(R.string.request_send).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, new DBController(app).fetchFeatures("census", "uploaded").size());

        shadowOf(app).clearNextStartedActivities();
        row = open(LandingPageTreeCuttingActivity.class, R.id.layout_viewstatusTreeTransplantation, "A_2_101_3", null);
        assertEquals(newTree, ((TextView) row.findViewById(R.id.tvnewtree_id)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.btn_newlocation).getVisibility());
    }

    @Test
    public void transplantRowOfALaterPageOpensItsOwnTree() throws Exception {
        for (int i = 0; i < 20; i++) {
            server.add("transplants", new JSONObject().put("tcr_id", "203").put("tree_id", "B_3_101_" + (10 + i))
                    .put("request_type", "Tree_Cutting_Request_Transplant").put("newtree_id", ""));
        }
        as("gardenadmin");
        Activity row = open(LandingPageTreeCuttingActivity.class, R.id.layout_viewstatusTreeTransplantation, "B_3_101_28", null);
        assertEquals("B_3_101_28", ((TextView) row.findViewById(R.id.tvtree_id)).getText().toString());
    }

    @Test
    public void gardenAdminSeesSubmittedToAdminRowOfALaterPage() throws Exception {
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

    /** Creator files a request at B/4; garden admin assigns fieldsurveyor, who remarks; admin completes; creator sees it. */
    private void walk(String creator, Class<? extends Activity> landing, Class<?> capture, Class<?> view) throws Exception {
        as(creator);
        downloadWard(18.65, 73.81);
        Robolectric.buildActivity(landing).setup().get().findViewById(R.id.layout_treecutrequest).performClick();
        Intent toMap = next();
        assertEquals(capture.getName(), toMap.getComponent().getClassName());
        click(start(toMap), R.id.btn_startform, R.string.request_send);

        String row = "B - 4 - " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        as("gardenadmin");
        Activity screen = open(landing, R.id.layout_viewstatus, row, "Submitted To Garden Admin");
        Spinner surveyors = screen.findViewById(R.id.TC_assign_survey);
        waitFor(() -> surveyors.getCount() == 3);
        for (int i = 0; i < surveyors.getCount(); i++) {
            if (surveyors.getItemAtPosition(i).toString().endsWith("- fieldsurveyor")) surveyors.setSelection(i);
        }
        click(screen, R.id.btn_submit, R.string.data_sent_success);

        as("fieldsurveyor");
        screen = open(landing, R.id.layout_viewstatus, row, "Submitted To Surveyor");
        ((EditText) screen.findViewById(R.id.survcomments)).setText("Two dry trees lean over the road");
        click(screen, R.id.btn_submit, R.string.data_sent_success);

        as("pcmcadmin");
        screen = open(landing, R.id.layout_viewstatus, row, "Submitted To PCMC Admin");
        assertEquals("Two dry trees lean over the road", ((EditText) screen.findViewById(R.id.survcomments)).getText().toString());
        click(screen, R.id.btn_submit, R.string.data_sent_success);

        as(creator);
        assertEquals(view, open(landing, R.id.layout_viewstatus, row, "Request Completed").getClass());
    }

    /** Signs in as a seeded user in place of the last one. */
    private void as(String user) throws Exception {
        new DBController(app).removeLoggedUser();
        shadowOf(app).clearNextStartedActivities();
        login(user, "Pcmc@1234");
    }

    /** From the landing tile to the list, taps the row containing the text; checks the status screen shows the status. */
    private Activity open(Class<? extends Activity> landing, int tile, String text, String status) throws Exception {
        Robolectric.buildActivity(landing).setup().get().findViewById(tile).performClick();
        ListView list = start(next()).findViewById(android.R.id.list);
        waitFor(() -> position(list, text) >= 0);
        list.performItemClick(null, position(list, text), 0);
        Activity screen = start(next());
        if (status != null) assertEquals("Status - " + status, ((TextView) screen.findViewById(R.id.status)).getText().toString());
        return screen;
    }

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i).toString().contains(text)) return i;
        return -1;
    }

    private void click(Activity screen, int button, int toast) throws Exception {
        int shown = ShadowToast.shownToastCount();
        screen.findViewById(button).performClick();
        String expected = screen.getString(toast);
        waitFor(() -> ShadowToast.shownToastCount() > shown && expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Intent next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent != null);
        return intent;
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws Exception {
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }
}
