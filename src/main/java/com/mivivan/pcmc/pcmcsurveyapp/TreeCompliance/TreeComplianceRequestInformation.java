/*
 * Collects a tree-compliance record on a portrait form and posts it as JSON to a server handler.
 * onCreate reads the intent extras, binds the fields, locks the prefilled and derived fields, and
 * wires text watchers that keep the to-plant and total counts recalculated as the user types. A
 * save tap runs validate, copies every field into the activity's string fields, and starts the
 * TreeCutting task. That task reads those same fields on a background thread to build the request.
 * The server's reply decides whether the user returns to the map screen or sees an error toast.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCompliance;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class TreeComplianceRequestInformation extends AppCompatActivity {
    Button btnSave, btnBack;
    EditText etoname,etplotno,etsurvno,etloc,etzoneno, etwardno,etorderdate,etcountreq,etexstcount,ettreeplant, etplaceplant,ettranorder,etaddorder,ettotaltree,etcompdate,etremark,etlatit,etlongi,etpowner,etparea,etpaddress;
    EditText etpancard,etaaddress,etappldate,etacontact,etaadharcard;
    /**
     * Kept as a final field so the anonymous listeners and the background task can show toasts and
     * dialogs against this activity.
     */
    final Context context = this;
    DBController db;
    CommonFunctions cf = CommonFunctions.getInstance();
    /**
     * These strings are filled by the watchers and by saveData on the UI thread, then read by
     * TreeCutting.doInBackground to build the request, so saveData must copy the form into them
     * before the task starts.
     */
    String sessid,oname,plotno,survno,loc,zone,ward,orderdate,countreq,exstcount,treeplant,placeplant,tranorder,addorder,totaltree,compdate,remark,apname,apaddress,appancard,apdate,apcontact,apadhar,praddress,prowner,prarea,utreeid,photoid,trlat,trlon,userid,usernm,tdate;
    String cmhname,cmmname,cmename;
    String tftype;
    Long featureid;
    double tlat, tlong;
    String treecut,trclass,scname,trcut;
    Spinner spTreeclass, spScient;
    /**
     * Holds the order date last picked, so the picker reopens on it; it starts as the current
     * date.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * Shown by saveData just before the task starts and dismissed in the task's finally block, so
     * it closes whether the request succeeds or fails.
     */
    ProgressDialog treeProgressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CommonFunctions must be initialized with the application context before cf is used for
        // connectivity checks and logging; any exception here is swallowed so the form still
        // opens.
        try {
            CommonFunctions.getInstance().Initialize(getApplicationContext());

        } catch (Exception e) {
        }
        db=new DBController(getApplicationContext());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tree_cutting_request_compliance);
		getSupportActionBar().setTitle(R.string.tree_compliance);
        Bundle extras = getIntent().getExtras();
        // In "create" mode the caller passes the compliance date, coordinates, zone, ward and
        // feature id; any other mode passes only the feature id.
        if (extras != null) {
            tftype = extras.getString("tftype");
            if (tftype.equals("create")){
                tdate = extras.getString("tdate");
                tlat = extras.getDouble("tlat") ;
                tlong = extras.getDouble("tlon") ;
                zone=extras.getString("tzone");
                ward=extras.getString("tward");
                featureid=extras.getLong("tfeatureid");
            }else{
                featureid=extras.getLong("tfeatureid");
            }
        }
        btnSave  = (Button) findViewById(R.id.btn_save);
        btnBack  = (Button) findViewById(R.id.btn_cancel);
        etoname = (EditText)findViewById(R.id.owner_name);
        etplotno = (EditText)findViewById(R.id.plot_number);
        etsurvno = (EditText)findViewById(R.id.survey_no);
        etloc = (EditText)findViewById(R.id.location_v);
        etzoneno = (EditText)findViewById(R.id.zoneNumber);
        etwardno = (EditText)findViewById(R.id.wardNumber);
        etorderdate = (EditText)findViewById(R.id.order_date);
        etcountreq = (EditText)findViewById(R.id.count_req);
        etexstcount = (EditText)findViewById(R.id.exist_count);
        ettreeplant = (EditText)findViewById(R.id.tree_to_plant);
        etplaceplant = (EditText)findViewById(R.id.place_of_plant);
        ettranorder = (EditText)findViewById(R.id.trans_after_order);
        etaddorder = (EditText)findViewById(R.id.add_after_order);
        ettotaltree = (EditText)findViewById(R.id.total_tree);
        etcompdate = (EditText)findViewById(R.id.compliance_date);
        etremark = (EditText)findViewById(R.id.remarks);
        etlatit = (EditText)findViewById(R.id.latitude);
        etlongi = (EditText)findViewById(R.id.longitude);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result of saveData is not used here; saveData shows its own toasts for every
                // outcome.
                if (saveData()) {}
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the map screen rather than finishing this activity, the same as the back
                // key does.
                Intent intentlogin = new Intent(getApplicationContext(), CaptureDataMapTreeComplianceActivity.class);
                startActivity(intentlogin);
            }
        });
        // Create mode fills the coordinates with six decimals using Locale.ENGLISH, so the
        // separator is a dot whatever the device locale. It also locks the computed to-plant and
        // total fields so that only the watchers write them.
        if (tftype.equals("create")){
            loadZONEWARD();
            // A fresh random identifier is generated for each form opened in create mode.
            photoid= UUID.randomUUID().toString();
            // The logged-in session id is later sent as the device_id query parameter of the save
            // request.
            sessid=db.getLoggedUser().getSessionid().toString();

            etlatit.setText(String.format(Locale.ENGLISH,"%.6f", tlat));
            etlatit.setEnabled(false);
            etlongi.setText(String.format(Locale.ENGLISH,"%.6f", tlong));
            etlongi.setEnabled(false);
            etcompdate.setText(tdate);
            etcompdate.setEnabled(false);
            ettreeplant.setEnabled(false);
            ettotaltree.setEnabled(false);
        }else{
            loadZONEWARD();
        }
        // Writes the picked day into myCalendar, then reformats the order-date field from it.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }
        };
        etorderdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the last chosen date, or on today the first time.
                DatePickerDialog pickerDialog = new DatePickerDialog(TreeComplianceRequestInformation.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // The maximum is set to the current moment, so an order date in the future cannot
                // be picked.
                pickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                pickerDialog.show();
            }
        });

        // Recomputes trees still to plant as required minus existing, reading both fields directly
        // and treating an empty one as 0. For example, required 10 and existing 4 gives 6. The
        // result goes negative when existing exceeds required; validate rejects that case on save.
        etcountreq.addTextChangedListener(new TextWatcher() {

            public void  onTextChanged(CharSequence s, int start, int before, int count) {
                if (etcountreq.getText().toString().equals("")){
                    countreq = "0";
                }else{
                    countreq = etcountreq.getText().toString();
                }
                if (etexstcount.getText().toString().equals("")){
                    exstcount = "0";
                }else{
                    exstcount = etexstcount.getText().toString();
                }
                ettreeplant.setText(String.valueOf(Integer.parseInt(countreq)-Integer.parseInt(exstcount)));
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
            }
        });

        // Existing count feeds both derived fields, so this watcher recomputes to-plant and also
        // the total of existing plus transplanted plus newly added. For example, 4 + 2 + 3 gives
        // 9. Empty fields count as 0.
        etexstcount.addTextChangedListener(new TextWatcher() {

            public void  onTextChanged(CharSequence s, int start, int before, int count) {
                if (etcountreq.getText().toString().equals("")){
                    countreq = "0";
                }else{
                    countreq = etcountreq.getText().toString();
                }
                if (etexstcount.getText().toString().equals("")){
                    exstcount = "0";
                }else{
                    exstcount = etexstcount.getText().toString();
                }
                ettreeplant.setText(String.valueOf(Integer.parseInt(countreq)-Integer.parseInt(exstcount)));
                tranorder = ettranorder.getText().toString().equals("") ? "0" : ettranorder.getText().toString();
                addorder = etaddorder.getText().toString().equals("") ? "0" : etaddorder.getText().toString();
                ettotaltree.setText(String.valueOf(Integer.parseInt(exstcount)+(Integer.parseInt(tranorder)+Integer.parseInt(addorder))));
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
            }
        });

        // Recomputes only the total, as existing plus transplanted plus added, because the
        // transplanted count does not affect the to-plant figure. The treeplant value read here is
        // only stored in the field.
        ettranorder.addTextChangedListener(new TextWatcher() {

            public void  onTextChanged(CharSequence s, int start, int before, int count) {
                if (ettreeplant.getText().toString().equals("")){
                    treeplant = "0";
                }else{
                    treeplant = ettreeplant.getText().toString();
                }
                if (ettranorder.getText().toString().equals("")){
                    tranorder = "0";
                }else{
                    tranorder = ettranorder.getText().toString();
                }
                if (etaddorder.getText().toString().equals("")){
                    addorder = "0";
                }else{
                    addorder = etaddorder.getText().toString();
                }
                if (etexstcount.getText().toString().equals("")){
                    exstcount = "0";
                }else{
                    exstcount = etexstcount.getText().toString();
                }
                ettotaltree.setText(String.valueOf(Integer.parseInt(exstcount)+(Integer.parseInt(tranorder)+Integer.parseInt(addorder))));
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
            }
        });

        // Mirrors the transplanted watcher: a change to the added count updates the total only.
        // For example, existing 4, transplanted 2 and added 5 gives 11.
        etaddorder.addTextChangedListener(new TextWatcher() {

            public void  onTextChanged(CharSequence s, int start, int before, int count) {
                if (ettreeplant.getText().toString().equals("")){
                    treeplant = "0";
                }else{
                    treeplant = ettreeplant.getText().toString();
                }
                if (etaddorder.getText().toString().equals("")){
                    addorder = "0";
                }else{
                    addorder = etaddorder.getText().toString();
                }
                if (ettranorder.getText().toString().equals("")){
                    tranorder = "0";
                }else{
                    tranorder = ettranorder.getText().toString();
                }
                if (etexstcount.getText().toString().equals("")){
                    exstcount = "0";
                }else{
                    exstcount = etexstcount.getText().toString();
                }
                ettotaltree.setText(String.valueOf(Integer.parseInt(exstcount)+(Integer.parseInt(tranorder)+Integer.parseInt(addorder))));
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
            }
        });

        // Installs a VM policy built with no checks enabled, replacing any VM policy set earlier
        // in the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }
    /**
     * Wraps the base context through LocaleHelper with "en", so resources for this screen are
     * resolved in that language.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
    }
    /**
     * The back key starts the map screen instead of performing the default finish.
     */
    public void onBackPressed() {
        Intent intentlogin = new Intent(getApplicationContext(), CaptureDataMapTreeComplianceActivity.class);
        startActivity(intentlogin);
    }
    /**
     * Uses the US locale so the month and day digits and the dashes stay the same on every device,
     * giving two-digit month, two-digit day and four-digit year.
     */
    private void updateLabel() {

        String myFormat = "MM-dd-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        etorderdate.setText(sdf.format(myCalendar.getTime()));
    }
    /** Reads the form and submits it to the server*/
    public boolean saveData(){
        boolean outval = false;
        if (validate()) {
            // Every field is copied into the shared strings before the task starts, so the
            // background thread sends what the form held at the moment of the tap.
            try {
                oname = etoname.getText().toString();
                plotno = etplotno.getText().toString();
                survno = etsurvno.getText().toString();
                loc = etloc.getText().toString();
                orderdate=etorderdate.getText().toString();
                countreq =etcountreq.getText().toString();
                exstcount=etexstcount.getText().toString();
                treeplant=ettreeplant.getText().toString();
                placeplant = etplaceplant.getText().toString();
                tranorder=ettranorder.getText().toString();
                addorder=etaddorder.getText().toString();
                totaltree=ettotaltree.getText().toString();
                compdate=etcompdate.getText().toString();
                remark=etremark.getText().toString();
                zone=etzoneno.getText().toString();
                ward=etwardno.getText().toString();
                trlat = etlatit.getText().toString();
                trlon = etlongi.getText().toString();

                // When connectivity is available, a non-cancelable progress dialog blocks further
                // taps until the task dismisses it. Without connectivity, only a toast is shown
                // and nothing is sent.
                if (cf.getConnectivityStatus()) {
                    treeProgressDialog = ProgressDialog.show(new ContextThemeWrapper(context, android.R.style.Theme_Holo), null, getResources().getString(R.string.request_submit), true);
                    treeProgressDialog.setCancelable(false);
                    treeProgressDialog.setCanceledOnTouchOutside(false);
                    // The string argument is not read by doInBackground; all its input comes from
                    // the activity's fields.
                    new TreeCutting().execute("");
                    outval = true;
                } else {
                    Toast.makeText(getApplicationContext(), R.string.internet_connect, Toast.LENGTH_SHORT).show();
                    outval = false;
                }

            } catch (Exception e) {
                // A failure while reading the form or starting the task is logged and reported as
                // unable to save, and the method returns false.
                cf.appLog("",e);
                e.printStackTrace();
                Toast.makeText(context, R.string.unable_to_save_data, Toast.LENGTH_SHORT).show();
                outval = false;
            }
        }
        return outval;
    }
    /**
     * Runs two independent if-else chains, each stopping at its first failure. The first chain
     * checks owner, plot, survey number, location, order date and place of plantation. The second
     * checks the four count fields, then rejects an existing count above the required one; for
     * example, existing 12 and required 10 fails. Because the chains are separate, one tap can
     * show two toasts.
     */
    public boolean validate() {
        boolean isValid=true;

        if(etoname.getText().toString().trim().equals("")) {
            Toast.makeText(context,R.string.valid_owner_name, Toast.LENGTH_SHORT).show();
            isValid=false;
        }
        else if(etplotno.getText().toString().trim().equals("")) {
            Toast.makeText(context,R.string.valid_plot_number, Toast.LENGTH_SHORT).show();
            isValid=false;
        }
        else if(etsurvno.getText().toString().trim().equals("")) {
            Toast.makeText(context,R.string.valid_survyno, Toast.LENGTH_SHORT).show();
            isValid=false;
        }
        else if(etloc.getText().toString().trim().equals("")) {
            Toast.makeText(context,R.string.valid_location, Toast.LENGTH_SHORT).show();
            isValid=false;
        }
        else if(etorderdate.getText().toString().trim().equals("")) {
            Toast.makeText(context,R.string.valid_order_date, Toast.LENGTH_SHORT).show();
            isValid=false;
        }
        else if(etplaceplant.getText().toString().trim().equals("")) {
            Toast.makeText(context,R.string.valid_place_plant, Toast.LENGTH_SHORT).show();
            isValid=false;
        }
        if(etcountreq.getText().toString().trim().equals("")) {
            Toast.makeText(context,R.string.valid_tree_required, Toast.LENGTH_SHORT).show();
            isValid=false;
        }
        else if(etexstcount.getText().toString().trim().equals("")) {
            Toast.makeText(context,R.string.valid_tree_exisit, Toast.LENGTH_SHORT).show();
            isValid=false;
        }
        else if(ettranorder.getText().toString().trim().equals("")) {
            Toast.makeText(context,R.string.valid_trans_plant, Toast.LENGTH_SHORT).show();
            isValid=false;
        }
        else if(etaddorder.getText().toString().trim().equals("")) {
            Toast.makeText(context,R.string.valid_new_plant, Toast.LENGTH_SHORT).show();
            isValid=false;
        }
        else if (Integer.parseInt(etexstcount.getText().toString().trim()) > Integer.parseInt(etcountreq.getText().toString().trim())){
            Toast.makeText(context,R.string.valid_tree_exisit, Toast.LENGTH_SHORT).show();
            isValid=false;
        }
        return isValid;
    }
    /**
     * The first entry of the fetched user list becomes usernm, which is sent as user_id, and the
     * second becomes userid. Zone and ward are then shown from the values taken from the extras
     * and locked against editing.
     */
    public void loadZONEWARD() {
        //Login Name loading....
        List<String> username = db.fetchUserName();
        usernm = username.get(0).toString();
        userid = username.get(1).toString();
        etzoneno.setText(zone);
        etzoneno.setEnabled(false);
        etwardno.setText(ward);
        etwardno.setEnabled(false);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the superclass; this screen does not start any activity for a result.
        super.onActivityResult(requestCode, resultCode, data);
    }
    //COMPLIANCE REQUEST DATA SAVING API CALL
    private class TreeCutting extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... str) {

            String json_string = null;
            // The session id and user name travel as query parameters, while the form data travels
            // in the body.
            String requestUrl="http://"+cf.SERVER_IP+"/Handlers/IllegalTreeCuttingHandler.ashx?action=saveComplianceFormData&device_id="+sessid+"&user_id="+usernm;
            try{
                // The record is a single JSON object inside an array, and the array is serialized
                // to a string stored under "data". The body is therefore an object whose data
                // value is itself JSON text. The existing count is sent under two keys, and the
                // status is always the same fixed text.
                JSONArray ValuesArr=new JSONArray();
                JSONObject jsonParamlog = new JSONObject();
                jsonParamlog.put("owner_name",oname);
                jsonParamlog.put("plot_number",plotno);
                jsonParamlog.put("survey_number",survno);
                jsonParamlog.put("location",loc);
                jsonParamlog.put("zone_number",zone);
                jsonParamlog.put("ward_number",ward);
                jsonParamlog.put("place_of_plantation",placeplant);
                jsonParamlog.put("date_of_order",orderdate);
                jsonParamlog.put("tree_count_required",countreq);
                jsonParamlog.put("existing_tree_count",exstcount);
                jsonParamlog.put("tree_required_to_be_planted",treeplant);
                jsonParamlog.put("tree_transplanted_after_order",tranorder);
                jsonParamlog.put("tree_new_added_after_order",addorder);
                jsonParamlog.put("tree_count_before_order",exstcount);
                jsonParamlog.put("total_tree_count",totaltree);
                jsonParamlog.put("date_of_compliance",compdate);
                jsonParamlog.put("remarks",remark);
                jsonParamlog.put("latitude",trlat);
                jsonParamlog.put("longitude",trlon);
                jsonParamlog.put("status", "Submitted To Garden Admin");
                jsonParamlog.put("user_id",usernm);
                ValuesArr.put(jsonParamlog);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("data", ValuesArr.toString());

                URL url = new URL(requestUrl);
                HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                // Sends the body as UTF-8 bytes with JSON content headers; setDoOutput is required
                // before the output stream can be opened.
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept","application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.flush();
                os.close();
                // The body is read only on HTTP 200; any other status leaves json_string null,
                // which is then logged and later shown as a server error.
                int response= conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK)
                {
                    InputStream istream = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(istream);
                }
                // An empty reply, or a reply containing "Exception" or "error", is recorded
                // through addErrorMessage under the ComplianceRequest tag.
                if (TextUtils.isEmpty(json_string) || json_string.contains("Exception") || json_string.contains("error")) {
                    cf.addErrorMessage("ComplianceRequest", json_string);
                }
            } catch (SocketTimeoutException e) {
                // A timeout and any other failure are logged with whatever reply was read, often
                // null, and null is returned to onPostExecute.
                cf.addErrorMessage("ComplianceRequest", json_string);
            }
            catch (Exception e) {
                cf.addErrorMessage("ComplianceRequest", json_string);
                e.printStackTrace();
            } finally {
                treeProgressDialog.dismiss();
            }
            return json_string;
        }
        /**
         * Decides by substring: a reply containing "SUCCESS" confirms the request and returns to
         * the map screen. A reply naming a missing survey number shows the invalid-survey toast.
         * Anything else, including null or empty, shows the server-error toast and keeps the form
         * open for another attempt.
         */
        protected void onPostExecute(String response) {
            try {
                if (!TextUtils.isEmpty(response)) {
                    if (response.contains("SUCCESS")) {
                        Toast.makeText(getApplicationContext(), R.string.request_send, Toast.LENGTH_SHORT).show();
                        Intent intentn = new Intent(getApplicationContext(), CaptureDataMapTreeComplianceActivity.class);
                        startActivity(intentn);
                    } else if (response.contains("Survey Number Does Not Exist")) {
                        Toast.makeText(getApplicationContext(), R.string.invalid_survey_no, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
