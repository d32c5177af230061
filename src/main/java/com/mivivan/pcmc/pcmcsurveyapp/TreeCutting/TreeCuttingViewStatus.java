/*
 * Shows one tree-cutting request, passed in as JSON under the "cutdata" extra, and lets the logged
 * user act on it according to role. readRoles fills four role flags from the user row. onCreate
 * then picks the first flag equal to 1, in the order user, surveyor, garden, admin, and shows the
 * matching controls. Button handlers set the shared sv_* fields, and TreeCuttingSaveStatusData
 * reads them on a background thread to build the POST body. Garden users also start
 * TreeCuttingDownloadSurveyorList, which fills the surveyor spinner. Every request goes through
 * post(), so sessid and usernm must be set before any task runs.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCutting;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.R;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TreeCuttingViewStatus extends AppCompatActivity {
    final Context context = this;
    protected DBController db;
    /**
     * Parsed from the "cutdata" extra; tcr_id and the text views are filled from it.
     */
    JSONObject DisplayObj = null;
    Button btnSave, btnReject;
    TextView tvsurvey_comments, tvassign_survey, tvtcrid, tvzoneno, tvwardno, tvappdate, tvlatit, tvlongi, tvstatus;
    EditText survetcomments;
    Spinner assign_surveyor;
    /**
     * Grows across batch responses, with the "--Select--" entry added once at index 0.
     */
    List<String> SurveyorListStr = new ArrayList<String>();
    String sessid, usernm, tcr_id;
    /**
     * Written by the click handlers just before a save task starts; the task reads them in
     * doInBackground.
     */
    String sv_action, sv_assign, sv_status, sv_comments;
    protected int title = R.string.tree_cutting;
    /**
     * A value of 1 means the user has that role; onCreate and saveData branch on these.
     */
    protected int roleUser, roleGarden, roleSurveyor, roleAdmin;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }

    /**
     * Reads role columns 8, 12, 16 and 20; Integer.parseInt throws on text that isn't a number, so
     * these columns must hold digits, and db must be set first.
     */
    protected void readRoles() {
        roleUser = Integer.parseInt(db.getLoggedUser().getRole8().toString());
        roleGarden = Integer.parseInt(db.getLoggedUser().getRole12().toString());
        roleSurveyor = Integer.parseInt(db.getLoggedUser().getRole16().toString());
        roleAdmin = Integer.parseInt(db.getLoggedUser().getRole20().toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any exception from Initialize is ignored and setup continues.
            CommonFunctions.getInstance().Initialize(getApplicationContext());
        } catch (Exception e) {
        }
        db = new DBController(getApplicationContext());
        // Must follow the creation of db on the line above, because readRoles reads through it.
        readRoles();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tree_cutting_view_status);
        getSupportActionBar().setTitle(title);
        sessid = db.getLoggedUser().getSessionid();
        usernm = db.getLoggedUser().getUserName().toString();

        btnSave = (Button) findViewById(R.id.btn_submit);
        btnReject = (Button) findViewById(R.id.btn_reject);
        tvsurvey_comments = (TextView) findViewById(R.id.TV_survey_comments);
        survetcomments = (EditText) findViewById(R.id.survcomments);
        tvassign_survey = (TextView) findViewById(R.id.TV_assign_sur);
        assign_surveyor = (Spinner) findViewById(R.id.TC_assign_survey);
        tvtcrid = (TextView) findViewById(R.id.tvtcrid);
        tvzoneno = (TextView) findViewById(R.id.tvzonenum);
        tvwardno = (TextView) findViewById(R.id.tvwardnumber);
        tvappdate = (TextView) findViewById(R.id.tvappdate);
        tvlatit = (TextView) findViewById(R.id.tvlatitude);
        tvlongi = (TextView) findViewById(R.id.tvlongitude);
        tvstatus = (TextView) findViewById(R.id.status);

        // JSONObject.get throws on a missing key, so the first absent field stops the rest; a
        // JSONException is only printed, leaving later views and possibly tcr_id unset.
        try {
            DisplayObj = new JSONObject(getIntent().getStringExtra("cutdata"));
            // tcr_id goes into every save body as the request key.
            tcr_id = DisplayObj.get("tcr_id").toString();
            tvtcrid.setText(tcr_id);
            tvzoneno.setText(DisplayObj.get("zone_number").toString());
            tvwardno.setText(DisplayObj.get("ward_number").toString());
            tvappdate.setText(DisplayObj.get("application_date").toString());
            tvlatit.setText(DisplayObj.get("latitude").toString());
            tvlongi.setText(DisplayObj.get("longitude").toString());
            tvstatus.setText("Status - " + DisplayObj.get("status").toString());
            survetcomments.setText(DisplayObj.get("official_remark").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        survetcomments.setVisibility(View.VISIBLE);
        // Only the first matching role applies; for example, a user with both the surveyor and the
        // garden flag set to 1 gets the surveyor view.
        if (roleUser == 1) {
            survetcomments.setEnabled(false);
        } else if (roleSurveyor == 1) {
            btnSave.setVisibility(View.VISIBLE);
        } else if (roleGarden == 1) {
            survetcomments.setEnabled(false);
            tvassign_survey.setVisibility(View.VISIBLE);
            assign_surveyor.setVisibility(View.VISIBLE);
            btnSave.setVisibility(View.VISIBLE);
            btnSave.setText(R.string.assign);
            btnReject.setVisibility(View.VISIBLE);
            btnReject.setText(R.string.reject);
            // "getSurveyorList" is the action name passed to post().
            new TreeCuttingDownloadSurveyorList().execute("getSurveyorList");
        } else if (roleAdmin == 1) {
            survetcomments.setEnabled(false);
            tvsurvey_comments.setVisibility(View.VISIBLE);
            btnSave.setVisibility(View.VISIBLE);
            btnSave.setText(R.string.complete_tree);
            btnReject.setVisibility(View.VISIBLE);
            btnReject.setText(R.string.reject);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen closes only when validation passed and the save task was started.
                if (saveData()) {
                    finish();
                }
            }
        });
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Garden users reject through the assign action, which sends sv_assign and the
                // status; the others send comments through the update action.
                sv_action = roleGarden == 1 ? "assignTreeCuttingSurveyor" : "updateTreeCuttingWindowData";
                sv_comments = survetcomments.getText().toString();
                sv_status = "Request Rejected";
                // The task is started before finish(), so the request keeps running after the
                // screen closes.
                new TreeCuttingSaveStatusData().execute("");
                finish();
            }
        });
    }

    /**
     * Returns false after a toast when validation fails, and true once the save task has started.
     * The final branch covers admin and any other role and marks the request "Request Completed".
     */
    public boolean saveData() {
        sv_comments = survetcomments.getText().toString();
        sv_action = "updateTreeCuttingWindowData";
        if (roleSurveyor == 1) {
            // Surveyors must enter a comment before they can submit.
            if (sv_comments.equals("")) {
                Toast.makeText(context, R.string.valid_comments, Toast.LENGTH_SHORT).show();
                return false;
            }
            sv_status = "Submitted To PCMC Admin";
        } else if (roleGarden == 1) {
            // The placeholder at index 0 means no surveyor was chosen yet.
            if (assign_surveyor.getSelectedItem().toString().equals("--Select--")) {
                Toast.makeText(context, R.string.valid_surveyor, Toast.LENGTH_SHORT).show();
                return false;
            }
            sv_action = "assignTreeCuttingSurveyor";
            // Takes the text after the first "-" in a "name - id" entry, so "name - 17" yields
            // "17".
            sv_assign = assign_surveyor.getSelectedItem().toString().split("-")[1].trim();
            sv_status = "Submitted To Surveyor";
        } else {
            sv_status = "Request Completed";
        }
        new TreeCuttingSaveStatusData().execute("");
        return true;
    }

    /**
     * The action and both user parameters go into the query string; the result is the server's
     * response text.
     */
    String post(String action, String body) {
        return CommonFunctions.postJson("http://" + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action="
                + action + "&device_id=" + sessid + "&user_id=" + usernm, body);
    }

    private class TreeCuttingDownloadSurveyorList extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            // The surveyor list is requested with an empty body, using the action passed to
            // execute.
            return post(strings[0], "");
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // An empty or null response leaves the spinner as it was.
                if (!TextUtils.isEmpty(s)) {
                    JSONObject res = new JSONObject(s);
                    JSONArray dataArr = res.getJSONArray("data");
                    if (SurveyorListStr.isEmpty()) {
                        SurveyorListStr.add("--Select--");
                    }
                    for (int i = 0; i < dataArr.length(); i++) {
                        JSONObject dataObj = new JSONObject(dataArr.get(i).toString());
                        SurveyorListStr.add(dataObj.get("surveyor_name").toString() + " - " + dataObj.get("user_id").toString());
                    }
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, SurveyorListStr);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    assign_surveyor.setAdapter(dataAdapter);
                    // While the server reports batch mode still in progress, another request with
                    // action "batch" appends the next part; a missing mode or status key throws a
                    // JSONException, which is caught after the adapter is already set.
                    if (res.getString("mode").equals("batch") && res.getString("status").equals("inprogress")) {
                        new TreeCuttingDownloadSurveyorList().execute("batch");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class TreeCuttingSaveStatusData extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("tcr_id", tcr_id);
                // The assign action sends the chosen surveyor and the status; every other action
                // sends the comment, the status and the user name.
                if (sv_action.equals("assignTreeCuttingSurveyor")) {
                    jsonParam.put("surveyer_Assigned", sv_assign);
                    jsonParam.put("status", sv_status);
                } else {
                    jsonParam.put("official_remark", sv_comments);
                    jsonParam.put("status", sv_status);
                    jsonParam.put("user_id", usernm);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return post(sv_action, jsonParam.toString());
        }

        @Override
        protected void onPostExecute(String s) {
            // Only a response containing SUCCESS and no "Exception" shows a toast; failures pass
            // silently.
            if (!TextUtils.isEmpty(s) && !s.contains("Exception") && s.contains("SUCCESS")) {
                Toast.makeText(getApplicationContext(), R.string.data_sent_success, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
