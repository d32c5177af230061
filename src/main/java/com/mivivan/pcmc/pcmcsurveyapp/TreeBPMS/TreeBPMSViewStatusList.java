/*
 * Fetches tree BPMS records from the server, shows the ones the logged-in user's role flags allow,
 * and opens a tapped record in TreeBPMSViewStatus. onCreate reads the role flags, user name and
 * session id through DBController, binds featureListStr to the list through an ArrayAdapter, and
 * starts TreeCuttingListing only when connectivity is reported. The task posts a JSON request
 * shaped by the role flags. On the UI thread it filters the returned array, adding a "zone - ward
 * - create date" label for each kept record and noting its index in posval. A click uses posval to
 * pass the matching raw record on as a JSON string extra.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeBPMS;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreeBPMSViewStatusList extends AppCompatActivity {

    final Context context = this;
    CommonFunctions cf = CommonFunctions.getInstance();
    DBController db;
    ArrayAdapter<String> adapter;
    ListView listView;
    List<String> featureListStr = new ArrayList<String>();
    String usernm;
    String userid;
    Long featureid;
    String sessid;
    String roleid;
    /**
     * Holds the whole server array after onPostExecute, so clicks can read any record by its
     * original index even when it was filtered out of the list.
     */
    JSONArray dataArr = null;
    JSONObject dataObj = null;
    String SendSelected = null;

    /**
     * role carries the parsed role id on to the next screen; each roleN field acts as a flag only
     * when it equals 1.
     */
    int role;
    int role7 = 0;
    int role11 = 0;
    int role15 = 0;
    int role19 = 0;
    int role23 = 0;

    /**
     * Maps a list position to an index in dataArr, because filtering leaves gaps; if only records
     * 0 and 2 pass, posval is {0=0, 1=2}.
     */
    HashMap<Integer, Integer> posval = new HashMap<Integer, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init common functions for the entire app using this
        try {
            // A failed initialization is ignored here, although cf is used below for the
            // connectivity check.
            CommonFunctions.getInstance().Initialize(getApplicationContext());
        } catch (Exception e) {
        }

        db = new DBController(getApplicationContext());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tree_cutting_view_status_list);
        getSupportActionBar().setTitle(R.string.bpmsapproval);
        // These parseInt calls throw NumberFormatException, ending onCreate, if a stored role
        // value is not an integer string.
        roleid = db.getLoggedUser().getRoleId().toString();
        role = Integer.parseInt(roleid);
        role7 = Integer.parseInt(db.getLoggedUser().getRole7().toString());
        role11 = Integer.parseInt(db.getLoggedUser().getRole11().toString());
        role15 = Integer.parseInt(db.getLoggedUser().getRole15().toString());
        role19 = Integer.parseInt(db.getLoggedUser().getRole19().toString());
        role23 = Integer.parseInt(db.getLoggedUser().getRole23().toString());

        listView = (ListView) findViewById(android.R.id.list);
        TextView emptyText = (TextView) findViewById(android.R.id.empty);
        List<String> username = db.fetchUserName();
        // fetchUserName must return at least two entries: index 0 becomes usernm, sent to the
        // server as user_id, and index 1 becomes userid.
        usernm = username.get(0).toString();
        userid = username.get(1).toString();
        sessid = db.getLoggedUser().getSessionid();

        // Without connectivity no request is made, so the list stays empty and the empty view is
        // shown.
        if (cf.getConnectivityStatus()) {
            new TreeCuttingListing().execute("");
        } else {
            Toast.makeText(getApplicationContext(), R.string.internet_connect, Toast.LENGTH_SHORT).show();
        }

        listView.setEmptyView(emptyText);
        // Building the adapter after execute still works: onPostExecute runs on the main thread,
        // so it cannot run until onCreate has returned.
        adapter = new ArrayAdapter<String>(context,
                R.layout.item_text_view, featureListStr);
        listView.setAdapter(adapter);
        listView.setClickable(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // ListView Clicked position
                listView.getItemAtPosition(position);
                // Every list position gets a posval entry when its label is added, so this lookup
                // finds a key for each clickable row.
                int positionval = posval.get(position);

                try {
                    // Serializes the chosen record again; if a JSONException is thrown,
                    // SendSelected keeps its earlier value, which is null before the first
                    // successful click.
                    SendSelected = new JSONObject(dataArr.get(positionval).toString()).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intentcut = new Intent(getApplicationContext(), TreeBPMSViewStatus.class);
                intentcut.putExtra("bpmsdata", SendSelected);
                intentcut.putExtra("role", role);
                startActivity(intentcut);
            }
        });

    }

    /**
     * Empties the shown list and tells the adapter, used when the server returns an empty data
     * array.
     */
    private void refreshList() {
        featureListStr.clear();

        adapter.notifyDataSetChanged();
    }

    private class TreeCuttingListing extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... str) {
            String json_string = null;
            InputStream is = null;

            try {
                // The session id travels as device_id and the user name as user_id; with role11
                // set, the request also carries userBasedResult=true.
                String requestUrl = "http://" + CommonFunctions.SERVER_IP + "/Handlers/BPMSDataHandler.ashx?action=getBPMSData&device_id=" + sessid + "&user_id=" + usernm;
                if (role11 == 1) {
                    requestUrl = "http://" + CommonFunctions.SERVER_IP + "/Handlers/BPMSDataHandler.ashx?action=getBPMSData&userBasedResult=true&device_id=" + sessid + "&user_id=" + usernm;
                }
                URL url = new URL(requestUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // Unused filters are set to JSONObject.NULL so their keys appear in the body as
                // null instead of being left out.
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("user_id", usernm);
                jsonParam.put("request_type", "Tree_BPMS_Request");
                jsonParam.put("status", JSONObject.NULL);
                jsonParam.put("downloadTypeVal", JSONObject.NULL);
                jsonParam.put("fromDate", JSONObject.NULL);
                jsonParam.put("toDate", JSONObject.NULL);
                jsonParam.put("dateFormat", JSONObject.NULL);

                // Only role19 users send their own name as field_officer; everyone else sends
                // null.
                if (role19 == 1) {
                    jsonParam.put("field_officer", usernm);
                } else {
                    jsonParam.put("field_officer", JSONObject.NULL);
                }

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();
                // Any status other than 200 leaves json_string null, which onPostExecute reports
                // with a toast.
                int response = conn.getResponseCode();

                if (response == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);
                }
            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
                // Timeouts are caught silently just above; both catch paths end with a null
                // return.
                e.printStackTrace();
            } finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // A null or empty response, meaning no usable reply, gets the unable-to-load
                // toast.
                if (response != null && !TextUtils.isEmpty(response)) {
                    JSONObject responseJson = new JSONObject(response);
                    // A reply without a "data" array throws JSONException, caught below, so the
                    // list is left unchanged and no toast appears.
                    dataArr = responseJson.getJSONArray("data");
                    if (dataArr.length() == 0) {
                        refreshList();
                    } else {
                        // The branches are tried in order and only the first match adds a record,
                        // so each record appears at most once; with role19 and role15 both 1, a
                        // status containing both "Surveyor" and "Garden" is added once, by the
                        // Surveyor branch.
                        for (int i = 0; i < dataArr.length(); i++) {
                            dataObj = new JSONObject(dataArr.get(i).toString());
                            if (role11 == 1) {
                                // The size before the add is the position the new label will take,
                                // so the posval key and the list row stay aligned.
                                posval.put(featureListStr.size(), i);
                                featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("create_date").toString());
                            } else if (role19 == 1 && dataObj.get("status").toString().contains("Surveyor")) {
                                posval.put(featureListStr.size(), i);
                                featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("create_date").toString());
                            } else if (role15 == 1 && dataObj.get("status").toString().contains("Garden")) {
                                posval.put(featureListStr.size(), i);
                                featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("create_date").toString());
                            } else if (role23 == 1 && dataObj.get("status").toString().contains("PCMC")) {
                                posval.put(featureListStr.size(), i);
                                featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("create_date").toString());
                            } else if (role19 == 1 && dataObj.get("status").toString().contains("Accepted")) {
                                posval.put(featureListStr.size(), i);
                                featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("create_date").toString());
                            }
                        }
                        // Notified once after the loop instead of once per added row.
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.unabledata, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Forces the English locale for this screen whatever the device language is.
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
    }
}
