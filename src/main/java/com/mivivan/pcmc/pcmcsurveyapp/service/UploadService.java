/*
 * Uploads every completed census and plantation feature, then any pending audit comments, as
 * multipart POSTs on a background worker. It reports the outcome three ways: a notification, a
 * result code on the caller's ResultReceiver, and a broadcast. onHandleIntent drives the run,
 * uploadRecord gathers one feature's existing media files and JSON, and post sends a single
 * request. post also bumps the shared sent and failed counters that decide the final status. The
 * intent must carry the user and session ids, because post puts them into every request URL. One
 * fixed notification id is reused, so the ongoing "uploading" notice is replaced by the final
 * message.
 */
package com.mivivan.pcmc.pcmcsurveyapp.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mivivan.pcmc.pcmcsurveyapp.LandingPageActivity;
import com.mivivan.pcmc.pcmcsurveyapp.R;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Feature;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Media;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;
import com.mivivan.pcmc.pcmcsurveyapp.util.MultipartUtility;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UploadService extends IntentService {

    /**
     * Result codes sent to the receiver; onHandleIntent picks exactly one of the three for each
     * run.
     */
    public static final int STATUS_FINISHED = 3;
    public static final int STATUS_ERROR = 4;
    public static final int STATUS_NO_DATA = 5;
    private static final String TAG = "UploadService";
    /**
     * The same id is used for the start and end notifications, so the second replaces the first
     * instead of stacking.
     */
    private int notificationID = 101;
    String sessid = "", userid = "";
    /**
     * Per-run counts of successful and unsuccessful requests, covering features and the
     * audit-comment batch alike; they are reset at the start of each intent.
     */
    int sent, failed;
    DBController db;
    CommonFunctions cf = CommonFunctions.getInstance();

    public UploadService() {
        super(UploadService.class.getName());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The shared helper needs a context before cf.syncLog can write its log file later in
            // this run.
            CommonFunctions.getInstance().Initialize(getApplicationContext());
        } catch (Exception ex) {
        }
        Log.d(TAG, "Service Started!");
        // May be null when the caller passes no receiver; the result then reaches listeners only
        // through the notification and the broadcast.
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        userid = intent.getStringExtra("userid");
        sessid = intent.getStringExtra("sessionid");
        // The service instance can handle several intents one after another, so counters left from
        // the previous run must be cleared here.
        sent = 0;
        failed = 0;
        showNotification(getString(R.string.uploading_data), true);
        db = new DBController(getApplicationContext());
        int result;
        try {
            // Census features are sent before plantation ones, one request per feature, so a
            // rejected feature does not stop the rest; only a thrown exception ends the loop.
            for (String stype : new String[]{"census", "plant"}) {
                for (Feature f : db.fetchFeatures(stype, "completed")) {
                    uploadRecord(stype, f.getFeatureid());
                }
            }
            // All pending audit comments go in one request with no files, and they are marked
            // uploaded only when that request succeeds.
            JSONArray comments = db.fetchPendingAuditComments();
            if (comments.length() > 0) {
                if (post("uploadAuditComments", comments.toString(), new ArrayList<File>())) {
                    db.updateAuditCommentsUploaded();
                }
            }
            // Any failure wins over any success. With sent=3 and failed=1 the result is
            // STATUS_ERROR; with sent=0 and failed=0 it is STATUS_NO_DATA; with sent=2 and
            // failed=0 it is STATUS_FINISHED.
            result = failed > 0 ? STATUS_ERROR : sent == 0 ? STATUS_NO_DATA : STATUS_FINISHED;
        } catch (Exception e) {
            cf.syncLog(TAG, e);
            result = STATUS_ERROR;
        }
        // Closed before reporting, so receivers that read the database see every status update
        // already written.
        db.close();
        showNotification(getString(result == STATUS_FINISHED ? R.string.DataUploadedSuccessfully
                : result == STATUS_ERROR ? R.string.ErrorInUploadingData : R.string.NoDataPendingforUpload), false);
        if (receiver != null) {
            receiver.send(result, Bundle.EMPTY);
        }
        // The broadcast carries no extras; listeners learn the new state by reading the database
        // again.
        sendBroadcast(new Intent("com.mivivan.pcmc.pcmcsurveyapp"));
        Log.d(TAG, "Service Stopping!");
    }

    private void uploadRecord(String stype, Long featureid) throws Exception {
        List<File> files = new ArrayList<>();
        // Media rows whose file no longer exists are dropped, and the feature is still sent
        // without them.
        for (Media m : db.fetchMedia(stype, featureid)) {
            File file = new File(m.getMediaPath());
            if (file.exists()) {
                files.add(file);
            }
        }
        String action = stype.equals("census") ? "uploadCensusData" : "uploadPlantationData";
        // Only a successful reply moves the feature out of "completed", so a rejected feature is
        // picked up again on the next run.
        if (post(action, db.fetchFeatureJson(stype, featureid).toString(), files)) {
            db.updateFeatureStatus(stype, featureid, "uploaded");
        }
    }

    /**
     * A reply counts as success only if it contains "SUCCESS" and not "Exception". For example,
     * "SUCCESS" returns true, while "SUCCESS Exception: timeout" or "ERROR" returns false. An
     * IOException propagates without touching either counter.
     */
    private boolean post(String action, String data, List<File> files) throws IOException {
        MultipartUtility multipart = new MultipartUtility("http://" + CommonFunctions.SERVER_IP
                + "/Handlers/TreeCuttingPermissionHandler.ashx?action=" + action
                + "&device_id=" + sessid + "&user_id=" + userid, "UTF-8");
        multipart.addFormField("data", data);
        for (File file : files) {
            multipart.addFilePart("file", file);
        }
        String response = multipart.finish();
        Log.d(TAG, action + ": " + response);
        if (response.contains("SUCCESS") && !response.contains("Exception")) {
            sent++;
            return true;
        }
        failed++;
        return false;
    }

    private void showNotification(String body, boolean ongoing) {
        // Tapping the notification opens LandingPageActivity; FLAG_UPDATE_CURRENT reuses any
        // existing PendingIntent for the same target.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, LandingPageActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a channel is required before notify; creating an already existing channel
        // again does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("M_CH_ID",
                    "NOTIFICATION_CHANNEL_Download", NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "M_CH_ID");
        nb.setSmallIcon(R.drawable.pcmc_notify);
        nb.setContentTitle("PCMC");
        nb.setContentText(body);
        nb.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        nb.setTicker(body);
        nb.setAutoCancel(true);
        nb.setOngoing(ongoing);
        // Shows an indeterminate bar only while ongoing; passing false with zero values removes
        // the bar from the final message.
        nb.setProgress(0, 0, ongoing);
        nb.setPriority(NotificationCompat.PRIORITY_HIGH);
        nb.setContentIntent(pendingIntent);
        manager.notify(notificationID, nb.build());
    }
}
