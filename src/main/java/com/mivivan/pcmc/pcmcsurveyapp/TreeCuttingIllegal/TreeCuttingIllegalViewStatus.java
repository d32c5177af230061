/*
 * Shows one illegal tree-cutting request, passed in as JSON under the "cutdata" extra, downloads
 * its photos to external storage, and lets the logged-in user act on it according to role flags
 * read from the local database. onCreate fills the views and starts TreeCuttingImageDownload. For
 * the role14 user it also starts TreeCuttingDownloadSurveyorList. Both tasks chain follow-up batch
 * tasks while the server answers mode "batch" with status "inprogress". The Save and Reject
 * buttons put the request id, remark, status and chosen surveyor into the sv_ fields, and
 * TreeCuttingSaveStatusData posts them. setdatatodisplay must fill sessid and usernm before any
 * task runs, since every request URL carries them.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.GridImageGallery;
import com.mivivan.pcmc.pcmcsurveyapp.R;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose state lives in fields shared between the UI thread and its AsyncTask inner
 * classes. The tasks write modeimg, statusimg, modeval, statusval and the file arrays, and their
 * onPostExecute methods read them back on the UI thread.
 */
public class TreeCuttingIllegalViewStatus extends AppCompatActivity{
    final Context context = this;
    /**
     * sessid and usernm go into every request URL as device_id and user_id. DisplayData holds the
     * raw JSON text taken from the launching intent.
     */
    String sessid, userid,usernm, DisplayData;
    /**
     * tcr_id and attach_id identify the request and its attachment folder. The sv_ fields carry
     * values from saveData or the Reject handler to TreeCuttingSaveStatusData. modeimg/statusimg
     * and modeval/statusval hold the last mode and status reported by the image and surveyor-list
     * requests, and they decide whether another batch request follows.
     */
    String tcr_id,attach_id,sv_tcrid,sv_comments,sv_status,sv_assign,modeimg,modeval,statusimg,statusval,req_ty,att_ty,filold,filnew;
    Spinner assign_surveyor;

