/*
 * Shows one plantation survey record from the local DBController and, in audit mode, downloads its
 * photos into PCMC/ImgPlant/<tree id> on external storage so GridImageGallery can show them.
 * onCreate reads the feature id, tree id and view type from the Intent. "Audit" hides the edit
 * button and starts PlantImageDownload, and any other type hides the view button. That task's
 * onPostExecute enables the view button once the folder holds a file. A reply of mode "batch" with
 * status "inprogress" starts PlantImageDownloadBatch, which restarts itself until that pair
 * changes; the modeimg and statusimg fields carry each reply from doInBackground to onPostExecute.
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
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewDataPlant extends AppCompatActivity
{
    final Context context = this;
    CommonFunctions cf = CommonFunctions.getInstance();
    Button btedit,btview;
    DBController db;
    /**
     * Photo id of the displayed record, set by DisplayData and sent to the gallery under the
     * "tfeatureid" key.
     */
    String attach_id;
    /**
     * Starts as the "treeid" extra, is replaced by the record's own tree id in DisplayData, and
     * names both the POST body and the local image folder.
     */
    String tree_id;
    String view_type;
    Long featureid;
    List<Attribute> attbfetch;
    TextView spScient, spCommEng, spCommMar, etcomments, spownership, etzoneno, etwardno, ettreeid,
            etlatit, etlongi, etsurveydate,etsurveyno,etplotarea,etscopeplant;
    /**
     * Written by whichever download task ran last and read in onPostExecute to decide whether
     * another batch request follows.
     */
    String modeimg, statusimg;
    /**
     * Filled from the image folder after each download pass.
     */
    private File[] listFile;
    private String[] FilePathStrings; // Stores File Paths to images
    private String[] FileNameStrings; // Stores File Names

    /**
     * Shown once by loadimages and dismissed in the finally block of every download task.
     */
    ProgressDialog treeProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure to initialise the shared helper is swallowed, so the screen still opens.
        try {
            CommonFunctions.getInstance().Initialize(getApplicationContext());
        } catch (Exception e) {

        }

        db = new DBController(getApplicationContext());
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_plant_viewinfo);
      this.getSupportActionBar().setTitle(R.string.app_name);
        btedit = (Button) findViewById(R.id.edit);
        btview = (Button) findViewById(R.id.view);
        spScient = (TextView) findViewById(R.id.TL_scient_name);
        spCommEng = (TextView) findViewById(R.id.TL_common_name_eng);
        spCommMar = (TextView) findViewById(R.id.TL_common_name_mar);
        spownership = (TextView) findViewById(R.id.ownership);
        ettreeid = (TextView) findViewById(R.id.uniqueTreeID);
        etzoneno = (TextView) findViewById(R.id.zoneNumber);
        etwardno = (TextView) findViewById(R.id.wardNumber);
        etlatit = (TextView) findViewById(R.id.latitude);
        etlongi = (TextView) findViewById(R.id.longitude);
        etcomments = (TextView) findViewById(R.id.comments);
        etsurveydate = (TextView) findViewById(R.id.surveydate);
        etsurveyno = (TextView) findViewById(R.id.surveyno);
        etplotarea=(TextView) findViewById(R.id.plotarea);
        etscopeplant= (TextView) findViewById(R.id.scopeofplant);


        // Without extras nothing is loaded: no record is displayed and no download starts.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {

            featureid = extras.getLong("tfeatureid");
            tree_id = extras.getString("treeid");
            view_type = extras.getString("viewType");
            // Only the exact string "Audit" selects the image-download path; every other value is
            // treated as the editable view.
            if (view_type.equals("Audit"))
            {
                btedit.setVisibility(View.GONE);
                // The view button stays grey and disabled until a download pass finds at least one
                // file in the image folder.
                btview.setEnabled(false);
                btview.setBackgroundColor(Color.GRAY);
                // The download is started before DisplayData, so the task reads the tree id taken
                // straight from the extras.
                loadimages();
            }
            else{
                btview.setVisibility(View.GONE);
            }


            // Fills every TextView from the first matching database row and stores the photo id
            // used by the view button.
            DisplayData(featureid, tree_id);
        }
        // Replaces the process-wide VM policy with one built with no detections or penalties set.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        btedit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tree id here is the one DisplayData copied from the record. Only a true
                // result shows a toast; false gives no feedback.
                if (!tree_id.isEmpty()) {
                    DBController db = new DBController(context);
                    boolean result_user = db.editPlantationFeatureForAudit(tree_id);
                    if (result_user) {
                        Toast.makeText(context, R.string.data_added, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        btview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the image gallery with the record's photo id, its tree id and the fixed
                // type "plant".
                Intent myIntent = new Intent(context,
                        GridImageGallery.class);


                // Put parameters in Intent object
                myIntent.putExtra("tfeatureid", attach_id);
                myIntent.putExtra("tuid", tree_id);
                myIntent.putExtra("stype", "plant");

                // Start another Activity with given ID
                startActivity(myIntent);

            }
        });

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is routed through LocaleHelper with "en", so resources resolve for that
        // language whatever the device setting is.
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The trailing
     * separator stops a sibling folder whose name begins with the same text from matching. For
     * example, base ".../ImgPlant/T1/" rejects ".../ImgPlant/T1/../T2/a.jpg", which resolves to
     * ".../ImgPlant/T2/a.jpg", and also rejects ".../ImgPlant/T10/a.jpg".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    public void loadimages(){
        // With no connection only a toast appears, so the view button stays disabled.
        if (cf.getConnectivityStatus()) {
            // The dialog cannot be dismissed by the user; only the task's finally block closes it.
            treeProgressDialog = ProgressDialog.show(new ContextThemeWrapper(context,
                            android.R.style.Theme_Holo), null
                    , getResources().getString(R.string.download_data), true);
            treeProgressDialog.setCancelable(false);
            treeProgressDialog.setCanceledOnTouchOutside(false);


            // The empty-string argument is ignored by doInBackground.
            new PlantImageDownload().execute("");
        } else {
            Toast.makeText(context, R.string.internet_connect, Toast.LENGTH_SHORT).show();
        }
    }


    public void DisplayData(Long Featid, String TreeID) {
        // Only element 0 of the result is used; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        attbfetch = db.fetchPlantationAttributeData(TreeID, Featid);
        tree_id = attbfetch.get(0).getTreeid();
        etzoneno.setText(attbfetch.get(0).getZoneno());
        etwardno.setText(attbfetch.get(0).getWardno());
        ettreeid.setText(attbfetch.get(0).getTreeid());
        etcomments.setText(attbfetch.get(0).getComments());
        etscopeplant.setText(attbfetch.get(0).getScopePlant());
        etplotarea.setText(attbfetch.get(0).getPlotArea());
        etsurveyno.setText(attbfetch.get(0).getSurveyNo());
        // Coordinates are stored as strings, parsed and shown with six decimals under
        // Locale.ENGLISH, so the separator is always a dot: "18.62" shows as "18.620000". A
        // non-numeric value throws NumberFormatException.
        etlatit.setText(String.format(Locale.ENGLISH,"%.6f",Double.parseDouble(attbfetch.get(0).getLatitude())));
        etlongi.setText(String.format(Locale.ENGLISH,"%.6f",Double.parseDouble(attbfetch.get(0).getLongitude())));
        etsurveydate.setText(attbfetch.get(0).getSurveyDate());
        spownership.setText(attbfetch.get(0).getOwnership());
        spScient.setText(attbfetch.get(0).getScientName());
        spCommEng.setText(attbfetch.get(0).getCommonEng());
        spCommMar.setText(attbfetch.get(0).getCommonMar());
        attach_id = attbfetch.get(0).getPhotoID();
    }

    /**
     * Polls the server's batch endpoint for the current tree. It downloads photos only while the
     * reply says mode "batch" and status "inprogress". Its onPostExecute restarts the task in that
     * same state, so the loop ends on any other reply or on a failed request.
     */
    private class PlantImageDownloadBatch extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... str) {
            String json_string = null;
            HttpURLConnection con;
            InputStream is = null;
            InputStream input = null;
            OutputStream output = null;
            String partial = null;
            // Clearing both fields before each request means a failed or unparsable reply leaves
            // them null, which stops the restart in onPostExecute.
            modeimg = null;
            statusimg = null;
            try {


                //Url Connection Establishment
                String url = "http://" + CommonFunctions.SERVER_IP
                        + "/Handlers/TreeCuttingPermissionHandler.ashx?action=batch&device_id=" + db.getLoggedUser().getSessionid()
                        + "&user_id=" + db.getLoggedUser().getUserName();
                // The session id and user name travel as query parameters, and the tree id goes in
                // the JSON body.
                URL myUrl = new URL(url);
                con = (HttpURLConnection) myUrl.openConnection();

                con.setRequestMethod("POST");

                con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

                con.setRequestProperty("Accept", "application/json");

                con.setDoOutput(true);


                con.setDoInput(true);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("tree_id", tree_id);

                DataOutputStream os = new DataOutputStream(con.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();


                // Any HTTP status passes the check below; for an error status getInputStream
                // throws, and the generic catch handles it.
                int response = con.getResponseCode();

                if (response > 1) {
                    is = con.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);

                    if (!TextUtils.isEmpty(json_string)) {
                        // A body containing the word "Exception" is treated as a server-side error
                        // and ignored.
                        if (!json_string.contains("Exception")) {

                            // First get mode
                            modeimg = new JSONObject(json_string).getString("mode");
                            statusimg = new JSONObject(json_string).getString("status");
                            // mode and status are required keys; if either is missing,
                            // JSONObject.getString throws and the whole pass ends in the catch.
                            if (modeimg.equals("batch")) {
                                if (statusimg.equals("inprogress")) {
                                    // A "completed" status, or any other status, downloads nothing
                                    // in this task.
                                    JSONArray dataArr = new JSONObject(json_string).getJSONArray("data");
                                    if (dataArr.length() == 0) {
                                        // No Data available
                                    } else {
                                        // Json structure
                                        for (int i = 0; i < dataArr.length(); i++) {
                                            JSONObject dataObj = new JSONObject(dataArr.get(i).toString()); // Each index is an object

                                            String flurl = dataObj.get("photo_url").toString();

                                            String flname = dataObj.get("photograph_name").toString();

                                            String requestUrlnew = "http://" + CommonFunctions.SERVER_IP + "/" + flurl;

                                            // The file name comes from the server reply and is
                                            // joined directly onto the tree's folder path.
                                            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "PCMC" + "/ImgPlant/" + tree_id + "/" + flname;

                                            // Entries whose resolved path would fall outside this
                                            // tree's own folder are skipped rather than written.
                                            if (!isInsideFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/ImgPlant/" + tree_id), new File(path))) {
                                                continue;
                                            }


                                            // Files already on disk are never fetched again, so
                                            // repeated passes only add new photos.
                                            if (!new File(path).exists()) {
                                                File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/ImgPlant/" + tree_id);

                                                if (!direct.exists()) {
                                                    direct.mkdirs();
                                                }

                                                URL url1 = new URL(requestUrlnew);
                                                URLConnection connection = url1.openConnection();
                                                // 10 * 3000 ms gives a 30-second connect timeout.
                                                connection.setConnectTimeout(10 * 3000);
                                                connection.connect();

                                                connection.getContentLength();       //get the size of file
                                                // download the file
                                                input = new BufferedInputStream(url1.openStream());
                                                // Set before the file is opened and cleared only
                                                // after a clean close, so the finally block can tell
                                                // which file is incomplete.
                                                partial = path;
                                                output = new FileOutputStream(path);

                                                byte data[] = new byte[1024];

                                                int count;
                                                // Copies in 1024-byte chunks until read returns -1
                                                // at end of stream.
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
                                } else if (statusimg.equals("completed")) {

                                }
                            }
                        }
                    }
                }

            } catch (final SocketTimeoutException e) {


            } catch (Exception e) {

                e.printStackTrace();

            } finally {

                // Runs on every path, including exceptions. For the batch task the dialog has
                // usually been dismissed already by the first download.
                treeProgressDialog.dismiss();
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception ex) {

                }
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception ex) {

                }
                // A download that broke off leaves no truncated file, so a later view fetches it again
                if (partial != null) {
                    new File(partial).delete();
                }
            }
            // Returns the raw reply, or null when the request failed before a body was read.
            return json_string;
        }

        @Override
        protected void onPostExecute(String result) {


            // Rebuilds the file lists from whatever is in the folder, including files saved by
            // earlier passes.
            File filedata = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +"PCMC" + "/ImgPlant/" + tree_id);
            if ("batch".equals(modeimg)) {
                if ("inprogress".equals(statusimg)) {
                    // The view button is enabled inside the loop, so it turns on only when at
                    // least one file exists.
                    if (filedata.isDirectory()) {
                        listFile = filedata.listFiles();
                        // create a String array for FilePathStrings
                        FilePathStrings = new String[listFile.length];

                        // create a String array for FileNameStrings
                        FileNameStrings = new String[listFile.length];

                        for (int i = 0; i < listFile.length; i++) {
                            // Get the path of the image file
                            FilePathStrings[i] = listFile[i].getAbsolutePath();
                            // Get the name image file
                            FileNameStrings[i] = listFile[i].getName();

                            btview.setEnabled(true);

                        }
                    }
                    // Starts the next poll while the server still reports "inprogress".
                    String strimg="";
                    new ViewDataPlant.PlantImageDownloadBatch().execute(strimg);
                }
            }
        }
    }

    /**
     * Runs the first download for the tree through the getPlantImageData action. Unlike the batch
     * task, it saves whatever the "data" array lists, whatever the mode and status. It then
     * decides in onPostExecute whether batch polling is needed.
     */
    private class PlantImageDownload extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... str) {
            String json_string = null;
            HttpURLConnection con;
            InputStream is = null;
            InputStream input = null;
            OutputStream output = null;
            String partial = null;
            try {


                //Url Connection Establishment
                String url = "http://" + CommonFunctions.SERVER_IP
                        + "/Handlers/TreeCuttingPermissionHandler.ashx?action=getPlantImageData&device_id=" + db.getLoggedUser().getSessionid()
                        + "&user_id=" + db.getLoggedUser().getUserName();
                URL myUrl = new URL(url);
                con = (HttpURLConnection) myUrl.openConnection();

                con.setRequestMethod("POST");

                con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

                con.setRequestProperty("Accept", "application/json");

                con.setDoOutput(true);


                con.setDoInput(true);

                JSONObject jsonParam = new JSONObject();
                // The request body is a single JSON object holding the tree id.
                jsonParam.put("tree_id", tree_id);

                DataOutputStream os = new DataOutputStream(con.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();


                int response = con.getResponseCode();

                if (response > 1) {
                    is = con.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);

                    if (!TextUtils.isEmpty(json_string)) {
                        if (!json_string.contains("Exception")) {

                            // First get mode
                            modeimg = new JSONObject(json_string).getString("mode");
                            // mode and status are only recorded here; this task does not check
                            // them before saving files.
                            statusimg = new JSONObject(json_string).getString("status");


                                // A reply without a "data" array throws, ends the pass in the
                                // catch, and leaves the mode fields as set just above.
                                JSONArray dataArr = new JSONObject(json_string).getJSONArray("data");
                                if (dataArr.length() == 0) {
                                    // No Data available
                                } else {
                                    // Json structure
                                    for (int i = 0; i < dataArr.length(); i++) {
                                        JSONObject dataObj = new JSONObject(dataArr.get(i).toString()); // Each index is an object

                                        String flurl = dataObj.get("photo_url").toString();


                                        String flname = dataObj.get("photograph_name").toString();

                                        String requestUrlnew = "http://" + CommonFunctions.SERVER_IP + "/" + flurl;

                                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "PCMC" + "/ImgPlant/" + tree_id + "/" + flname;

                                        // Same guard as in the batch task: an entry is skipped
                                        // when its resolved path lies outside this tree's folder.
                                        if (!isInsideFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/ImgPlant/" + tree_id), new File(path))) {
                                            continue;
                                        }


                                        if (!new File(path).exists()) {
                                            File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/ImgPlant/" + tree_id);

                                            if (!direct.exists()) {
                                                direct.mkdirs();
                                            }

                                            URL url1 = new URL(requestUrlnew);
                                            URLConnection connection = url1.openConnection();
                                            // Connect timeout of 30 seconds.
                                            connection.setConnectTimeout(10 * 3000);
                                            connection.connect();

                                            connection.getContentLength();       //get the size of file
                                            // download the file
                                            input = new BufferedInputStream(url1.openStream());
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
                        }
                    }
                }

            } catch (final SocketTimeoutException e) {


            } catch (Exception e) {

                e.printStackTrace();

            } finally {

                // Closes the dialog that loadimages opened, even when the request failed.
                treeProgressDialog.dismiss();
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception ex) {

                }
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception ex) {

                }
                // A download that broke off leaves no truncated file, so a later view fetches it again
                if (partial != null) {
                    new File(partial).delete();
                }
            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String result) {


            File filedata = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +"PCMC" + "/ImgPlant/" + tree_id);
                // If the folder was never created, because nothing was downloaded, the button
                // stays grey and disabled.
                if (filedata.isDirectory()) {
                    listFile = filedata.listFiles();
                    // create a String array for FilePathStrings
                    FilePathStrings = new String[listFile.length];

                    // create a String array for FileNameStrings
                    FileNameStrings = new String[listFile.length];

                    for (int i = 0; i < listFile.length; i++) {
                        // Get the path of the image file
                        FilePathStrings[i] = listFile[i].getAbsolutePath();
                        // Get the name image file
                        FileNameStrings[i] = listFile[i].getName();

                        // Enables the view button and turns it green as soon as one file is found;
                        // later iterations repeat the same call.
                        btview.setEnabled(true);
                        btview.setBackgroundColor(Color.rgb(38, 127, 0));

                    }
                }

                // modeimg stays null when the request failed before the reply was parsed, and in
                // that case no batch polling starts.
                if(modeimg !=null) {

                    if(modeimg.equals("batch")) {
                        // Only "batch" together with "inprogress" starts the polling task;
                        // "completed" or any other status ends the flow here.
                        if (statusimg.equals("inprogress")) {
                            String strimg = "";
                            new ViewDataPlant.PlantImageDownloadBatch().execute(strimg);
                        }
                    }
                }
        }
    }
}
