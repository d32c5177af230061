/*
 * Shows one surveyed tree's stored attributes on a read-only screen and, in Audit mode, downloads
 * that tree's photos from the server into external storage before enabling a button that opens
 * them in a gallery. onCreate reads the intent extras. DisplayData fills every view from the first
 * stored Attribute and sets tree_id and attach_id. loadimages shows a blocking progress dialog and
 * starts TreeCensusImageDownload, which posts tree_id, saves each listed photo under
 * PCMC/Image/<tree_id>, and then decides whether to start TreeCensusImageDownloadBatch. That batch
 * task re-runs itself for as long as the server's mode and status fields say a batch is still in
 * progress.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Attribute;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewDataTree extends AppCompatActivity {
    /**
     * The edit button is shown only outside Audit mode. The view button is shown only in Audit
     * mode, and it stays disabled and grey until a download pass finds files in the tree's folder.
     */
    Button btedit,btview;
    TextView spScient;
    TextView spCommEng;
    TextView spCommMar;
    TextView spremarks;
    TextView spcondition;
    TextView spownership;
    TextView rbaddress;
    TextView ettreeid;
    TextView etzoneno;
    TextView etwardno;
    TextView etofficer;
    TextView etbuilding;
    TextView etstreet;
    TextView etlocality;
    TextView etlandmark;
    TextView etgirth;
    TextView etheight;
    TextView etdiameter;
    TextView etlatit;
    TextView etlongi;
    TextView etcomments;
    TextView etsurveydate,etsurveyno,etplotarea,etscopeplant;
    /**
     * The activity itself, captured for toasts, dialogs and intents built inside the click
     * listeners and the async tasks.
     */
    final Context context = this;
    DBController db;
    ProgressDialog treeProgressDialog;
    /**
     * tree_id starts as the "treeid" extra, and DisplayData overwrites it with the stored record's
     * id; it names the photo folder and is sent in every request body. attach_id is the record's
     * photo id, passed to the gallery. modeimg and statusimg hold the server's last mode and
     * status; the background tasks write them and onPostExecute reads them to decide whether to
     * poll again.
     */
    String tree_id,attach_id, modeimg, statusimg;
    /**
     * Absolute paths and names of the files in the tree's photo folder, rebuilt from listFile
     * after each download pass.
     */
    private String[] FilePathStrings,FileNameStrings;
    /**
     * The rows fetched for the feature id; only element 0 is ever read.
     */
    List<Attribute> attbfetch;
    /**
     * Read with getLong, which yields 0 when the "tfeatureid" extra is absent.
     */
    Long featureid;
    /**
     * "Audit" switches the screen to photo-download mode; any other value leaves it in edit mode.
     */
    String view_type;
    CommonFunctions cf = CommonFunctions.getInstance();
    private File[] listFile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception from initialization is swallowed, so the screen still opens even if the
        // shared helpers fail to initialize.
        try {
            CommonFunctions.getInstance().Initialize(getApplicationContext());
        }catch (Exception ex){

        }

        // Used by DisplayData to read the record and by both tasks to read the logged-in user's
        // session id and name.
        db = new DBController(getApplicationContext());

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tree_viewinfo);
        getSupportActionBar().setTitle(R.string.app_name);

        btedit = (Button) findViewById(R.id.edit);
        btview = (Button) findViewById(R.id.view);
        spScient = (TextView) findViewById(R.id.TL_scient_name);
        spCommEng = (TextView) findViewById(R.id.TL_common_name_eng);
        spCommMar = (TextView) findViewById(R.id.TL_common_name_mar);
        spremarks = (TextView) findViewById(R.id.remarks);
        spcondition = (TextView) findViewById(R.id.treeCondition);
        spownership = (TextView) findViewById(R.id.ownership);
        rbaddress= (TextView) findViewById(R.id.address);
        ettreeid = (TextView) findViewById(R.id.uniqueTreeID);
        etzoneno = (TextView) findViewById(R.id.zoneNumber);
        etwardno = (TextView) findViewById(R.id.wardNumber);
        etofficer = (TextView) findViewById(R.id.OfficerName);
        etbuilding = (TextView) findViewById(R.id.buildingName);
        etstreet = (TextView) findViewById(R.id.streetName);
        etlocality = (TextView) findViewById(R.id.locality);
        etlandmark = (TextView) findViewById(R.id.landmarkName);
        etgirth = (TextView) findViewById(R.id.girth);
        etheight = (TextView) findViewById(R.id.height);
        etdiameter = (TextView) findViewById(R.id.diameter);
        etlatit = (TextView) findViewById(R.id.latitude);
        etlongi = (TextView) findViewById(R.id.longitude);
        etcomments = (TextView) findViewById(R.id.comments);
        etsurveydate = (TextView) findViewById(R.id.surveydate);
        etsurveyno = (TextView) findViewById(R.id.surveyno);
        etplotarea = (TextView) findViewById(R.id.plotarea);
        etscopeplant = (TextView) findViewById(R.id.scopeofplant);

        // With no extras at all, no fields are filled and both buttons keep their layout defaults.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            featureid = extras.getLong("tfeatureid");
            tree_id = extras.getString("treeid");
            view_type = extras.getString("viewType");
            // Audit mode hides editing and starts the photo download; the view button turns green
            // only after a pass finds files.
            if (view_type.equals("Audit")){
                btedit.setVisibility(View.GONE);
                btview.setEnabled(false);
                btview.setBackgroundColor(Color.GRAY);
                loadimages();
            }else {
                btview.setVisibility(View.GONE);
            }
            // Besides filling the views, this sets attach_id, which the view button's click
            // handler sends to the gallery.
            DisplayData(featureid);
        }

        // A builder with no detections enabled produces an empty policy, and installing it
        // replaces any VM policy that was set earlier in the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        btedit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            // An empty tree id does nothing. A false result from the database call also shows no
            // message; only success shows a toast.
            if (!tree_id.isEmpty()) {
                DBController dbController = new DBController(context);
                boolean result_user = dbController.editCensusFeatureForAudit(tree_id);
                if (result_user) {
                    Toast.makeText(context, R.string.data_added, Toast.LENGTH_SHORT).show();
                }
            }

            }
        });

        btview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The gallery receives the photo id as "tfeatureid", the tree id as "tuid", and
                // the fixed source type "census".
                Intent myIntent = new Intent(context, GridImageGallery.class);
                myIntent.putExtra("tfeatureid",attach_id);
                myIntent.putExtra("tuid",tree_id);
                myIntent.putExtra("stype","census");
                startActivity(myIntent);

            }
        });


    }
    /**
     * Every resource lookup in this activity goes through the context that LocaleHelper.onAttach
     * returns for "en", because it is installed before the base context is attached.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // update your locale preference.
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));

    }

    /**
     * Runs only when CommonFunctions reports connectivity; otherwise it shows a toast and
     * downloads nothing. The dialog cannot be cancelled and is dismissed in the task's finally
     * block. The empty string passed to execute is never read.
     */
    public void  loadimages(){
        if(cf.getConnectivityStatus()) {
            treeProgressDialog = ProgressDialog.show(new ContextThemeWrapper(context, android.R.style.Theme_Holo), null, getResources().getString(R.string.download_data), true);
            treeProgressDialog.setCancelable(false);
            treeProgressDialog.setCanceledOnTouchOutside(false);
            String str = "";
            new TreeCensusImageDownload().execute(str);
        }else{
            Toast.makeText(context,R.string.internet_connect, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Resolves both paths canonically, collapsing ".." and symbolic links, then checks the prefix
     * with a separator appended so that a sibling folder such as 12abc does not count as inside
     * 12. For example, with dir .../Image/12, the name "../13/a.jpg" resolves to
     * .../Image/13/a.jpg, which fails the check.
     */
    private static boolean isWithinDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Throws IndexOutOfBoundsException if the database returns no rows for the id, because element
     * 0 is read without a size check.
     */
    public void DisplayData(Long Featid){
        attbfetch = db.fetchSurveyAttributeData(Featid);
        tree_id = attbfetch.get(0).getTreeid();
        etzoneno.setText(attbfetch.get(0).getZoneno());
        etwardno.setText(attbfetch.get(0).getWardno());
        etofficer.setText(attbfetch.get(0).getOfficername());
        ettreeid.setText(attbfetch.get(0).getTreeid());
        etbuilding.setText(attbfetch.get(0).getBuilding());
        etstreet.setText(attbfetch.get(0).getStreet());
        etlocality.setText(attbfetch.get(0).getLocality());
        etlandmark.setText(attbfetch.get(0).getLandmark());
        etgirth.setText(attbfetch.get(0).getGirth());
        etheight.setText(attbfetch.get(0).getHeight());
        etdiameter.setText(attbfetch.get(0).getDiameter());
        etcomments.setText(attbfetch.get(0).getComments());
        etscopeplant.setText(attbfetch.get(0).getScopePlant());
        etplotarea.setText(attbfetch.get(0).getPlotArea());
        etsurveyno.setText(attbfetch.get(0).getSurveyNo());
        // Coordinates are stored as strings and shown with six decimals in the English locale, so
        // the separator is always a dot: "18.62" becomes "18.620000". parseDouble throws on null
        // or non-numeric text.
        etlatit.setText(String.format(Locale.ENGLISH, "%.6f",Double.parseDouble(attbfetch.get(0).getLatitude())));
        etlongi.setText(String.format(Locale.ENGLISH, "%.6f",Double.parseDouble(attbfetch.get(0).getLongitude())));
        etsurveydate.setText(attbfetch.get(0).getSurveyDate());
        spremarks.setText(attbfetch.get(0).getRemark());
        spcondition.setText(attbfetch.get(0).getTCondition());
        spownership.setText(attbfetch.get(0).getOwnership());
        spScient.setText(attbfetch.get(0).getScientName());
        spCommEng.setText(attbfetch.get(0).getCommonEng());
        spCommMar.setText(attbfetch.get(0).getCommonMar());
        rbaddress.setText(attbfetch.get(0).getAddress());
        attach_id = attbfetch.get(0).getPhotoID();

    }

    /**
     * The first download pass. Its onPostExecute hands over to the batch task when the server says
     * more photos are still coming.
     */
    private class TreeCensusImageDownload extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... str) {
            String json_string = null;
            InputStream is = null;
            InputStream input = null;
            OutputStream output = null;
            String partial = null;
            try {
                // The session id goes in the query string as device_id, together with the user
                // name; the tree id goes in the JSON body.
                String requestUrl = "http://" + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=getCensusImageData&device_id=" + db.getLoggedUser().getSessionid() + "&user_id=" + db.getLoggedUser().getUserName();
                URL url = new URL(requestUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("tree_id", tree_id);

                // The body must be written and closed before getResponseCode, which completes the
                // request and reads the status.
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());
                os.flush();
                os.close();

                int response = conn.getResponseCode();
                // Every real HTTP status passes this test. For 4xx and 5xx codes,
                // HttpURLConnection.getInputStream throws an IOException, which ends up in the
                // generic catch.
                if (response > 1) {
                    is = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);

                    // Empty bodies and any body containing the text "Exception" are ignored.
                    // getString and getJSONArray throw JSONException if "mode", "status" or "data"
                    // is missing.
                    if (!TextUtils.isEmpty(json_string) && !json_string.contains("Exception")) {
                        modeimg = new JSONObject(json_string).getString("mode");
                        statusimg = new JSONObject(json_string).getString("status");
                        JSONArray dataArr = new JSONObject(json_string).getJSONArray("data");
                        if(!(dataArr.length() == 0)) {
                            // Each entry gives photo_url, a path relative to the server root, and
                            // photograph_name, the local file name.
                            for (int i = 0; i < dataArr.length(); i++) {
                                JSONObject dataObj = new JSONObject(dataArr.get(i).toString());
                                String flurl = dataObj.get("photo_url").toString();
                                String flname = dataObj.get("photograph_name").toString();
                                String requestUrlnew = "http://" + CommonFunctions.SERVER_IP +"/"+ flurl;
                                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "PCMC" + "/Image/" + tree_id + "/" + flname;
                                // Skips any entry whose name would resolve outside this tree's
                                // folder, so a name containing ".." or a separator cannot write
                                // elsewhere.
                                if (!isWithinDirectory(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/Image/" + tree_id), new File(path))) {
                                    continue;
                                }
                                // Files that already exist are not fetched again, so repeated
                                // audits download only new photos. This relies on partial
                                // downloads being deleted in the finally block.
                                if (!(new File(path).exists())) {
                                    File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/Image/" + tree_id);

                                    if (!direct.exists()) {
                                        direct.mkdirs();
                                    }

                                    URL urlnew = new URL(requestUrlnew);
                                    URLConnection connection = urlnew.openConnection();
                                    connection.setConnectTimeout(30000);
                                    connection.connect();
                                    connection.getContentLength();
                                    input = new BufferedInputStream(urlnew.openStream());
                                    // The path is recorded before the file is opened and cleared
                                    // only after both streams close, so any exception in between
                                    // leaves it set for deletion.
                                    partial = path;
                                    output = new FileOutputStream(path);

                                    // Copies in 1024-byte chunks until read returns -1 at end of
                                    // stream.
                                    byte data[] = new byte[1024];
                                    int count;
                                    while ((count = input.read(data)) != -1) {
                                        output.write(data, 0, count);
                                    }

                                    output.flush();
                                    output.close();
                                    input.close();
                                    partial = null;
                                }
                            }
                        }
                    }
                }
            }catch (java.net.SocketTimeoutException e) {
            }catch (Exception e) {
                e.printStackTrace();
            }finally {
                // Runs on every outcome, so the blocking dialog never stays up after a failure.
                treeProgressDialog.dismiss();
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception ignored) {
                }
                // A download that broke off leaves no truncated file, so a later view fetches it again
                if (partial != null) {
                    new File(partial).delete();
                }
            }
            return json_string;
        }
        @Override
        protected void onPostExecute(String s) {
             // Runs on the UI thread. It lists the folder, which includes photos from earlier
             // views; the loop body, and so the enabling and green colour, runs only if at least
             // one file exists.
             File filedata = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/Image/" + tree_id);

            if (filedata.isDirectory()) {
                listFile = filedata.listFiles();
                FilePathStrings = new String[listFile.length];
                FileNameStrings = new String[listFile.length];

                for (int i = 0; i < listFile.length; i++) {
                    FilePathStrings[i] = listFile[i].getAbsolutePath();
                    FileNameStrings[i] = listFile[i].getName();
                    btview.setEnabled(true);
                    btview.setBackgroundColor(Color.rgb(38, 127, 0));
                }
            }
            // modeimg stays null when the request or parsing failed before it was set, so no batch
            // polling starts then.
            if(modeimg != null) {
                if (modeimg.equals("batch")  && statusimg.equals("inprogress")) {
                    String strimg= "";
                    new TreeCensusImageDownloadBatch().execute(strimg);
                }
            }
        }

    }

    /**
     * Follow-up pass that asks with action=batch for the next group of photos. Each instance
     * decides in onPostExecute whether to start another.
     */
    private class TreeCensusImageDownloadBatch extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... str) {
            String json_string = null;
            InputStream is = null;
            InputStream input = null;
            OutputStream output = null;
            String partial = null;
            // Cleared first, so a failed request leaves both null and onPostExecute stops polling
            // instead of looping on the previous round's status.
            modeimg = null;
            statusimg = null;
            try {
                String requestUrl = "http://" + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=batch&device_id=" + db.getLoggedUser().getSessionid() + "&user_id=" + db.getLoggedUser().getUserName();
                URL url = new URL(requestUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("tree_id", tree_id);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                int response = conn.getResponseCode();
                if (response > 1) {
                    is = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);

                    if (!TextUtils.isEmpty(json_string) && !json_string.contains("Exception")) {

                        modeimg = new JSONObject(json_string).getString("mode");
                        statusimg = new JSONObject(json_string).getString("status");

                        // Photos are downloaded only when mode is batch and status is inprogress.
                        // A "completed" status downloads nothing, and the status it leaves behind
                        // ends the loop in onPostExecute.
                        if (modeimg.equals("batch")) {
                            if (statusimg.equals("inprogress")) {

                                JSONArray dataArr = new JSONObject(json_string).getJSONArray("data");
                                if (!(dataArr.length() == 0)) {
                                    for (int i = 0; i < dataArr.length(); i++) {
                                        JSONObject dataObj = new JSONObject(dataArr.get(i).toString());
                                        String flurl = dataObj.get("photo_url").toString();
                                        String flname = dataObj.get("photograph_name").toString();

                                        String requestUrlnew = "http://" + CommonFunctions.SERVER_IP + "/" + flurl;
                                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "PCMC" + "/Image/" + tree_id + "/" + flname;

                                        // The same containment check as the first pass: names
                                        // resolving outside the tree folder are skipped.
                                        if (!isWithinDirectory(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/Image/" + tree_id), new File(path))) {
                                            continue;
                                        }

                                        // Existing files are skipped, so photos saved by the first
                                        // pass or by earlier rounds are not fetched again.
                                        if (!(new File(path).exists())) {
                                            File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/Image/" + tree_id);

                                            if (!direct.exists()) {
                                                direct.mkdirs();
                                            }

                                            URL urlnew = new URL(requestUrlnew);
                                            URLConnection connection = urlnew.openConnection();
                                            connection.setConnectTimeout(30000);
                                            connection.connect();
                                            connection.getContentLength();
                                            input = new BufferedInputStream(urlnew.openStream());
                                            // As in the first pass, the path stays set until both
                                            // streams close, so an interrupted file is deleted in
                                            // finally.
                                            partial = path;
                                            output = new FileOutputStream(path);

                                            byte data[] = new byte[1024];
                                            int count;
                                            while ((count = input.read(data)) != -1) {
                                                output.write(data, 0, count);
                                            }

                                            output.flush();
                                            output.close();
                                            input.close();
                                            partial = null;
                                        }

                                    }
                                }
                            }else  if (statusimg.equals("completed")) {

                            }
                        }
                    }
                }
            }catch (java.net.SocketTimeoutException e) {
            }catch (Exception e) {
                e.printStackTrace();
            }finally {
                treeProgressDialog.dismiss();
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception ignored) {
                }
                // A download that broke off leaves no truncated file, so a later view fetches it again
                if (partial != null) {
                    new File(partial).delete();
                }
            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String s) {

            // A new round starts immediately with no delay. Polling ends once mode is not batch,
            // status is not inprogress, or the request failed and left them null. The listing here
            // enables the view button without recolouring it.
            File filedata = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/Image/" + tree_id);

            // Keep polling while the server reports the batch as still in progress
            if ("batch".equals(modeimg) && "inprogress".equals(statusimg)) {
                if (filedata.isDirectory()) {
                    listFile = filedata.listFiles();
                    FilePathStrings = new String[listFile.length];
                    FileNameStrings = new String[listFile.length];

                    for (int i = 0; i < listFile.length; i++) {
                        FilePathStrings[i] = listFile[i].getAbsolutePath();
                        FileNameStrings[i] = listFile[i].getName();
                        btview.setEnabled(true);
                    }
                }
                String strimg= "";
                new TreeCensusImageDownloadBatch().execute(strimg);
            }

        }

    }


}
