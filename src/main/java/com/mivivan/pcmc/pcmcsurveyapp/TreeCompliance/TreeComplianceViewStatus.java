/*
 * Shows one tree compliance record passed in as JSON, and lets the logged-in user act on it
 * according to role flags read from the local database. onCreate parses the "compdata" extra into
 * DisplayObj and fills the text views through setdatatodisplay. It then picks one role branch that
 * decides which controls appear and, for role15, starts downloading the surveyor list. That list
 * arrives through TreeCuttingDownloadSurveyorList and, while a "batch" reply says "inprogress",
 * through chained TreeCuttingDownloadSurveyorListBatch requests that append to SurveyorListStr.
 * Save and reject clicks fill the sv_ fields and hand them to TreeCuttingSaveStatusData, which
 * posts them as JSON and reports the outcome in a toast.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCompliance;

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

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared through fields rather than arguments: the background tasks read sessid, usernm
 * and the sv_ fields set on the UI thread, and their results are written back into SurveyorListStr
 * and the spinner.
 */
public class TreeComplianceViewStatus extends AppCompatActivity {
    /**
     * Kept as a field so the inner task classes and click listeners can pass the activity to Toast
     * and ArrayAdapter.
     */
    final Context context = this;
    CommonFunctions cf = CommonFunctions.getInstance();
    DBController db;
    /**
     * DisplayData holds the raw "compdata" extra; DisplayObj stays null when there is no extra or
     * the text is not valid JSON.
     */
    String DisplayData;JSONObject DisplayObj = null;
    Button btnSave;
    Button btnReject,btnUpdate;
    TextView tvsurvey_comments,tvassign_survey;
    EditText survetcomments;
    TextView tvoname,tvplotno,tvsurveyno,tvlocation,tvorderdate,tvremark,tvcompdate,tvzoneno,tvwardno,tvtreereq,
            tvexstree,tvbeforetree,tvtreeplantreq,tvlatit,tvlongi,tvplant_place,tvtree_trans,tvnewtree,tvtotaltree,tvstatus;
    Spinner assign_surveyor;
    String modeval,statusval;
    /**
     * Scratch values overwritten by each download response, so they only reflect the latest reply.
     */
    JSONArray dataArr = null;
    JSONObject dataObj = null;
    /**
     * Spinner entries in the form "name - user_id", appended to by both download tasks and never
     * cleared, so each batch extends the same list.
     */
    List<String> SurveyorListStr = new ArrayList<String>();
    String sessid, userid, usernm;
    /**
     * Role flags parsed from the logged user; onCreate, saveData and the upload task only treat
     * the value 1 as set.
     */
    int role = 0, role7 = 0, role11 = 0, role15 = 0, role19 = 0, role23 = 0;
    /**
     * tcr_id is the record id read from "tcf_id"; the sv_ fields are the values staged for the
     * next TreeCuttingSaveStatusData request.
     */
    String tcr_id, sv_tcrid, sv_assign, sv_status, sv_comments;
    @Override
    protected void attachBaseContext(Context base) {
        // The base context goes through LocaleHelper.onAttach with "en" before the activity is
        // built on top of it.
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failure here is ignored, so the rest of onCreate runs even if initialisation
            // throws.
            CommonFunctions.getInstance().Initialize(getApplicationContext());
        } catch (Exception e) {
        }
        db = new DBController(getApplicationContext());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tree_compliance_view_status);
        getSupportActionBar().setTitle(R.string.tree_compliance);

        // The record arrives as a JSON string under "compdata"; a JSONException here is only
        // printed and leaves DisplayObj null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            DisplayData = extras.getString("compdata");
            try {
                DisplayObj = new JSONObject(DisplayData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each role value is parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException out of onCreate.
        role = Integer.parseInt(db.getLoggedUser().getRoleId().toString());
        role7 = Integer.parseInt(db.getLoggedUser().getRole7().toString());
        role11 = Integer.parseInt(db.getLoggedUser().getRole11().toString());
        role15 = Integer.parseInt(db.getLoggedUser().getRole15().toString());
        role19 = Integer.parseInt(db.getLoggedUser().getRole19().toString());
        role23 = Integer.parseInt(db.getLoggedUser().getRole23().toString());

        btnSave = (Button)findViewById(R.id.btn_submit);
        btnUpdate = (Button)findViewById(R.id.btn_update);
        btnReject = (Button)findViewById(R.id.btn_reject);
        tvsurvey_comments = (TextView)findViewById(R.id.TV_survey_comments);
        survetcomments = (EditText)findViewById(R.id.survcomments);
        tvassign_survey = (TextView)findViewById(R.id.TV_assign_sur);
        assign_surveyor = (Spinner)findViewById(R.id.TC_assign_survey);

        tvoname = (TextView)findViewById(R.id.tvowner_name);
        tvplotno = (TextView)findViewById(R.id.tvplot_number);
        tvsurveyno = (TextView)findViewById(R.id.tvsurveyno);
        tvlocation = (TextView)findViewById(R.id.tvlocation);
        tvorderdate = (TextView)findViewById(R.id.tvorder_date);
        tvremark = (TextView)findViewById(R.id.tvremark);
        tvcompdate = (TextView)findViewById(R.id.tvcompdate);
        tvzoneno = (TextView)findViewById(R.id.tvzonenum);
        tvwardno = (TextView)findViewById(R.id.tvwardnumber);
        tvtreereq = (TextView)findViewById(R.id.tvtreereq);
        tvexstree = (TextView)findViewById(R.id.tvexstree);
        tvbeforetree = (TextView)findViewById(R.id.tvbeforetree);
        tvtreeplantreq = (TextView)findViewById(R.id.tvtreeplantreq);
        tvlatit = (TextView) findViewById(R.id.tvlatitude);
        tvlongi = (TextView) findViewById(R.id.tvlongitude);
        tvplant_place = (TextView) findViewById(R.id.tvplant_place);
        tvtree_trans = (TextView)findViewById(R.id.tvtree_trans);
        tvnewtree = (TextView)findViewById(R.id.tvnewtree);
        tvtotaltree = (TextView)findViewById(R.id.tvtotaltree);
        tvstatus = (TextView)findViewById(R.id.status);

        // Must run before the role branches: it sets sessid and usernm, which the surveyor
        // download puts in its URL, and fills tvstatus, which the role19 branch inspects.
        try {
            setdatatodisplay();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The flags are checked in this order and only the first one equal to 1 takes effect, so a
        // user with both role11 and role15 set gets the read-only role11 view.
        if (role11 == 1) {
            survetcomments.setVisibility(View.VISIBLE);
            survetcomments.setEnabled(false);
        }
        else if (role19 == 1) {
            survetcomments.setVisibility(View.VISIBLE);
            // tvstatus already carries the "Status - " prefix from setdatatodisplay, so this is a
            // substring match on the full label.
            if (tvstatus.getText().toString().contains("Request Accepted")){
                btnSave.setVisibility(View.VISIBLE);
            } else {
                btnSave.setVisibility(View.VISIBLE);
            }
        }
        else if (role15 == 1) {
            survetcomments.setVisibility(View.VISIBLE);
            survetcomments.setEnabled(false);
            tvassign_survey.setVisibility(View.VISIBLE);
            assign_surveyor.setVisibility(View.VISIBLE);
            btnSave.setVisibility(View.VISIBLE);
            btnSave.setText(R.string.assign);
            btnReject.setVisibility(View.VISIBLE);
            btnReject.setText(R.string.reject);
            // The spinner is filled asynchronously, so it may still be empty when the user presses
            // assign; saveData then refuses because getSelectedItem is null.
            String str1 = "";
            new TreeCuttingDownloadSurveyorList().execute(str1);
        }
        else if (role23 == 1) {
            survetcomments.setVisibility(View.VISIBLE);
            survetcomments.setEnabled(false);
            tvsurvey_comments.setVisibility(View.VISIBLE);
            btnSave.setVisibility(View.VISIBLE);
            btnSave.setText(R.string.complete_tree);
            btnReject.setVisibility(View.VISIBLE);
            btnReject.setText(R.string.reject);
        }

        // The activity closes only when saveData passes its checks and has started the upload;
        // otherwise it stays open with the validation toast shown.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(saveData()) {
                    finish();
                }
            }
        });
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only role15 and role23 send a rejection; other roles simply close. The activity
                // finishes at once without waiting for the upload, and the result toast uses the
                // application context, so it can still appear after the activity has closed.
                if (role15 == 1 || role23 == 1) {
                    sv_tcrid = tcr_id;
                    sv_comments = survetcomments.getText().toString();
                    sv_status = "Request Rejected";
                    String str1 = "";
                    new TreeCuttingSaveStatusData().execute(str1);
                }
                finish();
            }
        });
    }

    /**
     * Validates input for the active role, stages the sv_ fields and starts
     * TreeCuttingSaveStatusData; it returns false only when a role19 comment is empty or a role15
     * surveyor is not chosen. For any other flag combination the upload still starts with whatever
     * the sv_ fields already hold.
     */
    public boolean saveData() {
        boolean outval = true;
        if (role19 == 1) {
            // An empty comment shows the valid_comments toast and returns before any request is
            // sent.
            if (survetcomments.getText().toString().equals("")) {
                Toast.makeText(context, R.string.valid_comments, Toast.LENGTH_SHORT).show();
                outval = false;
                return outval;
            } else {
                sv_tcrid = tcr_id;
                sv_comments = survetcomments.getText().toString();
                sv_status = "Submitted To PCMC Admin";
            }
        }
        else if (role15 == 1) {
            // The "--Select--" placeholder entry counts as no choice, the same as a null
            // selection.
            if (assign_surveyor.getSelectedItem() == null || assign_surveyor.getSelectedItem().toString().equals("--Select--")) {
                Toast.makeText(context, R.string.valid_surveyor, Toast.LENGTH_SHORT).show();
                outval = false;
                return outval;
            } else {
                sv_tcrid = tcr_id;
                sv_comments = survetcomments.getText().toString();
                sv_assign = assign_surveyor.getSelectedItem().toString();
                // Keeps only the text after the last " - " separator, which is the user id: for
                // "Name - 15", lastIndexOf returns 4, adding 3 gives 7, and the result is "15".
                // Using the last separator keeps names that themselves contain " - " from being
                // cut at the wrong place.
                sv_assign = sv_assign.substring(sv_assign.lastIndexOf(" - ") + 3).trim();
                sv_status = "Submitted To Surveyor";
            }
        }
        else if (role23 == 1) {
            sv_tcrid = tcr_id;
            sv_comments = survetcomments.getText().toString();
            sv_status = "Request Completed";
        }
        String str1 = "";
        // Reached for every role that passes its checks; the request runs in the background, so a
        // true result only means the upload was started.
        new TreeCuttingSaveStatusData().execute(str1);
        return outval;
    }

    /**
     * Copies session details from the logged user and each DisplayObj field into its view.
     * JSONObject.get throws on the first missing key, leaving the later views unfilled and, when
     * "tcf_id" is missing, tcr_id null.
     */
    public void setdatatodisplay() throws JSONException {
        sessid = db.getLoggedUser().getSessionid();
        userid = db.getLoggedUser().getUserId().toString();
        usernm = db.getLoggedUser().getUserName().toString();
        tcr_id = DisplayObj.get("tcf_id").toString();
        tvoname.setText(DisplayObj.get("owner_name").toString());
        tvplotno.setText(DisplayObj.get("plot_number").toString());
        tvsurveyno.setText(DisplayObj.get("survey_number").toString());
        tvlocation.setText(DisplayObj.get("location").toString());
        tvorderdate.setText(DisplayObj.get("date_of_order").toString());
        tvremark.setText(DisplayObj.get("remarks").toString());
        tvcompdate.setText(DisplayObj.get("date_of_compliance").toString());
        tvzoneno.setText(DisplayObj.get("zone_number").toString());
        tvwardno.setText(DisplayObj.get("ward_number").toString());
        tvplant_place.setText(DisplayObj.get("place_of_plantation").toString());
        tvtreereq.setText(DisplayObj.get("tree_count_required").toString());
        tvexstree.setText(DisplayObj.get("existing_tree_count").toString());
        tvlatit.setText(DisplayObj.get("latitude").toString());
        tvlongi.setText(DisplayObj.get("longitude").toString());
        tvtreeplantreq.setText(DisplayObj.get("tree_required_to_be_planted").toString());
        tvtree_trans.setText(DisplayObj.get("tree_transplanted_after_order").toString());
        tvnewtree.setText(DisplayObj.get("tree_new_added_after_order").toString());
        tvbeforetree.setText(DisplayObj.get("tree_count_before_order").toString());
        tvtotaltree.setText(DisplayObj.get("total_tree_count").toString());
        tvstatus.setText("Status - " + DisplayObj.get("status").toString());
        // The official remark pre-fills the comment box, which role11, role15 and role23 see
        // disabled.
        survetcomments.setText(DisplayObj.get("official_remark").toString());
    }

    /**
     * Requests the next surveyor batch with action=batch; the URL carries only the session and the
     * user name, identical for each call in the chain.
     */
    private class TreeCuttingDownloadSurveyorListBatch extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            String json_string = null;
            InputStream is = null;
            try {
                String surveyor_list_request_url = "http://" + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=batch&device_id=" + sessid + "&user_id=" + usernm;
                URL url = new URL(surveyor_list_request_url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Accept","application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                // Returns null for any non-200 status or any exception; onPostExecute treats null
                // like an empty body and changes nothing.
                int response_code=urlConnection.getResponseCode();
                if(response_code==HttpURLConnection.HTTP_OK){
                    is = urlConnection.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);
                }
            } catch (SocketTimeoutException d) {

            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {

                }
            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // The body is parsed anew for each key. Only mode "batch" with status "inprogress"
                // does work, and "completed" ends the chain because no further task is started.
                if (!TextUtils.isEmpty(s)) {
                    modeval = new JSONObject(s).getString("mode");
                    statusval = new JSONObject(s).getString("status");
                    if (modeval.equals("batch")) {
                        if (statusval.equals("inprogress")) {
                            dataArr = new JSONObject(s).getJSONArray("data");
                            if(dataArr.length()==0){
                                // The placeholder is added only while the list is empty, so later
                                // batches append after existing entries without repeating it.
                                if(SurveyorListStr.isEmpty()) SurveyorListStr.add("--Select--");
                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, SurveyorListStr);
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                assign_surveyor.setAdapter(dataAdapter);
                            }else{
                                if(SurveyorListStr.isEmpty()) SurveyorListStr.add("--Select--");
                                for(int i=0;i<dataArr.length();i++){
                                    int j=i+1;
                                    dataObj=new JSONObject(dataArr.get(i).toString());
                                    // Each entry is "surveyor_name - user_id"; saveData later
                                    // splits on the last " - " to recover the id.
                                    SurveyorListStr.add(dataObj.get("surveyor_name").toString()+" - "+dataObj.get("user_id").toString());
                                }
                                // A new adapter over the grown list is set after each batch so the
                                // spinner shows every entry received so far.
                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, SurveyorListStr);
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                assign_surveyor.setAdapter(dataAdapter);
                            }
                            // keep fetching the next batch until the server reports completion
                            String str1 = "";
                            new TreeCuttingDownloadSurveyorListBatch().execute(str1);
                        } else if (statusval.equals("completed")) {

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes the first surveyor request with action=getSurveyorList; the reply's "mode" says
     * whether the whole list came at once ("single") or more batches follow ("batch").
     */
    private class TreeCuttingDownloadSurveyorList extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            String json_string = null;
            InputStream is = null;
            try {
                String surveyor_list_request_url = "http://" + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=getSurveyorList&device_id=" + sessid + "&user_id=" + usernm;
                URL url = new URL(surveyor_list_request_url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Accept","application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                int response_code=urlConnection.getResponseCode();
                if(response_code==HttpURLConnection.HTTP_OK){
                    is = urlConnection.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);
                }
            } catch (SocketTimeoutException d) {

            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {

                }
            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                if (!TextUtils.isEmpty(s)) {
                    modeval = new JSONObject(s).getString("mode");
                    statusval = new JSONObject(s).getString("status");
                    if(modeval.equals("single")){
                        dataArr = new JSONObject(s).getJSONArray("data");
                        if(dataArr.length()==0){
                            // Unlike the batch task, this adds the placeholder without checking
                            // the list, so it sits ahead of the first page of surveyors.
                            SurveyorListStr.add("--Select--");
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, SurveyorListStr);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            assign_surveyor.setAdapter(dataAdapter);
                        }else{
                            SurveyorListStr.add("--Select--");
                            for(int i=0;i<dataArr.length();i++){
                                int j=i+1;
                                dataObj=new JSONObject(dataArr.get(i).toString());
                                SurveyorListStr.add(dataObj.get("surveyor_name").toString()+" - "+dataObj.get("user_id").toString());
                            }
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, SurveyorListStr);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            assign_surveyor.setAdapter(dataAdapter);
                        }
                    }else if(modeval.equals("batch")){
                        dataArr = new JSONObject(s).getJSONArray("data");
                        if(dataArr.length()==0){
                            SurveyorListStr.add("--Select--");
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, SurveyorListStr);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            assign_surveyor.setAdapter(dataAdapter);
                        }else{
                            SurveyorListStr.add("--Select--");
                            for(int i=0;i<dataArr.length();i++){
                                int j=i+1;
                                dataObj=new JSONObject(dataArr.get(i).toString());
                                SurveyorListStr.add(dataObj.get("surveyor_name").toString()+" - "+dataObj.get("user_id").toString());
                            }
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, SurveyorListStr);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            assign_surveyor.setAdapter(dataAdapter);
                        }
                        // Only a "batch" reply with status "inprogress" starts the batch chain;
                        // "single" replies and finished batches stop here.
                        if(statusval.equals("inprogress")){
                            String str1 = "";
                            new TreeCuttingDownloadSurveyorListBatch().execute(str1);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the staged sv_ values as a JSON body. The endpoint and field set depend on role15
     * alone, not on whether the action is an assign or a reject.
     */
    private class TreeCuttingSaveStatusData extends AsyncTask<String,Integer,String>{
        @Override
        protected String doInBackground(String... strings) {
            String json_string = null;
            InputStream is = null;
            URL url;
            HttpURLConnection urlConnection = null;
            DataOutputStream os;
            try{
                String uri;
                // Role15 goes to assignComplianceSurveyor; every other role, including role23 and
                // role19, goes to updateComplianceWindowData.
                if(role15 == 1){
                    uri = "/Handlers/IllegalTreeCuttingHandler.ashx?action=assignComplianceSurveyor&device_id="+sessid+"&user_id="+usernm;
                }else{
                    uri = "/Handlers/IllegalTreeCuttingHandler.ashx?action=updateComplianceWindowData&device_id="+sessid+"&user_id="+usernm;
                }
                String request_url="http://"+ CommonFunctions.SERVER_IP+uri;
                url = new URL(request_url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                JSONObject jsonParam = new JSONObject();
                // JSONObject.put with a null value removes the key, so a role15 rejection made
                // while sv_assign is still unset sends no surveyer_Assigned field.
                if(role15 == 1){
                    jsonParam.put("tcr_id", sv_tcrid);
                    jsonParam.put("surveyer_Assigned", sv_assign);
                    jsonParam.put("status", sv_status);
                }else{
                    // The update endpoint receives the same id under "tcf_id" plus the comment
                    // text and the user name, which the assign body leaves out.
                    jsonParam.put("tcf_id", sv_tcrid);
                    jsonParam.put("official_remark", sv_comments);
                    jsonParam.put("status", sv_status);
                    jsonParam.put("user_id", usernm);
                }
                // The body is written and the stream closed before getResponseCode, which sends
                // the request and waits for the reply.
                os = new DataOutputStream(urlConnection.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.flush();
                os.close();
                int response_code=urlConnection.getResponseCode();
                if(response_code==HttpURLConnection.HTTP_OK){
                    is = urlConnection.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);
                }
            } catch (SocketTimeoutException d) {

            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {

                }
            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String s) {
            // Success needs a non-empty body that contains "SUCCESS" and does not contain
            // "Exception"; a null from a failed request, or a body naming an exception even
            // alongside "SUCCESS", shows the failure toast.
            if(!TextUtils.isEmpty(s) && !s.contains("Exception") && s.contains("SUCCESS")) {
                Toast.makeText(getApplicationContext(), R.string.data_sent_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.unable_to_save_data, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
