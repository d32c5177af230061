/*
 * Turns the map screen's start-form action into a direct tree-cutting request instead of opening a
 * form. startForm shows a progress dialog the user can't cancel and runs SaveTreeCuttingRequest.
 * That task builds a JSON body from the intent extras plus requestType, posts it with the logged
 * user's session id and name, and reports the result as a toast. requestType and title are
 * protected fields, so a subclass can replace them in an instance initializer before onCreate
 * reads them.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCutting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.CaptureDataMapActivity;
import com.mivivan.pcmc.pcmcsurveyapp.R;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureDataMapTreeCuttingActivity extends CaptureDataMapActivity {
    /**
     * Sent as request_type in the request body; CaptureDataMapTreeCuttingFlexActivity replaces it.
     */
    protected String requestType = "Tree_Cutting_Request";
    /**
     * Read in onCreate, which runs after every initializer, so a subclass's value is the one
     * shown.
     */
    protected int title = R.string.tree_cutting;
    CommonFunctions cf = CommonFunctions.getInstance();
    ProgressDialog treeProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize runs before startForm can call getConnectivityStatus.
        cf.Initialize(getApplicationContext());
        getSupportActionBar().setTitle(title);
        ((Button) findViewById(R.id.btn_startform)).setText(R.string.wf_send_request);
    }

    @Override
    protected boolean downloadedWardOnly() {
        return false;
    }

    @Override
    protected void startForm(Intent intent) {
        // Without connectivity only a toast appears and nothing is sent.
        if (cf.getConnectivityStatus()) {
            treeProgressDialog = ProgressDialog.show(new ContextThemeWrapper(context, android.R.style.Theme_Holo), null, getResources().getString(R.string.request_submit), true);
            // The dialog stays up until onPostExecute dismisses it, which blocks a second submit
            // while one is in flight.
            treeProgressDialog.setCancelable(false);
            new SaveTreeCuttingRequest().execute(intent);
        } else {
            Toast.makeText(getApplicationContext(), R.string.internet_connect, Toast.LENGTH_SHORT).show();
        }
    }

    private class SaveTreeCuttingRequest extends AsyncTask<Intent, Integer, String> {
        @Override
        protected String doInBackground(Intent... intents) {
            // Bundle.getDouble returns 0.0 when tlat or tlon is missing, so those coordinates are
            // then sent as 0.
            Bundle extras = intents[0].getExtras();
            DBController db = new DBController(context);
            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("request_type", requestType);
                jsonParam.put("zone", extras.getString("tzone"));
                jsonParam.put("ward", extras.getString("tward"));
                jsonParam.put("latitude", extras.getDouble("tlat"));
                jsonParam.put("longitude", extras.getDouble("tlon"));
                jsonParam.put("request_date", extras.getString("tdate"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Posts to the saveTreeCuttingRequest action, with the session id as device_id and the
            // user name as user_id; each getLoggedUser call reads the USER table again.
            return CommonFunctions.postJson("http://" + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=saveTreeCuttingRequest&device_id="
                    + db.getLoggedUser().getSessionid() + "&user_id=" + db.getLoggedUser().getUserName(), jsonParam.toString());
        }

        @Override
        protected void onPostExecute(String response) {
            // The dialog is dismissed first, so it closes on every outcome; an empty or null
            // response shows no toast at all.
            treeProgressDialog.dismiss();
            if (!TextUtils.isEmpty(response)) {
                // Any response text containing SUCCESS counts as accepted.
                if (response.contains("SUCCESS")) {
                    Toast.makeText(getApplicationContext(), R.string.request_send, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