    TextView tvbuilding,tvstreet,tvlocality,tvlandmark,tvreqdate,tvzoneno,tvwardno,tvcomments,tvtreenamesci,tvlatit,tvlongi,tvstatus;
    EditText survetcomments;
    Button btnSave ,btnReject,btview, btdoc1,btdoc2,btdoc3;
    CommonFunctions cf = CommonFunctions.getInstance();
    DBController db;
    /**
     * Snapshot of the local attachment folder, rebuilt each time an image task rescans it. The
     * path and name arrays are filled in parallel with it, index for index.
     */
    private File[] listFile;
    private String[] FilePathStrings;
    private String[] FileNameStrings;
    TextView tvassign_survey,tvsurvey_comments;
    /**
     * Local files whose names contain Doc1, Doc2 or Doc3, picked up from the attachment folder
     * when it is scanned after a download.
     */
    File attach1,attach2,attach3;
    /**
     * Modal dialog opened by loadimages and dismissed in the finally block of each image task.
     */
    ProgressDialog treeProgressDialog;
    JSONObject DisplayObj = null;
    boolean result = false;
    /**
     * Connect timeout in milliseconds, so 30 seconds, applied to the single-file downloads of
     * attachment images.
     */
    static int timeout = 30000;
    /**
     * Spinner entries shared by the first surveyor-list task and its batch follow-ups. The batch
     * tasks append to this same list, so each later page extends the earlier ones instead of
     * replacing them.
     */
    List<String> SurveyorListStr = new ArrayList<String>();
    /**
     * Shared parse scratch for the surveyor-list tasks; the image tasks declare locals with these
     * same names instead.
     */
    JSONArray dataArr = null;
    JSONObject dataObj = null;
    /**
     * Role flags of the logged-in user, each compared with 1. onCreate's if/else tests them in the
     * order role10, role18, role14, role22, so a user with several flags set gets the layout of
     * the first match only.
     */
    int role = 0, role6 = 0, role10 = 0, role14 = 0, role18 = 0, role22 = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // CommonFunctions is initialized with the application context before anything else; any
        // exception it throws is ignored and setup continues.
        try {
            CommonFunctions.getInstance().Initialize(getApplicationContext());
        } catch (Exception e1) {
        }
        db = new DBController(getApplicationContext());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tree_cutting_illegal_view_status);
        getSupportActionBar().setTitle(R.string.illegal_tree);

        // The request record arrives as a JSON string under "cutdata". If parsing fails, the stack
        // trace is printed and DisplayObj stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            DisplayData = extras.getString("cutdata");
            try {
                DisplayObj= new JSONObject(DisplayData);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // Each flag is parsed from the string form of the logged user's field. The values act as
        // 0/1 switches here, in saveData, in the Reject handler and in the save task.
        role = Integer.parseInt(db.getLoggedUser().getRoleId().toString());
        role6 = Integer.parseInt(db.getLoggedUser().getRole6().toString());
        role10 = Integer.parseInt(db.getLoggedUser().getRole10().toString());
        role14 = Integer.parseInt(db.getLoggedUser().getRole14().toString());
        role18 = Integer.parseInt(db.getLoggedUser().getRole18().toString());
        role22 = Integer.parseInt(db.getLoggedUser().getRole22().toString());

        btnSave = (Button) findViewById(R.id.btn_submit);
        btnReject = (Button) findViewById(R.id.btn_reject);
        btview = (Button) findViewById(R.id.view_attachpic);
        tvsurvey_comments=(TextView)findViewById(R.id.TV_survey_comments);
        survetcomments=(EditText)findViewById(R.id.survcomments);
        tvassign_survey=(TextView)findViewById(R.id.TV_assign_sur);
        assign_surveyor=(Spinner)findViewById(R.id.TC_assign_survey);

        tvbuilding=(TextView)findViewById(R.id.tvadd_building);
        tvstreet=(TextView)findViewById(R.id.tvadd_street);
        tvlocality=(TextView)findViewById(R.id.tvadd_locality);
        tvlandmark=(TextView)findViewById(R.id.tvadd_landmark);
        tvreqdate=(TextView)findViewById(R.id.tvreq_date);
        tvzoneno=(TextView)findViewById(R.id.tvzone);
        tvwardno=(TextView)findViewById(R.id.tvward);
        tvcomments=(TextView)findViewById(R.id.tvcomments);

        tvtreenamesci=(TextView)findViewById(R.id.tvtree_name_scient);
        tvlatit=(TextView)findViewById(R.id.tvlatitude);
        tvlongi=(TextView)findViewById(R.id.tvlongitude);
        tvstatus=(TextView)findViewById(R.id.status);

        // The gallery button stays disabled until an image task finds a downloaded file whose name
        // contains "Image".
        btview.setEnabled(false);

        // setdatatodisplay must run before loadimages. It sets tcr_id, attach_id, sessid and
        // usernm, which the image request body, the download URLs and the local folder path are
        // built from.
        try {
            setdatatodisplay();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // loadimages shows a blocking progress dialog and starts the background download; onCreate
        // carries on while the download runs.
        loadimages();

        // role10 sees the remark field, but read-only.
        if(role10==1){
            survetcomments.setVisibility(View.VISIBLE);
            survetcomments.setEnabled(false);
        }else if(role18==1){
            survetcomments.setVisibility(View.VISIBLE);
            btnSave.setVisibility(View.VISIBLE);
            if (tvstatus.getText().toString().contains("Request Accepted")) {
                btnSave.setText(R.string.complete_tree);
            }
        }else if(role14==1){
            survetcomments.setVisibility(View.VISIBLE);
            survetcomments.setEnabled(false);
            tvassign_survey.setVisibility(View.VISIBLE);
            assign_surveyor.setVisibility(View.VISIBLE);
            btnSave.setVisibility(View.VISIBLE);
            btnSave.setText(R.string.assign);
            btnReject.setVisibility(View.VISIBLE);
            btnReject.setText(R.string.reject);
            String sAttrs = "";
            TreeCuttingDownloadSurveyorList incDownloadSurveyorList= new TreeCuttingDownloadSurveyorList();
            // An empty string is passed only because execute needs an argument; doInBackground
            // never reads it.
            incDownloadSurveyorList.execute(sAttrs);
        }else if(role22==1){
            survetcomments.setVisibility(View.VISIBLE);
            survetcomments.setEnabled(false);
            tvsurvey_comments.setVisibility(View.VISIBLE);
            btnSave.setVisibility(View.VISIBLE);
            btnSave.setText(R.string.approve);
            btnReject.setVisibility(View.VISIBLE);
            btnReject.setText(R.string.reject);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveData returns false only when its validation shows a toast. Otherwise it has
                // already started the save task, and the activity closes while the request
                // continues in the background.
                boolean flg = saveData();
                if (flg == true) {
                    finish();
                }
            }
        });

        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only role14 and role22 send a rejection; for any other role the button just
                // closes the screen. The status and remark go into sv_ fields that the save task
                // reads on its background thread.
                if (role14 == 1 || role22== 1) {
                    sv_tcrid=tcr_id;
                    sv_comments=survetcomments.getText().toString();
                    sv_status="Request Rejected";
                    String sAttrs = "";
                    new TreeCuttingSaveStatusData().execute(sAttrs);
                }
                // finish runs right after the task starts. The result toast uses the application
                // context, so it can still appear after this activity is gone.
                finish();
            }
        });

        btview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery receives the attachment id, the request id and the fixed type
                // "cutting".
                Intent myIntent = new Intent(context, GridImageGallery.class);
                myIntent.putExtra("tfeatureid", attach_id);
                myIntent.putExtra("tuid", tcr_id);
                myIntent.putExtra("stype", "cutting");
                startActivity(myIntent);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped by LocaleHelper with "en" before the activity uses it.
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }

    /**
     * Checks the input for the current role, fills the sv_ fields, starts
     * TreeCuttingSaveStatusData and returns true. It returns false with a toast when role18 left
     * the remark empty or role14 chose no surveyor. If none of role18, role14 and role22 is set,
     * no sv_ field is changed here and the task still starts with the values already held.
     */
    public boolean saveData(){
        boolean outval = true;
        if(role18==1){
            // An empty remark stops the save for role18; text made only of spaces passes this
            // check.
            if(survetcomments.getText().toString().equals("")){
                Toast.makeText(context, R.string.valid_comments, Toast.LENGTH_SHORT).show();
                return false;
            }else{
                // The label is tested rather than the JSON, since tvstatus holds "Status - " plus
                // the server status, as set in setdatatodisplay.
                if (tvstatus.getText().toString().contains("Request Accepted")) {
                    sv_tcrid=tcr_id;
                    sv_comments=survetcomments.getText().toString();
                    sv_status="Request Completed";
                } else {
                    sv_tcrid=tcr_id;
                    sv_comments=survetcomments.getText().toString();
                    sv_status="Submitted To PCMC Admin";
                }
            }
        }else if(role14==1){
            // The spinner's first entry is the "--Select--" placeholder. That entry, or no adapter
            // at all yet, counts as no choice.
            if(assign_surveyor.getSelectedItem() == null || assign_surveyor.getSelectedItem().toString().equals("--Select--")){
                Toast.makeText(context, R.string.valid_surveyor, Toast.LENGTH_SHORT).show();
                return false;
            }else{
                sv_tcrid=tcr_id;
                sv_comments=survetcomments.getText().toString();
                sv_assign=assign_surveyor.getSelectedItem().toString();
                // Keeps the user id after the last " - ", the separator the surveyor tasks put
                // between name and id. Example: in "Field Team - u17" the separator is at index
                // 10, so the substring starts at 13 and yields "u17".
                sv_assign = sv_assign.substring(sv_assign.lastIndexOf(" - ") + 3).trim();
                sv_status = "Submitted To Surveyor";
            }
        }else if(role22==1){
            sv_tcrid=tcr_id;
            sv_comments=survetcomments.getText().toString();
            sv_status = "Request Completed";
        }
        String sAttrs = "";
        // The request runs asynchronously, so outval reports only that it was started, not whether
        // the server accepted it.
        new TreeCuttingSaveStatusData().execute(sAttrs);
        return outval;
    }

    public void loadimages(){
        // The dialog uses the Holo theme through a ContextThemeWrapper. It cannot be cancelled by
        // back or by an outside touch, and it stays until an image task's finally block dismisses
        // it.
        treeProgressDialog = ProgressDialog.show(new ContextThemeWrapper(context,
                        android.R.style.Theme_Holo), null,
                getResources().getString(R.string.download_data),
                true);
        treeProgressDialog.setCancelable(false);
        treeProgressDialog.setCanceledOnTouchOutside(false);
        String sAttrs = "";
        TreeCuttingImageDownload InspectDownload = new  TreeCuttingImageDownload();
        InspectDownload.execute(sAttrs);
    }

    /**
     * Copies fields from DisplayObj into the views and loads session data from the logged user.
     * JSONObject.get throws for a missing key; that ends this method early and leaves the later
     * views and fields unset, and onCreate catches and prints the exception.
     */
    public void setdatatodisplay() throws JSONException {
        // attach_id and tcr_id are read first, so they are set even if a later display key is
        // missing.
        attach_id=DisplayObj.get("attachment_id").toString();
        tcr_id=DisplayObj.get("tcr_id").toString();
        tvbuilding.setText(DisplayObj.get("building_name").toString());
        tvstreet.setText(DisplayObj.get("street_name").toString());
        tvlocality.setText(DisplayObj.get("locality").toString());
        tvlandmark.setText(DisplayObj.get("landmark").toString());
        tvreqdate.setText(DisplayObj.get("request_date").toString());
        tvzoneno.setText(DisplayObj.get("zone_number").toString());
        tvwardno.setText(DisplayObj.get("ward_number").toString());
        tvlatit.setText(DisplayObj.get("latitude").toString());
        tvlongi.setText(DisplayObj.get("longitude").toString());
        tvtreenamesci.setText(DisplayObj.get("scientific_name").toString());
        tvcomments.setText(DisplayObj.get("itc_comments").toString());
        // The status gets a "Status - " prefix. The code that tests this label uses contains, so
        // the prefix does not break the match.
        tvstatus.setText("Status - " + DisplayObj.get("status").toString());
        survetcomments.setText(DisplayObj.get("official_remark").toString());
        // sessid and usernm become device_id and user_id in every request URL; userid is loaded
        // here as well.
        sessid = db.getLoggedUser().getSessionid();
        userid = db.getLoggedUser().getUserId().toString();
        usernm = db.getLoggedUser().getUserName().toString();
    }

    /**
     * First image request. It posts the attachment id and downloads each listed image file not
     * already on disk. Its onPostExecute then scans the folder, enables the buttons, and starts
     * TreeCuttingImageDownloadBatch when the server reports batch mode still in progress.
     */
    private class TreeCuttingImageDownload extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... sUrl) {
            String json_string = null;
            InputStream is = null;
            try {
                // The action and session values ride in the query string, while the attachment id
                // goes in the JSON body.
                String requestUrl = "http://" + CommonFunctions.SERVER_IP + "/Handlers/IllegalTreeCuttingHandler.ashx?action=getImageData&device_id=" + sessid + "&user_id=" + usernm;
                URL url = new URL(requestUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("attachment_id", attach_id);
                // attachment_type and attach_id are sent as JSON null rather than left out.
                jsonParam.put("attachment_type", JSONObject.NULL);
                jsonParam.put("attach_id", JSONObject.NULL);
                // writeBytes sends only the low byte of each character, so this body goes out as
                // one byte per char.
                DataOutputStream localDataOutputStream = new DataOutputStream(conn.getOutputStream());
                localDataOutputStream.writeBytes(jsonParam.toString());
                localDataOutputStream.flush();
                localDataOutputStream.close();

                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);
                    // A null or empty body, or one containing the word "Exception", is treated as
                    // no data. The method then returns the raw string, and onPostExecute still
                    // scans the folder.
                    if (json_string == null || TextUtils.isEmpty(json_string) || json_string.contains("Exception")) {
                    } else {
                        // mode and status are stored in fields so that onPostExecute can decide
                        // whether to start the batch follow-up. getString throws if either key is
                        // absent, and the outer catch then skips every download.
                        modeimg = new JSONObject(json_string).getString("mode");
                        statusimg = new JSONObject(json_string).getString("status");
                        JSONArray dataArr = new JSONObject(json_string).getJSONArray("data");
                        // An empty data array means there is nothing to fetch for this attachment.
                        if(dataArr.length()==0){

                        }else {
                            for (int i = 0; i < dataArr.length(); i++) {
                                JSONObject dataObj = new JSONObject(dataArr.get(i).toString());
                                // Entries of type "Document" are skipped; only image attachments
                                // are fetched here.
                                if (dataObj.get("attachment_type").toString().equals("Document")){
                                }else{
                                    String flname=dataObj.get("attachment_path").toString();
                                    // Splits the server path into extension and base name. For
                                    // "123$fuf_ITCP_Image1.jpg" the extension is ".jpg" and the
                                    // base after the first "$" is "fuf_ITCP_Image1". A name
                                    // without "$" keeps its whole base, because indexOf gives -1
                                    // and the cut starts at 0. A name without "." throws, and the
                                    // outer catch then stops the rest of the loop.
                                    String flext=flname.substring(flname.lastIndexOf("."), flname.length());
                                    String flnamen=flname.substring(0, flname.lastIndexOf("."));
                                    flnamen=flnamen.substring(flnamen.indexOf("$")+1, flnamen.length());
                                    // Only the five fixed base names are recognised; any other
                                    // image entry is ignored.
                                    if (flnamen.equals("fuf_ITCP_Image1")) {
                                        req_ty="Illegal_Tree_Cutting_Request";
                                        att_ty="Images";
                                        filold=flname;
                                        // The local copy is renamed to the slot name plus the
                                        // original extension, for example "Image1.jpg". The
                                        // "Image" test in onPostExecute relies on this name.
                                        filnew="Image1"+flext;
                                        filold = filold.trim();
                                        // Spaces are escaped as %20 for the URL, so "a b.jpg"
                                        // becomes "a%20b.jpg". Other reserved characters are left
                                        // as they are.
                                        filold = filold.replaceAll(" ", "%20");
                                        // The server file URL is /Data/ followed by request type,
                                        // attachment type, tcr id, attachment id and the escaped
                                        // stored name.
                                        String requestUrlnew = "http://" + CommonFunctions.SERVER_IP + "/Data/"+req_ty+"/"+att_ty+"/"+tcr_id+"/"+attach_id+"/"+filold;
                                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/"+tcr_id+ "/" + attach_id+ "/" + filnew;
                                        File fileNew = new File(path);
                                        // An existing local file is kept and not downloaded again,
                                        // so reopening the same request reuses earlier copies.
                                        if (fileNew.exists()) {
                                        } else {
                                            // The per-request folder is created on first use;
                                            // mkdirs also creates any missing parent folders.
                                            File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/"+tcr_id+ "/" + attach_id);
                                            if (!direct.exists()) {
                                                direct.mkdirs();
                                            }
                                            URL urlnew = new URL(requestUrlnew);
                                            URLConnection connectionnew = urlnew.openConnection();
                                            connectionnew.setConnectTimeout(timeout);
                                            connectionnew.connect();
                                            connectionnew.getContentLength();
                                            // The file is copied in 1024-byte chunks until read
                                            // returns -1, then both streams are flushed and
                                            // closed.
                                            InputStream inputnew = new BufferedInputStream(urlnew.openStream());
                                            OutputStream outputnew = new FileOutputStream(path);
                                            byte data[] = new byte[1024];
                                            int countnew;
                                            while ((countnew = inputnew.read(data)) != -1) {
                                                outputnew.write(data, 0, countnew);
                                            }
                                            outputnew.flush();
                                            outputnew.close();
                                            inputnew.close();
                                        }
                                    }else if (flnamen.equals("fuf_ITCP_Image2")) {
                                        req_ty="Illegal_Tree_Cutting_Request";
                                        att_ty="Images";
                                        filold=flname;
                                        filnew="Image2"+flext;
                                        filold = filold.trim();
                                        filold = filold.replaceAll(" ", "%20");
                                        String requestUrlnew = "http://" + CommonFunctions.SERVER_IP + "/Data/"+req_ty+"/"+att_ty+"/"+tcr_id+"/"+attach_id+"/"+filold;
                                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/"+tcr_id+ "/" + attach_id+ "/" + filnew;
                                        File fileNew = new File(path);
                                        if (fileNew.exists()) {
                                        } else {
                                            File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/"+tcr_id+ "/" + attach_id);
                                            if (!direct.exists()) {
                                                direct.mkdirs();
                                            }
                                            URL urlnew = new URL(requestUrlnew);
                                            URLConnection connectionnew = urlnew.openConnection();
                                            connectionnew.setConnectTimeout(timeout);
                                            connectionnew.connect();
                                            connectionnew.getContentLength();
                                            InputStream inputnew = new BufferedInputStream(urlnew.openStream());
                                            OutputStream outputnew = new FileOutputStream(path);
                                            byte data[] = new byte[1024];
                                            int countnew;
                                            while ((countnew = inputnew.read(data)) != -1) {
                                                outputnew.write(data, 0, countnew);
                                            }
                                            outputnew.flush();
                                            outputnew.close();
                                            inputnew.close();
                                        }
                                    }else if (flnamen.equals("fuf_ITCP_Image3")) {
                                        req_ty="Illegal_Tree_Cutting_Request";
                                        att_ty="Images";
                                        filold=flname;
                                        filnew="Image3"+flext;
                                        filold = filold.trim();
                                        filold = filold.replaceAll(" ", "%20");
                                        String requestUrlnew = "http://" + CommonFunctions.SERVER_IP + "/Data/"+req_ty+"/"+att_ty+"/"+tcr_id+"/"+attach_id+"/"+filold;
                                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/"+tcr_id+ "/" + attach_id+ "/" + filnew;
                                        File fileNew = new File(path);

                                        if (fileNew.exists()) {
                                        } else {
                                            File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/"+tcr_id+ "/" + attach_id);

                                            if (!direct.exists()) {
                                                direct.mkdirs();
                                            }

                                            URL urlnew = new URL(requestUrlnew);
                                            URLConnection connectionnew = urlnew.openConnection();
                                            connectionnew.setConnectTimeout(timeout);
                                            connectionnew.connect();
                                            connectionnew.getContentLength();
                                            InputStream inputnew = new BufferedInputStream(urlnew.openStream());
                                            OutputStream outputnew = new FileOutputStream(path);
                                            byte data[] = new byte[1024];
                                            int countnew;
                                            while ((countnew = inputnew.read(data)) != -1) {
                                                outputnew.write(data, 0, countnew);
                                            }
                                            outputnew.flush();
                                            outputnew.close();
                                            inputnew.close();
                                        }
                                    }else if (flnamen.equals("fuf_ITCP_Image4")) {
                                        req_ty="Illegal_Tree_Cutting_Request";
                                        att_ty="Images";
                                        filold=flname;
                                        filnew="Image4"+flext;
                                        filold = filold.trim();
                                        filold = filold.replaceAll(" ", "%20");
                                        String requestUrlnew = "http://" + CommonFunctions.SERVER_IP + "/Data/"+req_ty+"/"+att_ty+"/"+tcr_id+"/"+attach_id+"/"+filold;
                                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/"+tcr_id+ "/" + attach_id+ "/" + filnew;
                                        File fileNew = new File(path);

                                        if (fileNew.exists()) {
                                        } else {
                                            File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/"+tcr_id+ "/" + attach_id);

                                            if (!direct.exists()) {
                                                direct.mkdirs();
                                            }

                                            URL urlnew = new URL(requestUrlnew);
                                            URLConnection connectionnew = urlnew.openConnection();
                                            connectionnew.setConnectTimeout(timeout);
                                            connectionnew.connect();
                                            connectionnew.getContentLength();
                                            InputStream inputnew = new BufferedInputStream(urlnew.openStream());
                                            OutputStream outputnew = new FileOutputStream(path);
                                            byte data[] = new byte[1024];
                                            int countnew;
                                            while ((countnew = inputnew.read(data)) != -1) {
                                                outputnew.write(data, 0, countnew);
                                            }
                                            outputnew.flush();
                                            outputnew.close();
                                            inputnew.close();
                                        }
                                    }else if (flnamen.equals("fuf_ITCP_Image5")) {
                                        req_ty="Illegal_Tree_Cutting_Request";
                                        att_ty="Images";
                                        filold=flname;
                                        filnew="Image5"+flext;
                                        filold = filold.trim();
                                        filold = filold.replaceAll(" ", "%20");
                                        String requestUrlnew = "http://" + CommonFunctions.SERVER_IP + "/Data/"+req_ty+"/"+att_ty+"/"+tcr_id+"/"+attach_id+"/"+filold;
                                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/"+tcr_id+ "/" + attach_id+ "/" + filnew;
                                        File fileNew = new File(path);

                                        if (fileNew.exists()) {
                                        } else {
                                            File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/"+tcr_id+ "/" + attach_id);

                                            if (!direct.exists()) {
                                                direct.mkdirs();
                                            }

                                            URL urlnew = new URL(requestUrlnew);
                                            URLConnection connectionnew = urlnew.openConnection();
                                            connectionnew.setConnectTimeout(timeout);
                                            connectionnew.connect();
                                            connectionnew.getContentLength();
                                            InputStream inputnew = new BufferedInputStream(urlnew.openStream());
                                            OutputStream outputnew = new FileOutputStream(path);
                                            byte data[] = new byte[1024];
                                            int countnew;
                                            while ((countnew = inputnew.read(data)) != -1) {
                                                outputnew.write(data, 0, countnew);
                                            }
                                            outputnew.flush();
                                            outputnew.close();
                                            inputnew.close();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
            }
            catch (Exception e) {
                // Any other failure, including JSON and file errors, is printed, and the method
                // returns whatever json_string held by then.
                e.printStackTrace();
            } finally {
                // The progress dialog is dismissed whatever the outcome; the batch task later
                // calls dismiss on the same dialog again.
                treeProgressDialog.dismiss();
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception ignored) {
                }
            }
            // The raw response is returned, but onPostExecute reads the folder and the mode
            // fields, not this value.
            return json_string;
        }

        @Override
        protected void onPostExecute(String response) {
            // The folder is listed even when the request failed, so files saved on an earlier
            // visit still enable the buttons.
            File files = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/"+tcr_id+ "/" + attach_id);
            if (files.isDirectory()) {
                listFile = files.listFiles();
                FilePathStrings = new String[listFile.length];
                FileNameStrings = new String[listFile.length];

                for (int i = 0; i < listFile.length; i++) {
                    FilePathStrings[i] = listFile[i].getAbsolutePath();
                    FileNameStrings[i] = listFile[i].getName();
                    // Names are matched by substring in the order Doc1, Doc2, Doc3, Image, and
                    // each file is assigned to its first match only.
                    if (listFile[i].getName().contains("Doc1")) {
                        btdoc1.setEnabled(true);
                        attach1 = listFile[i];
                    } else if (listFile[i].getName().contains("Doc2")) {
                        btdoc2.setEnabled(true);
                        attach2 = listFile[i];
                    } else if (listFile[i].getName().contains("Doc3")) {
                        btdoc3.setEnabled(true);
                        attach3 = listFile[i];
                    } else if (listFile[i].getName().contains("Image")) {
                        btview.setEnabled(true);
                    }
                }
            }
            // A batch reply that is still in progress starts the next page; "single" or any other
            // mode ends image loading here. The constants come first, so a null mode is simply
            // false.
            if("batch".equals(modeimg)){
                if("inprogress".equals(statusimg)){
                    String sAttrs = "";
                    // A new task instance is created because an AsyncTask can be executed only
                    // once.
                    TreeCuttingImageDownloadBatch InspectDownload = new  TreeCuttingImageDownloadBatch();
                    InspectDownload.execute(sAttrs);
                }
            }
        }
    }

    /**
     * Fetches the surveyor list for role14 and fills the spinner with "--Select--" followed by one
     * "name - user_id" entry per surveyor. A batch reply still in progress starts
     * TreeCuttingDownloadSurveyorListBatch for the rest.
     */
    private class TreeCuttingDownloadSurveyorList extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... sUrl) {
            String json_string = null;
            InputStream is = null;
            try {
                // No body is written for this request; only the query string carries the action
                // and session values.
                String requestUrl = "http://" + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=getSurveyorList&device_id=" + sessid + "&user_id=" + usernm;
                URL url = new URL(requestUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");                              //SET Method
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");      //SET Accept
                conn.setDoOutput(true);                                     //SET Output as true
                conn.setDoInput(true);                                      //SET Input as true
                // getResponseCode sends the request; any status other than 200 leaves json_string
                // null.
                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);
                }
            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception ignored) {
                }
            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // No response leaves the spinner without an adapter, so saveData's null-selection
                // check blocks the assignment.
                if (response == null || TextUtils.isEmpty(response)) {
                } else {
                    // getString throws JSONException when mode or status is missing. The catch at
                    // the end prints it and leaves the spinner unfilled.
                    modeval = new JSONObject(response).getString("mode");
                    statusval = new JSONObject(response).getString("status");
                    // In single mode the whole list arrives at once; with an empty array the
                    // spinner holds only the placeholder.
                    if(modeval.equals("single")){
                        dataArr = new JSONObject(response).getJSONArray("data");
                        if(dataArr.length()==0){
                            SurveyorListStr.add("--Select--");
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, SurveyorListStr);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            assign_surveyor.setAdapter(dataAdapter);
                        }else{
                            SurveyorListStr.add("--Select--");
                            for (int i = 0; i < dataArr.length(); i++) {
                                dataObj = new JSONObject(dataArr.get(i).toString());
                                // Each entry is built as name, " - ", user id, and saveData later
                                // splits on the last " - " to recover the id.
                                SurveyorListStr.add(dataObj.get("surveyor_name").toString() + " - " + dataObj.get("user_id").toString());
                            }
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, SurveyorListStr);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            assign_surveyor.setAdapter(dataAdapter);
                        }
                    }else if(modeval.equals("batch")){
                        dataArr = new JSONObject(response).getJSONArray("data");
                        if(dataArr.length()==0){
                            SurveyorListStr.add("--Select--");
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, SurveyorListStr);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            assign_surveyor.setAdapter(dataAdapter);
                        }else{
                            SurveyorListStr.add("--Select--");
                            for (int i = 0; i < dataArr.length(); i++) {
                                dataObj = new JSONObject(dataArr.get(i).toString());
                                SurveyorListStr.add(dataObj.get("surveyor_name").toString() + " - " + dataObj.get("user_id").toString());
                            }
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, SurveyorListStr);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            assign_surveyor.setAdapter(dataAdapter);
                        }
                        // Only this first task adds "--Select--" unconditionally. The batch task
                        // adds it only to an empty list, so the placeholder appears once.
                        if(statusval.equals("inprogress")){
                           String sAttrs = "";
                           TreeCuttingDownloadSurveyorListBatch InspectDownload = new TreeCuttingDownloadSurveyorListBatch();
                           InspectDownload.execute(sAttrs);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follow-up page of the surveyor list. It appends entries to SurveyorListStr, resets the
     * spinner adapter with the grown list, and starts another copy of itself while the server
     * still answers batch and inprogress.
     */
    private class TreeCuttingDownloadSurveyorListBatch extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... sUrl) {
            String json_string = null;
            InputStream is = null;
            try {
                // Uses action=batch on the same handler. The only request values are action,
                // device_id and user_id in the query string; no body is sent.
                String requestUrl = "http://" + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=batch&device_id=" + sessid + "&user_id=" + usernm;
                URL url = new URL(requestUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");                              //SET Method
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");      //SET Accept
                conn.setDoOutput(true);                                     //SET Output as true
                conn.setDoInput(true);                                      //SET Input as true
                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);
                }
            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception ignored) {
                }
            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                if (response == null || TextUtils.isEmpty(response)) {
                } else {
                    modeval = new JSONObject(response).getString("mode");
                    statusval = new JSONObject(response).getString("status");
                    // Anything other than mode batch with status inprogress ends the chain, and
                    // "completed" does nothing more.
                    if(modeval.equals("batch")){
                        if(statusval.equals("inprogress")){
                            dataArr = new JSONObject(response).getJSONArray("data");
                            if(dataArr.length()==0){
                                // The placeholder is added only when the list is still empty, so
                                // it is not repeated across pages.
                                if (SurveyorListStr.isEmpty()) SurveyorListStr.add("--Select--");
                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, SurveyorListStr);
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                // A fresh adapter over the same list is set each time, which
                                // redraws the spinner with every name gathered so far.
                                assign_surveyor.setAdapter(dataAdapter);
                            }else{
                                if (SurveyorListStr.isEmpty()) SurveyorListStr.add("--Select--");
                                for (int i = 0; i < dataArr.length(); i++) {
                                    dataObj = new JSONObject(dataArr.get(i).toString());
                                    SurveyorListStr.add(dataObj.get("surveyor_name").toString() + " - " + dataObj.get("user_id").toString());
                                }
                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, SurveyorListStr);
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                assign_surveyor.setAdapter(dataAdapter);
                            }
                            // Fetch the next batch until the server reports completion
                            String sAttrs = "";
                            TreeCuttingDownloadSurveyorListBatch InspectDownload = new TreeCuttingDownloadSurveyorListBatch();
                            InspectDownload.execute(sAttrs);
                        }else if(statusval.equals("completed")){

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follow-up page of image attachments. It posts the same body as the first request with
     * action=batch and downloads the recognised images of this page. Its onPostExecute rescans the
     * folder and starts another copy while the reply stays batch and inprogress.
     */
    private class TreeCuttingImageDownloadBatch extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... sUrl) {
            String json_string = null;
            InputStream is = null;
            try {
                // Mode and status are cleared first. A failed or unparseable reply then leaves
                // them null, and onPostExecute stops the chain instead of seeing the previous
                // in-progress state again.
                modeimg = statusimg = null;
                String requestUrl = "http://" + CommonFunctions.SERVER_IP + "/Handlers/IllegalTreeCuttingHandler.ashx?action=batch&device_id=" + sessid + "&user_id=" + usernm;
                URL url = new URL(requestUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("attachment_id", attach_id);
                jsonParam.put("attachment_type", JSONObject.NULL);
                jsonParam.put("attach_id", JSONObject.NULL);
                DataOutputStream localDataOutputStream = new DataOutputStream(conn.getOutputStream());
                localDataOutputStream.writeBytes(jsonParam.toString());
                localDataOutputStream.flush();
                localDataOutputStream.close();

                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);
                    if (json_string == null || TextUtils.isEmpty(json_string) || json_string.contains("Exception")) {
                    } else {
                        modeimg = new JSONObject(json_string).getString("mode");
                        statusimg = new JSONObject(json_string).getString("status");
                      // Files are downloaded only for a batch page still in progress; the data of
                      // a reply with status "completed" is not read here.
                      if(modeimg.equals("batch")){
                          if(statusimg.equals("inprogress")){
                              JSONArray dataArr = new JSONObject(json_string).getJSONArray("data");
                              if(dataArr.length()==0){

                              }else {
                                  for (int i = 0; i < dataArr.length(); i++) {
                                      JSONObject dataObj = new JSONObject(dataArr.get(i).toString());
                                      // Documents are skipped, as in the first request.
                                      if (dataObj.get("attachment_type").toString().equals("Document")) {
                                      } else {
                                          String flname = dataObj.get("attachment_path").toString();
                                          String flext = flname.substring(flname.lastIndexOf("."), flname.length());
                                          String flnamen = flname.substring(0, flname.lastIndexOf("."));
                                          // Same name split as the first request: the extension
                                          // after the last ".", and the base after the first "$".
                                          flnamen = flnamen.substring(flnamen.indexOf("$") + 1, flnamen.length());
                                          // Same five slot names and local file names as the first
                                          // request, so a file already fetched there is not
                                          // fetched again.
                                          if (flnamen.equals("fuf_ITCP_Image1")) {
                                              req_ty = "Illegal_Tree_Cutting_Request";
                                              att_ty = "Images";
                                              filold = flname;
                                              filnew = "Image1" + flext;
                                              filold = filold.trim();
                                              filold = filold.replaceAll(" ", "%20");
                                              String requestUrlnew = "http://" + CommonFunctions.SERVER_IP + "/Data/" + req_ty + "/" + att_ty + "/" + tcr_id + "/" + attach_id + "/" + filold;
                                              String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/" + tcr_id + "/" + attach_id + "/" + filnew;
                                              File fileNew = new File(path);
                                              if (fileNew.exists()) {
                                              } else {
                                                  File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/" + tcr_id + "/" + attach_id);
                                                  if (!direct.exists()) {
                                                      direct.mkdirs();
                                                  }
                                                  URL urlnew = new URL(requestUrlnew);
                                                  URLConnection connectionnew = urlnew.openConnection();
                                                  connectionnew.setConnectTimeout(timeout);
                                                  connectionnew.connect();
                                                  connectionnew.getContentLength();
                                                  InputStream inputnew = new BufferedInputStream(urlnew.openStream());
                                                  OutputStream outputnew = new FileOutputStream(path);
                                                  byte data[] = new byte[1024];
                                                  int countnew;
                                                  while ((countnew = inputnew.read(data)) != -1) {
                                                      outputnew.write(data, 0, countnew);
                                                  }
                                                  outputnew.flush();
                                                  outputnew.close();
                                                  inputnew.close();
                                              }
                                          } else if (flnamen.equals("fuf_ITCP_Image2")) {
                                              req_ty = "Illegal_Tree_Cutting_Request";
                                              att_ty = "Images";
                                              filold = flname;
                                              filnew = "Image2" + flext;
                                              filold = filold.trim();
                                              filold = filold.replaceAll(" ", "%20");
                                              String requestUrlnew = "http://" + CommonFunctions.SERVER_IP + "/Data/" + req_ty + "/" + att_ty + "/" + tcr_id + "/" + attach_id + "/" + filold;
                                              String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/" + tcr_id + "/" + attach_id + "/" + filnew;
                                              File fileNew = new File(path);
                                              if (fileNew.exists()) {
                                              } else {
                                                  File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/" + tcr_id + "/" + attach_id);
                                                  if (!direct.exists()) {
                                                      direct.mkdirs();
                                                  }
                                                  URL urlnew = new URL(requestUrlnew);
                                                  URLConnection connectionnew = urlnew.openConnection();
                                                  connectionnew.setConnectTimeout(timeout);
                                                  connectionnew.connect();
                                                  connectionnew.getContentLength();
                                                  InputStream inputnew = new BufferedInputStream(urlnew.openStream());
                                                  OutputStream outputnew = new FileOutputStream(path);
                                                  byte data[] = new byte[1024];
                                                  int countnew;
                                                  while ((countnew = inputnew.read(data)) != -1) {
                                                      outputnew.write(data, 0, countnew);
                                                  }
                                                  outputnew.flush();
                                                  outputnew.close();
                                                  inputnew.close();
                                              }
                                          } else if (flnamen.equals("fuf_ITCP_Image3")) {
                                              req_ty = "Illegal_Tree_Cutting_Request";
                                              att_ty = "Images";
                                              filold = flname;
                                              filnew = "Image3" + flext;
                                              filold = filold.trim();
                                              filold = filold.replaceAll(" ", "%20");
                                              String requestUrlnew = "http://" + CommonFunctions.SERVER_IP + "/Data/" + req_ty + "/" + att_ty + "/" + tcr_id + "/" + attach_id + "/" + filold;
                                              String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/" + tcr_id + "/" + attach_id + "/" + filnew;
                                              File fileNew = new File(path);

                                              if (fileNew.exists()) {
                                              } else {
                                                  File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/" + tcr_id + "/" + attach_id);

                                                  if (!direct.exists()) {
                                                      direct.mkdirs();
                                                  }

                                                  URL urlnew = new URL(requestUrlnew);
                                                  URLConnection connectionnew = urlnew.openConnection();
                                                  connectionnew.setConnectTimeout(timeout);
                                                  connectionnew.connect();
                                                  connectionnew.getContentLength();
                                                  InputStream inputnew = new BufferedInputStream(urlnew.openStream());
                                                  OutputStream outputnew = new FileOutputStream(path);
                                                  byte data[] = new byte[1024];
                                                  int countnew;
                                                  while ((countnew = inputnew.read(data)) != -1) {
                                                      outputnew.write(data, 0, countnew);
                                                  }
                                                  outputnew.flush();
                                                  outputnew.close();
                                                  inputnew.close();
                                              }
                                          } else if (flnamen.equals("fuf_ITCP_Image4")) {
                                              req_ty = "Illegal_Tree_Cutting_Request";
                                              att_ty = "Images";
                                              filold = flname;
                                              filnew = "Image4" + flext;
                                              filold = filold.trim();
                                              filold = filold.replaceAll(" ", "%20");
                                              String requestUrlnew = "http://" + CommonFunctions.SERVER_IP + "/Data/" + req_ty + "/" + att_ty + "/" + tcr_id + "/" + attach_id + "/" + filold;
                                              String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/" + tcr_id + "/" + attach_id + "/" + filnew;
                                              File fileNew = new File(path);
                                              if (fileNew.exists()) {
                                              } else {
                                                  File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/" + tcr_id + "/" + attach_id);
                                                  if (!direct.exists()) {
                                                      direct.mkdirs();
                                                  }
                                                  URL urlnew = new URL(requestUrlnew);
                                                  URLConnection connectionnew = urlnew.openConnection();
                                                  connectionnew.setConnectTimeout(timeout);
                                                  connectionnew.connect();
                                                  connectionnew.getContentLength();
                                                  InputStream inputnew = new BufferedInputStream(urlnew.openStream());
                                                  OutputStream outputnew = new FileOutputStream(path);
                                                  byte data[] = new byte[1024];
                                                  int countnew;
                                                  while ((countnew = inputnew.read(data)) != -1) {
                                                      outputnew.write(data, 0, countnew);
                                                  }
                                                  outputnew.flush();
                                                  outputnew.close();
                                                  inputnew.close();
                                              }
                                          } else if (flnamen.equals("fuf_ITCP_Image5")) {
                                              req_ty = "Illegal_Tree_Cutting_Request";
                                              att_ty = "Images";
                                              filold = flname;
                                              filnew = "Image5" + flext;
                                              filold = filold.trim();
                                              filold = filold.replaceAll(" ", "%20");
                                              String requestUrlnew = "http://" + CommonFunctions.SERVER_IP + "/Data/" + req_ty + "/" + att_ty + "/" + tcr_id + "/" + attach_id + "/" + filold;
                                              String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/" + tcr_id + "/" + attach_id + "/" + filnew;
                                              File fileNew = new File(path);
                                              if (fileNew.exists()) {
                                              } else {
                                                  File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/" + tcr_id + "/" + attach_id);
                                                  if (!direct.exists()) {
                                                      direct.mkdirs();
                                                  }
                                                  URL urlnew = new URL(requestUrlnew);
                                                  URLConnection connectionnew = urlnew.openConnection();
                                                  connectionnew.setConnectTimeout(timeout);
                                                  connectionnew.connect();
                                                  connectionnew.getContentLength();
                                                  InputStream inputnew = new BufferedInputStream(urlnew.openStream());
                                                  OutputStream outputnew = new FileOutputStream(path);
                                                  byte data[] = new byte[1024];
                                                  int countnew;
                                                  while ((countnew = inputnew.read(data)) != -1) {
                                                      outputnew.write(data, 0, countnew);
                                                  }
                                                  outputnew.flush();
                                                  outputnew.close();
                                                  inputnew.close();
                                              }
                                          }
                                      }
                                  }
                              }
                          }else if(statusimg.equals("completed")){

                          }
                      }
                    }
                }
            } catch (SocketTimeoutException e) {
            }
            catch (Exception e) {
                // Other failures are printed; modeimg and statusimg stay null unless they were
                // parsed before the failure.
                e.printStackTrace();
            } finally {
                // Dismiss on a dialog that is no longer showing does nothing, so every page in the
                // chain can call it.
                treeProgressDialog.dismiss();
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception ignored) {
                }
            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String response) {
            File files = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/TreeCuttImg/"+tcr_id+ "/" + attach_id);
            // The folder is rescanned and the next page requested only while mode and status are
            // batch and inprogress. A completed or failed reply triggers neither.
            if("batch".equals(modeimg)){
                if("inprogress".equals(statusimg)){
                    if (files.isDirectory()) {
                        listFile = files.listFiles();
                        FilePathStrings = new String[listFile.length];
                        FileNameStrings = new String[listFile.length];
                        for (int i = 0; i < listFile.length; i++) {
                            FilePathStrings[i] = listFile[i].getAbsolutePath();
                            FileNameStrings[i] = listFile[i].getName();
                            if (listFile[i].getName().contains("Doc1")) {
                                btdoc1.setEnabled(true);
                                attach1 = listFile[i];
                            } else if (listFile[i].getName().contains("Doc2")) {
                                btdoc2.setEnabled(true);
                                attach2 = listFile[i];
                            } else if (listFile[i].getName().contains("Doc3")) {
                                btdoc3.setEnabled(true);
                                attach3 = listFile[i];
                            } else if (listFile[i].getName().contains("Image")) {
                                btview.setEnabled(true);
                            }
                        }
                    }
                    String sAttrs = "";
                    TreeCuttingImageDownloadBatch InspectDownload = new  TreeCuttingImageDownloadBatch();
                    InspectDownload.execute(sAttrs);
                }
            }
        }
    }

    /**
     * Posts the decision. role14 goes to the assign-surveyor action with tcr_id, surveyer_Assigned
     * and status; every other role goes to the update action with tcr_id, official_remark, status
     * and user_id. onPostExecute reports the outcome with a toast.
     */
    private class TreeCuttingSaveStatusData extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... sUrl) {
            String json_string = null;
            InputStream is = null;
            try {
                String requestUrl = "";
                // The endpoint and body are chosen by role14 alone, so a role14 rejection from the
                // Reject button also goes to the assign action, with sv_assign as last set.
                if (role14 == 1) {
                    requestUrl = "http://" + CommonFunctions.SERVER_IP + "/Handlers/IllegalTreeCuttingHandler.ashx?action=IllegalTC_assignSurveyor&device_id=" + sessid + "&user_id=" + usernm;
                } else {
                    requestUrl = "http://" + CommonFunctions.SERVER_IP + "/Handlers/IllegalTreeCuttingHandler.ashx?action=updateIllegalTreeCuttingWindowData&device_id=" + sessid + "&user_id=" + usernm;
                }
                URL url = new URL(requestUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");                              //SET Method
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");      //SET Accept
                conn.setDoOutput(true);                                     //SET Output as true
                conn.setDoInput(true);                                      //SET Input as true
                JSONObject jsonParam = new JSONObject();
                if (role14 == 1) {
                    jsonParam.put("tcr_id", sv_tcrid);
                    // JSONObject.put with a null value removes the key, so surveyer_Assigned is
                    // left out when sv_assign was never set.
                    jsonParam.put("surveyer_Assigned", sv_assign);
                    jsonParam.put("status", sv_status);
                } else {
                    jsonParam.put("tcr_id", sv_tcrid);
                    jsonParam.put("official_remark", sv_comments);
                    jsonParam.put("status", sv_status);
                    jsonParam.put("user_id", usernm);
                }
                DataOutputStream localDataOutputStream = new DataOutputStream(
                        conn.getOutputStream());
                // The body is encoded as UTF-8, matching the declared charset, so remarks with
                // non-ASCII text keep their characters.
                localDataOutputStream.write(jsonParam.toString().getBytes("UTF-8"));
                localDataOutputStream.flush();
                localDataOutputStream.close();
                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);
                }
            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception ignored) {
                }
            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String response) {
            // No reply, whether from a failure, a timeout or a non-200 status, shows the server
            // error toast.
            if (response == null || TextUtils.isEmpty(response)) {
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            } else {
                // A reply containing "Exception" is checked first and counts as an error even if
                // it also contains "SUCCESS". A reply with neither word shows no toast.
                if (response.contains("Exception")) {
                    Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                } else if (response.contains("SUCCESS")) {
                    Toast.makeText(getApplicationContext(), R.string.data_sent_success, Toast.LENGTH_SHORT).show();
                }
            }
        }
   }
}
