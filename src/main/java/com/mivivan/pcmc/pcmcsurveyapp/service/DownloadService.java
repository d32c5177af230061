/*
 * Runs as a background IntentService that pulls survey data for one user, zone and ward from the
 * server, stores it through DBController, and reports progress in a notification. onHandleIntent
 * reads the user and area from the intent and the logged user's role flags from the database. It
 * then calls the audit, ward boundary, project and plant downloads in a fixed order and folds
 * their boolean results into one outcome. Each download POSTs a JSON body, reads a JSON reply and
 * branches on its "mode" and "status" fields; batch replies are followed by recursive *Batch calls
 * until the server answers "completed". The outcome goes to the caller's ResultReceiver as
 * STATUS_FINISHED or STATUS_ERROR, and the progress notification is replaced with a success or
 * error text.
 */
package com.mivivan.pcmc.pcmcsurveyapp.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.mivivan.pcmc.pcmcsurveyapp.Download;
import com.mivivan.pcmc.pcmcsurveyapp.R;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.ProjectSpatialDataDto;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work happens in onHandleIntent on the IntentService worker thread, so the blocking network and
 * database calls below run off the main thread and queued intents are handled one after another.
 */
public class DownloadService extends IntentService {

    /**
     * Result codes for the caller's ResultReceiver; onHandleIntent sends STATUS_FINISHED or
     * STATUS_ERROR once the last download step has returned.
     */
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;
    private static final String TAG = "DownloadService";
    static String STATUS_COMPLETE = "complete";
    static String STATUS_FINAL = "final";
    /**
     * Static, so all instances share them; onHandleIntent overwrites all four from each intent,
     * and downloadMBtiles reads zoneno and wardno from here rather than from parameters. sessid is
     * sent as device_id in every request URL.
     */
    static String zoneno = "", wardno = "", sessid = "", userid = "";
    /**
     * Connect timeout in milliseconds, applied to the connection opened in downloadMBtiles.
     */
    static int timeout = 30000;
    /**
     * Text form of the logged user's role id, parsed into role in onHandleIntent.
     */
    String roleid;
    /**
     * Both the progress and the final notification are posted under this ID, so updateNotification
     * replaces what displayNotification showed.
     */
    private int notificationID = 100;
    private NotificationManager mNotificationManager;
    /**
     * Overwritten by every reply the download methods parse, so after a run they hold the mode and
     * status of the last reply read, not those of any particular step.
     */
    String modeval, statusval;
    private String SERVER_IP = CommonFunctions.SERVER_IP;
    /**
     * Used for syncLog when a download step catches an exception.
     */
    CommonFunctions cf = CommonFunctions.getInstance();
    /**
     * Set at the start of each run from the logged user; downloadAuditData and
     * downloadAuditDataBatch read role24 and role25 to choose their URL and field_officer value,
     * so these must be filled before those calls.
     */
    int role = 0, role24 = 0, role25 = 0;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public DownloadService() {
        super(DownloadService.class.getName());
    }

    /**
     * Drives one full download run. The role fields are read first because the audit request
     * depends on them; audit data comes next, then ward boundaries unless datadownload is "final",
     * then project data, and plant data only when everything before it succeeded.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Initialization failures are swallowed so the run goes on regardless.
        try{
            CommonFunctions.getInstance().Initialize(getApplicationContext());
        }catch (Exception ex){

        }

        Log.d(TAG, "Service Started!");

        // The caller must put its ResultReceiver under "receiver"; the final status code is sent
        // to it.
        final ResultReceiver receiver = intent.getParcelableExtra("receiver");
        userid = intent.getStringExtra("userid");
        sessid = intent.getStringExtra("sessionid");
        zoneno = intent.getStringExtra("zoneno");
        wardno = intent.getStringExtra("wardno");
        // Compared case-insensitively with "final" to decide whether ward boundaries are
        // downloaded.
        String dataToDownload = intent.getStringExtra("datadownload");

        //Success and failure messages
        String downloadSuccessMsg = getResources().getString(R.string.ProjectDataDownloadedSuccessfully);
        String offlineDataSuccessMsg = getResources().getString(R.string.OfflineDataDownloadedSuccessfully);
        String downladFailureMsg = getResources().getString(R.string.ErrorDownloadingProjectdata);
        String offlineDownloadFailureMsg = getResources().getString(R.string.ErrorDownloadingOfflineData);
        // Index 0 holds the project-data text and index 1 the offline-data text; both indexes are
        // picked by the same downloadPDStatus value.
        String[] successMsgDisplay = {downloadSuccessMsg, offlineDataSuccessMsg};
        String[] failureMsgDisplay = {downladFailureMsg, offlineDownloadFailureMsg};

        StringBuffer notificationMsg = new StringBuffer();

        // TextUtils.isEmpty is true for null as well as "", so a missing userid skips the whole
        // run: no notification, no request and no receiver callback.
        if (!TextUtils.isEmpty(userid)) {
            String downloading = getResources().getString(R.string.Downloading);
            String connectingToWevServer = getResources().getString(R.string.ConnectingtoWebService);
            // Shows an ongoing notification with an indeterminate progress bar until
            // updateNotification replaces it.
            displayNotification("PCMC", downloading, connectingToWevServer);
            try {
                //Get user role
                DBController dbController = new DBController(getApplicationContext());
                // The role id and the two role flags are read as objects from the logged user row
                // and parsed as integers; role24 or role25 equal to 1 selects the audit request
                // variants.
                roleid = dbController.getLoggedUser().getRoleId().toString();
                role = Integer.parseInt(roleid);
                role24 = Integer.parseInt(dbController.getLoggedUser().getRole24().toString());
                role25 = Integer.parseInt(dbController.getLoggedUser().getRole25().toString());
                // Closed before the downloads start because each download method opens and closes
                // its own DBController.
                dbController.close();
                //Download auditData
                boolean auditStatus = downloadAuditData(userid, zoneno, wardno);
                // The ward call sits left of && so it runs even when the audit step failed; its
                // result is then combined with auditStatus.
                if(!dataToDownload.equalsIgnoreCase("final"))
                    auditStatus = downloadWardBoundData(userid, zoneno, wardno) && auditStatus;

                // downloadProjectData is also left of && and runs whatever auditStatus is.
                // Example: audit false and project true give false, so plant data is skipped and
                // both failure texts are shown.
                boolean downloadPDStatus = downloadProjectData(userid, zoneno, wardno) && auditStatus;
                // Plant data is fetched only when every earlier step succeeded, and its result
                // alone then becomes the run outcome.
                if (downloadPDStatus)
                    downloadPDStatus = downloadPlantData(userid, zoneno, wardno);
                // On success the text reads the project message, a line break, then the offline
                // message; on failure the two failure messages are joined with no break between
                // them.
                if (downloadPDStatus) {
                    notificationMsg.append(successMsgDisplay[0]);
                } else {
                    notificationMsg.append(failureMsgDisplay[0]);
                }
                if (downloadPDStatus) {
                    notificationMsg.append("\n");
                }
                //Check offline status
                if (downloadPDStatus) {
                    notificationMsg.append(successMsgDisplay[1]);
                    String downloadFinished = getResources().getString(R.string.DownloadFinished);
                    // Replaces the progress notification, which shares notificationID, and then
                    // sends STATUS_FINISHED to the caller.
                    updateNotification("PCMC", notificationMsg.toString(), downloadFinished);
                    receiver.send(STATUS_FINISHED, null);
                } else {
                    notificationMsg.append(failureMsgDisplay[1]);
                    String downloadError = getResources().getString(R.string.DownloadError);
                    updateNotification("PCMC", notificationMsg.toString(), downloadError);
                    receiver.send(STATUS_ERROR, null);
                }
            } catch (IOException e) {
                // Reports the failure in the notification with the unable-to-connect and timeout
                // texts and prints the stack trace.
                String unableToConnect = getResources().getString(R.string.UnableToConnectToTheServer);
                // This local String hides the static timeout field inside the catch block.
                String timeout = getResources().getString(R.string.ConnectionTimeout);
                updateNotification("PCMC", unableToConnect, timeout);
                e.printStackTrace();
            }
        }
        Log.d(TAG, "Service Stopping!");
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped through LocaleHelper.onAttach with "en" before the service
        // attaches, so the resource strings read later in this service come from the wrapped
        // context.
        super.attachBaseContext(LocaleHelper.onAttach(base,"en"));
    }

    /**
     * Asks the login handler for the ward boundary of the given zone and ward and stores it with
     * saveWardBoundData. Returns true for an empty data array, a successful save, or a batch reply
     * whose status is not "inprogress"; returns false for an empty reply, one containing
     * "Exception", an unknown mode, a failed save or any caught exception. An "inprogress" batch
     * reply is saved here without requesting further batches.
     */
    private boolean downloadWardBoundData(String userid, String zoneno, String wardno) throws IOException {

        // User and device travel in the query string, while the query name, zone and ward go in
        // the POST body.
        String wardRequestUrl = "http://" +
                SERVER_IP +
                "/Handlers/AndroidLoginServiceHandler.ashx?" +
                "device_id=" + sessid +
                "&user_id=" + userid;

        // Opened before the request and closed in finally, which also runs on the early return
        // below.
        DBController mDbController = new DBController(getApplicationContext());

        boolean flag = false;

        InputStream is = null;
        String json_string = null;

        try {

            URL url = null;

            url = new URL(wardRequestUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // The zone and ward object is nested as a JSON string under "data", not as an object,
            // giving a body shaped like
            // {"query":"downloadWardBoundary","data":"{\"zone_no\":\"A\",\"ward_no\":\"7\"}"}.
            JSONObject jsonParamlog = new JSONObject();
            jsonParamlog.put("zone_no", zoneno);
            jsonParamlog.put("ward_no", wardno);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("query", "downloadWardBoundary");
            jsonParam.put("data", jsonParamlog.toString());

            // The body must be written and closed before getResponseCode, which sends the request
            // and waits for the reply.
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            // Encoded as UTF-8 to match the charset declared in the Content-Type header.
            os.write(jsonParam.toString().getBytes("UTF-8"));

            os.flush();
            os.close();
            int responseCode = conn.getResponseCode();
            if (responseCode > 1) {
                is = conn.getInputStream();
                // getInputStream throws for an HTTP error status, and the catch below turns that
                // into a false result.
                json_string = CommonFunctions.getStringFromInputStream(is);

                // A reply that is empty or contains the text "Exception" anywhere counts as
                // failure; returning from inside try still runs finally, so the database and
                // stream get closed.
                if (TextUtils.isEmpty(json_string) || json_string.contains("Exception"))
                    return flag;

                // A reply without "mode" or "status" makes getString throw JSONException, which
                // lands in the catch and leaves flag false.
                modeval = new JSONObject(json_string).getString("mode");
                statusval = new JSONObject(json_string).getString("status");

                // A "single" reply carries everything at once; an empty "data" array counts as
                // success with nothing to save.
                if (modeval.equals("single")) {
                    JSONArray dataObj = new JSONObject(json_string).getJSONArray("data");

                    if (dataObj.length() == 0) {
                        flag = true;
                    } else {
                        flag = mDbController.saveWardBoundData(json_string, zoneno, wardno);
                    }
                } else if (modeval.equals("batch")) {

                    // For a batch reply only the "inprogress" status carries data to store; any
                    // other status is taken as success with nothing read.
                    if (statusval.equals("inprogress")) {
                        JSONArray dataObj = new JSONObject(json_string).getJSONArray("data");
                        if (dataObj.length() == 0) {
                            flag = true;
                        } else {
                            flag = mDbController.saveWardBoundData(json_string, zoneno, wardno);
                        }
                    } else {
                        flag = true;
                    }
                }
            }
        } catch (Exception ex) {
            cf.syncLog(TAG,ex);
            ex.printStackTrace();
        } finally {
            // The stream is closed quietly after the database, and a failure while closing it does
            // not change the result.
            mDbController.close();
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
        return flag;
    }


    /**
     * Fetches the ward's project data with the downloadWardDataAndTile query and saves it with
     * saveProjectData. For an "inprogress" batch reply it saves this first batch and hands over to
     * downloadProjectDataBatch for the rest. When the single reply or the whole batch chain
     * succeeds it also calls saveSPProjectData for the zone and ward.
     */
    private boolean downloadProjectData(String userid, String zoneno, String wardno) throws IOException {

        String projectRequestUrl = "http://" +
                SERVER_IP +
                "/Handlers/AndroidLoginServiceHandler.ashx?" +
                "device_id=" + sessid +
                "&user_id=" + userid;

        // This connection stays open while downloadProjectDataBatch opens its own, because close
        // runs only in finally after the chain returns.
        DBController mDbController = new DBController(getApplicationContext());

        boolean flag = false;

        InputStream is = null;
        String json_string = null;

        try {

            URL url = null;

            url = new URL(projectRequestUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            JSONObject jsonParamlog = new JSONObject();
            jsonParamlog.put("zone_no", zoneno);
            jsonParamlog.put("ward_no", wardno);

            JSONObject jsonParam = new JSONObject();
            // The server picks the data set from this query name; the URL is the same as for the
            // ward boundary and plant requests.
            jsonParam.put("query", "downloadWardDataAndTile");
            jsonParam.put("data", jsonParamlog.toString());

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(jsonParam.toString().getBytes("UTF-8"));

            os.flush();
            os.close();
            int responseCode = conn.getResponseCode();
            if (responseCode > 1) {
                is = conn.getInputStream();
                json_string = CommonFunctions.getStringFromInputStream(is);

                if (TextUtils.isEmpty(json_string) || json_string.contains("Exception"))
                    return flag;

                modeval = new JSONObject(json_string).getString("mode");
                statusval = new JSONObject(json_string).getString("status");

                if (modeval.equals("single")) {
                    JSONArray dataObj = new JSONObject(json_string).getJSONArray("data");

                    if (dataObj.length() == 0) {
                        flag = true;
                    } else {
                        flag = mDbController.saveProjectData(json_string);
                    }
                } else if (modeval.equals("batch")) {

                    if (statusval.equals("inprogress")) {
                        JSONArray dataObj = new JSONObject(json_string).getJSONArray("data");
                        if (dataObj.length() == 0) {
                            flag = true;
                        } else {
                            flag = mDbController.saveProjectData(json_string);
                        }

                        // Later batches are requested only after this one is stored; a failed save
                        // ends the chain here and the method returns false.
                        if (flag)
                            flag = downloadProjectDataBatch(userid, zoneno, wardno);
                    } else {
                        // A batch reply whose status is anything other than "inprogress" counts as
                        // success with no data read.
                        flag = true;
                    }
                }
                // Runs after single or batch success, including when the data array was empty; its
                // return value is not checked, so flag stays true.
                if (flag)
                    mDbController.saveSPProjectData(zoneno,wardno);
            }
        } catch (Exception ex) {
            cf.syncLog(TAG,ex);
            ex.printStackTrace();
        } finally {
            mDbController.close();
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
        return flag;
    }

    /**
     * Same request and reply handling as downloadProjectData, but with the downloadPlantationData
     * query, savePlantData for storage and downloadPlantDataBatch for later batches; no follow-up
     * save step runs after success.
     */
    private boolean downloadPlantData(String userid, String zoneno, String wardno) throws IOException {

        String projectRequestUrl = "http://" +
                SERVER_IP +
                "/Handlers/AndroidLoginServiceHandler.ashx?" +
                "device_id=" + sessid +
                "&user_id=" + userid;

        DBController mDbController = new DBController(getApplicationContext());

        boolean flag = false;

        InputStream is = null;
        String json_string = null;

        try {

            URL url = null;

            url = new URL(projectRequestUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            JSONObject jsonParamlog = new JSONObject();
            jsonParamlog.put("zone_no", zoneno);
            jsonParamlog.put("ward_no", wardno);

            JSONObject jsonParam = new JSONObject();
            // Only the query name sets this request apart from the project and ward boundary
            // requests to the same handler.
            jsonParam.put("query", "downloadPlantationData");
            jsonParam.put("data", jsonParamlog.toString());

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(jsonParam.toString().getBytes("UTF-8"));

            os.flush();
            os.close();
            int responseCode = conn.getResponseCode();
            if (responseCode > 1) {
                is = conn.getInputStream();
                json_string = CommonFunctions.getStringFromInputStream(is);

                if (TextUtils.isEmpty(json_string) || json_string.contains("Exception"))
                    return flag;

                modeval = new JSONObject(json_string).getString("mode");
                statusval = new JSONObject(json_string).getString("status");

                if (modeval.equals("single")) {
                    JSONArray dataObj = new JSONObject(json_string).getJSONArray("data");

                    if (dataObj.length() == 0) {
                        flag = true;
                    } else {
                        flag = mDbController.savePlantData(json_string);
                    }
                } else if (modeval.equals("batch")) {

                    if (statusval.equals("inprogress")) {
                        JSONArray dataObj = new JSONObject(json_string).getJSONArray("data");
                        if (dataObj.length() == 0) {
                            flag = true;
                        } else {
                            flag = mDbController.savePlantData(json_string);
                        }

                        // Continues with the next plant batch only when the first one was stored
                        // or was empty.
                        if (flag)
                            flag = downloadPlantDataBatch(userid, zoneno, wardno);
                    } else {
                        // Batch replies not marked "inprogress" end this step as successful
                        // without touching the database.
                        flag = true;
                    }
                }
            }
        } catch (Exception ex) {
            cf.syncLog(TAG,ex);
            ex.printStackTrace();
        } finally {
            mDbController.close();
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
        return flag;
    }

    /**
     * Fetches census audit data from the IllegalTreeCuttingHandler endpoint and stores it with
     * saveAuditData. URL and body depend on the role flags set in onHandleIntent, so this must run
     * after they are read. An "inprogress" batch reply continues through downloadAuditDataBatch.
     */
    private boolean downloadAuditData(String userid, String zoneno, String wardno) throws IOException {

        String projectRequestUrl ="";

        // role24 equal to 1 adds userBasedResult=true; any other value uses the plain URL.
        // Example: role24 = 0 and role25 = 1 give the plain URL with field_officer set to the user
        // name.
        if((role24 == 1)){
            projectRequestUrl = "http://" +
                    SERVER_IP +
                    "/Handlers/IllegalTreeCuttingHandler.ashx?" +
                    "action=" + "getCensusAuditData" +
                    "&userBasedResult=true" +
                    "&device_id=" + sessid +
                    "&user_id=" + userid;

        }else{
            projectRequestUrl = "http://" +
                    SERVER_IP +
                    "/Handlers/IllegalTreeCuttingHandler.ashx?" +
                    "action=" + "getCensusAuditData" +
                    "&device_id=" + sessid +
                    "&user_id=" + userid;
        }

        DBController mDbController = new DBController(getApplicationContext());

        boolean flag = false;

        InputStream is = null;
        String json_string = null;

        try {

            URL url = null;

            url = new URL(projectRequestUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // Every filter is sent as JSON null, and zone and ward are not part of this request
            // body.
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("user_id", JSONObject.NULL);
            jsonParam.put("audit_type", JSONObject.NULL);
            jsonParam.put("status", JSONObject.NULL);
            jsonParam.put("downloadTypeVal", JSONObject.NULL);
            jsonParam.put("fromDate", JSONObject.NULL);
            jsonParam.put("toDate", JSONObject.NULL);
            jsonParam.put("dateFormat", JSONObject.NULL);

            // With role24 = 1 field_officer is sent as null; otherwise with role25 = 1 it carries
            // the logged user's name; with neither flag set the key is left out.
            if((role24 == 1)){
                jsonParam.put("field_officer", JSONObject.NULL);
            }else if((role25 == 1)){
                // Reads the logged user again through this method's own DBController.
                jsonParam.put("field_officer", mDbController.getLoggedUser().getUserName());
            }

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(jsonParam.toString().getBytes("UTF-8"));

            os.flush();
            os.close();
            int responseCode = conn.getResponseCode();
            if (responseCode > 1) {
                is = conn.getInputStream();
                json_string = CommonFunctions.getStringFromInputStream(is);

                // Same failure rule as the login handler requests: an empty reply or any
                // occurrence of "Exception" returns false.
                if (TextUtils.isEmpty(json_string) || json_string.contains("Exception"))
                    return flag;

                modeval = new JSONObject(json_string).getString("mode");
                statusval = new JSONObject(json_string).getString("status");

                if (modeval.equals("single")) {
                    JSONArray dataObj = new JSONObject(json_string).getJSONArray("data");

                    if (dataObj.length() == 0) {
                        flag = true;
                    } else {
                        flag = mDbController.saveAuditData(json_string);
                    }
                } else if (modeval.equals("batch")) {

                    if (statusval.equals("inprogress")) {
                        JSONArray dataObj = new JSONObject(json_string).getJSONArray("data");
                        if (dataObj.length() == 0) {
                            flag = true;
                        } else {
                            flag = mDbController.saveAuditData(json_string);
                        }

                        // Further audit batches are requested only after this batch was stored or
                        // found empty.
                        if (flag)
                            flag = downloadAuditDataBatch(userid, zoneno, wardno);
                    } else {
                        flag = true;
                    }
                }
            }
        } catch (Exception ex) {
            cf.syncLog(TAG,ex);
            ex.printStackTrace();
        } finally {
            mDbController.close();
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
        return flag;
    }

    /**
     * Downloads the ward's tile archive to external storage when the database holds project
     * spatial data and the file is not already there. The zone and ward come from the static
     * fields. The bytes of <ward>.zip are written unchanged to PCMC/spatialdata/<ward>.mbtiles
     * under external storage. Returns true when there was nothing to do as well as after a copy;
     * any exception gives false.
     */
    private boolean downloadMBtiles() throws IOException {
        boolean flag = false;
        try {
            String mbTileURL = "http://" + SERVER_IP + "/Data/" + zoneno + "/" + DownloadService.wardno + "/" + DownloadService.wardno + ".zip";
            String mbTileLocation;
            DBController dbController = new DBController(getApplicationContext());
            List<ProjectSpatialDataDto> projectSpatialDataDtoList = dbController.getProjectSpatialData();
            dbController.close();
            // An empty spatial data list skips the download but still reaches flag = true.
            if (projectSpatialDataDtoList.size() > 0) {
                mbTileLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/spatialdata/" + DownloadService.wardno + ".mbtiles";
                File mbTileLocationFile = new File(mbTileLocation);
                // An existing file is kept as it is, so each ward file name is fetched at most
                // once.
                if (!mbTileLocationFile.exists()) {
                    URL url = new URL(mbTileURL);
                    URLConnection connection = url.openConnection();
                    connection.setConnectTimeout(timeout);
                    connection.connect();
                    // The content length is only logged; the copy loop reads until end of stream
                    // instead of relying on it.
                    int lenghtOfFile = connection.getContentLength();
                    Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
                    // The bytes are read through url.openStream(), a separate connection from the
                    // one opened above for the length.
                    InputStream inputStream = new BufferedInputStream(url.openStream());
                    Log.i(TAG, "downloading file: " + DownloadService.wardno + ".mbtiles");
                    OutputStream outputStream = new FileOutputStream(mbTileLocation);
                    // Copies in 1024-byte chunks; read returns -1 at end of stream and may fill
                    // less than the buffer, so only count bytes are written each time.
                    byte data[] = new byte[1024];

                    int count;
                    while ((count = inputStream.read(data)) != -1) {
                        outputStream.write(data, 0, count);
                    }

                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                }
            }
            flag = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            cf.syncLog("",ex);
        }
        return flag;
    }

    /**
     * Requests the next batch from the login handler with query=batch in the URL. An "inprogress"
     * reply is saved with saveProjectData and continues through downloadProjectDataBatch,
     * "completed" gives true, and any other status or a non-batch mode gives false.
     */
    private boolean downloadWardBoundBatch(String userid,String zoneno, String wardno) throws IOException {

        String projectRequestUrl = "http://" +
                SERVER_IP +
                "/Handlers/AndroidLoginServiceHandler.ashx?" +
                "query=batch" +
                "&device_id=" + sessid +
                "&user_id=" + userid;

        DBController mDbController = new DBController(getApplicationContext());

        boolean flag = false;

        InputStream is = null;
        String json_string = null;

        try {

            URL url = null;

            url = new URL(projectRequestUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            JSONObject jsonParamlog = new JSONObject();
            jsonParamlog.put("zone_no", zoneno);
            jsonParamlog.put("ward_no", wardno);

            JSONObject jsonParam = new JSONObject();
            // The batch body holds only "data"; the query name travels in the URL as query=batch.
            jsonParam.put("data", jsonParamlog.toString());

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(jsonParam.toString().getBytes("UTF-8"));

            os.flush();
            os.close();
            int responseCode = conn.getResponseCode();
            if (responseCode > 1) {
                is = conn.getInputStream();
                json_string = CommonFunctions.getStringFromInputStream(is);

                if (TextUtils.isEmpty(json_string) || json_string.contains("Exception"))
                    return flag;

                modeval = new JSONObject(json_string).getString("mode");
                statusval = new JSONObject(json_string).getString("status");

                if (modeval.equals("batch")) {

                    if (statusval.equals("inprogress")) {
                        JSONArray dataObj = new JSONObject(json_string).getJSONArray("data");
                        if (dataObj.length() == 0) {
                            flag = true;
                        } else {
                            flag = mDbController.saveProjectData(json_string);
                        }

                        if (flag)
                            flag = downloadProjectDataBatch(userid, zoneno, wardno);
                    } else if (statusval.equals("completed")) {
                        flag = true;
                    }
                }
            }
        } catch (Exception ex) {
            cf.syncLog(TAG,ex);
            ex.printStackTrace();
        } finally {
            mDbController.close();
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
        return flag;
    }

    /**
     * Requests the next batch of project data and keeps requesting
     * until the server reports the batch as completed.
     */
    private boolean downloadProjectDataBatch(String userid, String zoneno, String wardno) throws IOException {

        // Each call handles one batch and recurses for the next, so call depth grows with the
        // number of batches and every level keeps its own DBController open until the deeper calls
        // return. Example: replies inprogress, inprogress, completed give three nested calls, two
        // saves and true passed back up.
        String projectRequestUrl = "http://" +
                SERVER_IP +
                "/Handlers/AndroidLoginServiceHandler.ashx?" +
                "query=batch" +
                "&device_id=" + sessid +
                "&user_id=" + userid;

        DBController mDbController = new DBController(getApplicationContext());

        boolean flag = false;

        InputStream is = null;
        String json_string = null;

        try {

            URL url = null;

            url = new URL(projectRequestUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            JSONObject jsonParamlog = new JSONObject();
            jsonParamlog.put("zone_no", zoneno);
            jsonParamlog.put("ward_no", wardno);

            JSONObject jsonParam = new JSONObject();
            // Zone and ward are sent again with every batch request, in the same nested-string
            // form as the first request.
            jsonParam.put("data", jsonParamlog.toString());

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(jsonParam.toString().getBytes("UTF-8"));

            os.flush();
            os.close();
            int responseCode = conn.getResponseCode();
            if (responseCode > 1) {
                is = conn.getInputStream();
                json_string = CommonFunctions.getStringFromInputStream(is);

                if (TextUtils.isEmpty(json_string) || json_string.contains("Exception"))
                    return flag;

                modeval = new JSONObject(json_string).getString("mode");
                statusval = new JSONObject(json_string).getString("status");

                // A reply in "single" mode ends the chain with false here, as does any status
                // other than "inprogress" or "completed".
                if (modeval.equals("batch")) {

                    if (statusval.equals("inprogress")) {
                        JSONArray dataObj = new JSONObject(json_string).getJSONArray("data");
                        if (dataObj.length() == 0) {
                            flag = true;
                        } else {
                            flag = mDbController.saveProjectData(json_string);
                        }

                        // The recursive result replaces flag, so one failed deeper batch makes
                        // every level above it return false.
                        if (flag)
                            flag = downloadProjectDataBatch(userid, zoneno, wardno);
                    }else if(statusval.equals("completed")){
                        flag = true;
                    }
                }
            }
        } catch (Exception ex) {
            cf.syncLog(TAG,ex);
            ex.printStackTrace();
        } finally {
            mDbController.close();
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
        return flag;
    }

    /**
     * Plant counterpart of downloadProjectDataBatch: the same query=batch request and recursion,
     * with each non-empty "inprogress" batch saved by savePlantData.
     */
    private boolean downloadPlantDataBatch(String userid, String zoneno, String wardno) throws IOException {

        String projectRequestUrl = "http://" +
                SERVER_IP +
                "/Handlers/AndroidLoginServiceHandler.ashx?" +
                "query=batch" +
                "&device_id=" + sessid +
                "&user_id=" + userid;

        DBController mDbController = new DBController(getApplicationContext());

        boolean flag = false;

        InputStream is = null;
        String json_string = null;

        try {

            URL url = null;

            url = new URL(projectRequestUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            JSONObject jsonParamlog = new JSONObject();
            jsonParamlog.put("zone_no", zoneno);
            jsonParamlog.put("ward_no", wardno);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("data", jsonParamlog.toString());

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(jsonParam.toString().getBytes("UTF-8"));

            os.flush();
            os.close();
            int responseCode = conn.getResponseCode();
            if (responseCode > 1) {
                is = conn.getInputStream();
                json_string = CommonFunctions.getStringFromInputStream(is);

                if (TextUtils.isEmpty(json_string) || json_string.contains("Exception"))
                    return flag;

                modeval = new JSONObject(json_string).getString("mode");
                statusval = new JSONObject(json_string).getString("status");

                if (modeval.equals("batch")) {

                    if (statusval.equals("inprogress")) {
                        JSONArray dataObj = new JSONObject(json_string).getJSONArray("data");
                        if (dataObj.length() == 0) {
                            flag = true;
                        } else {
                            // A false save stops the recursion, and that false travels back to
                            // downloadPlantData and the run outcome.
                            flag = mDbController.savePlantData(json_string);
                        }

                        if (flag)
                            flag = downloadPlantDataBatch(userid, zoneno, wardno);
                    }else if(statusval.equals("completed")){
                        flag = true;
                    }
                }
            }
        } catch (Exception ex) {
            cf.syncLog(TAG,ex);
            ex.printStackTrace();
        } finally {
            mDbController.close();
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
        return flag;
    }

    /**
     * Continues an audit download after an "inprogress" reply, using action=batch on the
     * IllegalTreeCuttingHandler endpoint with the same role-based URL and body as
     * downloadAuditData. It recurses until the server replies "completed", saving each non-empty
     * batch with saveAuditData.
     */
    private boolean downloadAuditDataBatch(String userid, String zoneno, String wardno) throws IOException {

        String projectRequestUrl ="";

        // The role check mirrors downloadAuditData, so every batch request goes to the same URL
        // variant as the first audit request.
        if((role24 == 1)){
            projectRequestUrl = "http://" +
                    SERVER_IP +
                    "/Handlers/IllegalTreeCuttingHandler.ashx?" +
                    "action=" + "batch" +
                    "&userBasedResult=true" +
                    "&device_id=" + sessid +
                    "&user_id=" + userid;

        }else{
            projectRequestUrl = "http://" +
                    SERVER_IP +
                    "/Handlers/IllegalTreeCuttingHandler.ashx?" +
                    "action=" + "batch" +
                    "&device_id=" + sessid +
                    "&user_id=" + userid;
        }

        DBController mDbController = new DBController(getApplicationContext());

        boolean flag = false;

        InputStream is = null;
        String json_string = null;

        try {

            URL url = null;

            url = new URL(projectRequestUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("user_id", JSONObject.NULL);
            jsonParam.put("audit_type", JSONObject.NULL);
            jsonParam.put("status", JSONObject.NULL);
            jsonParam.put("downloadTypeVal", JSONObject.NULL);
            jsonParam.put("fromDate", JSONObject.NULL);
            jsonParam.put("toDate", JSONObject.NULL);
            jsonParam.put("dateFormat", JSONObject.NULL);

            // The field_officer rule matches downloadAuditData: null for role24, the user name for
            // role25, and absent otherwise.
            if((role24 == 1)){
                jsonParam.put("field_officer", JSONObject.NULL);
            }else if((role25 == 1)){
                jsonParam.put("field_officer", mDbController.getLoggedUser().getUserName());
            }

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(jsonParam.toString().getBytes("UTF-8"));

            os.flush();
            os.close();
            int responseCode = conn.getResponseCode();
            if (responseCode > 1) {
                is = conn.getInputStream();
                json_string = CommonFunctions.getStringFromInputStream(is);

                if (TextUtils.isEmpty(json_string) || json_string.contains("Exception"))
                    return flag;

                modeval = new JSONObject(json_string).getString("mode");
                statusval = new JSONObject(json_string).getString("status");

                if (modeval.equals("batch")) {

                    if (statusval.equals("inprogress")) {
                        JSONArray dataObj = new JSONObject(json_string).getJSONArray("data");
                        if (dataObj.length() == 0) {
                            flag = true;
                        } else {
                            flag = mDbController.saveAuditData(json_string);
                        }

                        // Recurses for the next audit batch only after this one was stored or
                        // found empty.
                        if (flag)
                            flag = downloadAuditDataBatch(userid, zoneno, wardno);
                    }else if(statusval.equals("completed")){
                        flag = true;
                    }
                }
            }
        } catch (Exception ex) {
            cf.syncLog(TAG,ex);
            ex.printStackTrace();
        } finally {
            mDbController.close();
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
        return flag;
    }

    /******************Notification**************/
    protected void displayNotification(String title, String body, String ticker) {
        // Posts the in-progress notification: high priority, ongoing so it cannot be swiped away,
        // auto-cancel on tap, and an indeterminate progress bar from setProgress(0, 0, true).
        Log.i("Start", "notification");

        Intent intent = new Intent(this, Download.class);

        // The stack builder object will contain an artificial back stack for
        // the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(Download.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes displayNotification and updateNotification
        // share one PendingIntent, whose contents are refreshed on each call.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // The channel id given here must match the channel created below for the notification to
        // appear on Android O and later.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "M_CH_ID");

        nb.setContentTitle(title);
        nb.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        nb.setContentText(body);
        nb.setTicker(ticker);
        nb.setSmallIcon(R.drawable.pcmc_notify);
        nb.setAutoCancel(true);
        nb.setDefaults(NotificationCompat.DEFAULT_ALL);
        nb.setProgress(0, 0, true);
        nb.setPriority(NotificationCompat.PRIORITY_HIGH);
        nb.setChannelId("M_CH_ID");
        nb.setOngoing(true);
        nb.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        nb.setContentIntent(resultPendingIntent);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification is shown only on an existing channel, so the channel is
        // created before notify; on those versions the lights, vibration and importance set here
        // come from the channel rather than from the builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(
                    "M_CH_ID", "NOTIFICATION_CHANNEL_Download", importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            long[] vibrationPattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            mChannel.setVibrationPattern(vibrationPattern);
            assert mNotificationManager != null;
            nb.setChannelId("M_CH_ID");
            mNotificationManager.createNotificationChannel(mChannel);
        }

        assert mNotificationManager != null;
        // Posting under notificationID replaces any notification already shown with that ID.
        mNotificationManager.notify(notificationID, nb.build());
    }

    protected void cancelNotification() {
        // Requires displayNotification or updateNotification to have run on this instance first,
        // because mNotificationManager is assigned only there.
        Log.i("Cancel", "notification");

        mNotificationManager.cancel(notificationID);
    }

    protected void updateNotification(String title, String body, String ticker) {

        // Builds the final notification under the same ID and channel: not ongoing so the user can
        // dismiss it, no setDefaults call, the default notification sound, and setProgress(0, 0,
        // false) to remove the progress bar.
        Log.i("Update", "notification");

        // The tap target is the same Download activity and back stack as the progress
        // notification.
        Intent notificationIntent = new Intent(this, Download.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(Download.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "M_CH_ID");

        nb.setSmallIcon(R.drawable.pcmc_notify);
        nb.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        nb.setContentTitle(title);
        nb.setContentText(body);
        nb.setTicker(ticker);
        nb.setAutoCancel(true);
        nb.setPriority(NotificationCompat.PRIORITY_HIGH);
        nb.setChannelId("M_CH_ID");
        nb.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        nb.setContentIntent(resultPendingIntent);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created again with the same id and settings so the final notification can
        // be posted even if it runs without displayNotification.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(
                    "M_CH_ID", "NOTIFICATION_CHANNEL_Download", importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            long[] vibrationPattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            mChannel.setVibrationPattern(vibrationPattern);
            assert mNotificationManager != null;
            nb.setChannelId("M_CH_ID");
            mNotificationManager.createNotificationChannel(mChannel);
        }
        assert mNotificationManager != null;
        nb.setProgress(0, 0, false);
        // Replaces the progress notification rather than adding a second one, since both use
        // notificationID.
        mNotificationManager.notify(notificationID, nb.build());
    }

}
