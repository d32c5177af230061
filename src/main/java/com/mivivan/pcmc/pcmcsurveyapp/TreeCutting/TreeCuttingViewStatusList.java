/*
 * Shows a list of tree-cutting requests fetched from the server and filtered by the logged-in
 * user's role flags; tapping a row opens TreeCuttingViewStatus with that request's JSON. onCreate
 * reads the user's identity and role flags from the local database and, when online, starts
 * TreeCuttingListing. Its onPostExecute fills featureListStr (the adapter's rows) and posval (row
 * to record index) from dataArr. In "batch" mode with status "inprogress" it chains
 * TreeCuttingListingBatch, which appends each page to dataArr and starts itself again until the
 * status changes. All these fields are shared by the activity and both tasks, and are written only
 * on the main thread in onPostExecute.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCutting;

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

public class TreeCuttingViewStatusList extends AppCompatActivity {

    /**
     * Local database giving the logged-in user's role flags, session id and name; opened in
     * onCreate before any of them is read.
     */
    DBController db;
    final Context context = this;
    CommonFunctions cf = CommonFunctions.getInstance();

    ListView listView;


    ArrayAdapter<String> adapter;
    /**
     * Backing list for adapter, one "zone - ward - application date" string per visible row; rows
     * are appended in server order, so list position matches the posval keys.
     */
    List<String> featureListStr = new ArrayList<String>();
    String statusval;
    String roleid;
    /**
     * Records of the most recent batch page; each is also copied into dataArr.
     */
    JSONArray dataArrBatch = null;
    /**
     * Scratch object reused for the record being examined in each loop iteration.
     */
    JSONObject dataObj = null;
    /**
     * Selected record as a JSON string, rebuilt on every tap and passed as the "cutdata" extra.
     */
    String SendSelected = null;
    /**
     * Every record received so far, unfiltered; the first response replaces it and batch pages
     * append to it, so indexes stored in posval stay valid.
     */
    JSONArray dataArr;
    String usernm;
    String userid;
    String sessid;
    String modeval;
    /**
     * Role flags parsed from the logged user; the filter branches test them against 1, and role is
     * also forwarded to the detail screen.
     */
    int role = 0;
    int role4 = 0;
    int role8 = 0;
    int role12 = 0;
    int role16 = 0;
    int role20 = 0;

    Long featureid;

    // list position -> index into dataArr
    HashMap<Integer,Integer> posval = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // Must run before cf.getConnectivityStatus() below; any exception here is swallowed and
        // onCreate carries on.
        try {
            CommonFunctions.getInstance().Initialize(getApplicationContext());
        } catch (Exception e) {

        }

        db = new DBController(getApplicationContext());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tree_cutting_view_status_list);
        getSupportActionBar().setTitle(R.string.tree_cutting);

        // parseInt throws NumberFormatException if the stored role id is not a plain integer, and
        // onCreate has no catch around it.
        roleid = db.getLoggedUser().getRoleId().toString();
        role = Integer.parseInt(roleid);

        role4 = Integer.parseInt(db.getLoggedUser().getRole4().toString());
        role8 = Integer.parseInt(db.getLoggedUser().getRole8().toString());
        role12 = Integer.parseInt(db.getLoggedUser().getRole12().toString());
        role16 = Integer.parseInt(db.getLoggedUser().getRole16().toString());
        role20 = Integer.parseInt(db.getLoggedUser().getRole20().toString());


        listView = (ListView) findViewById(android.R.id.list);
        TextView emptyText = (TextView) findViewById(android.R.id.empty);


        // Index 0 holds the user name, which is sent in the URL and body, and index 1 the user id;
        // fewer than two entries would throw here.
        List<String> username =   db.fetchUserName();
        usernm = username.get(0).toString();
        userid = username.get(1).toString();
        sessid = db.getLoggedUser().getSessionid();


        // The list is requested only when connected; offline, a toast is shown and the list stays
        // empty, so emptyText is displayed.
        if (cf.getConnectivityStatus()) {
            String str = "";
            // The task is started before adapter is created below, which works because
            // onPostExecute runs on the main thread only after onCreate has returned.
            TreeCuttingViewStatusList.TreeCuttingListing listingTask = new TreeCuttingViewStatusList.TreeCuttingListing();
            listingTask.execute(str);


        } else {

            Toast.makeText(getApplicationContext(), R.string.internet_connect, Toast.LENGTH_SHORT).show();

        }

        // The empty view shows until the first row is added and the adapter is notified.
        listView.setEmptyView(emptyText);

        // The adapter wraps featureListStr itself, so adding to that list and calling
        // notifyDataSetChanged is how rows appear.
        adapter = new ArrayAdapter<>(context, R.layout.item_text_view, featureListStr);
        listView.setAdapter(adapter);

        listView.setClickable(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row text is read but not used for the lookup; the record is found through
                // posval.
                String str = (String) listView.getItemAtPosition(i);

                // Rows are filtered, so row numbers and dataArr indexes differ; e.g. if records 0
                // and 2 pass the filter, posval is {0:0, 1:2} and tapping row 1 opens record 2.
                int positionval = posval.get(i);

                try {
                    // Round-trips the record through JSONObject to get its string form; on a parse
                    // failure the tap is ignored.
                    SendSelected = new JSONObject(dataArr.get(positionval).toString()).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                Intent intentcut = new Intent(getApplicationContext(), TreeCuttingViewStatus.class);
                intentcut.putExtra("cutdata", SendSelected);
                // The numeric role id goes along so the detail screen can act on it.
                intentcut.putExtra("role", role);
                startActivity(intentcut);

            }
        });



    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the English locale before the activity's resources are
        // resolved.
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
    }

    /**
     * Empties the rows and notifies the adapter; called when the server returns an empty "data"
     * array.
     */
    private void refreshList() {
        featureListStr.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches the first response: the whole list in "single" mode, or the first page in "batch"
     * mode.
     */
    private class TreeCuttingListing extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            InputStream is = null;
            String json_string = null;
            try {
                String requestUrl = "";
                String schema = "http://";

                // When role8 is set, the query also carries userBasedResult=true.
                if(role8 == 1) {
                    requestUrl = schema + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=getTreeCuttingDetails&userBasedResult=true&device_id="+ sessid +"&user_id="+ usernm;
                }else{
                    requestUrl = schema + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=getTreeCuttingDetails&device_id="+ sessid +"&user_id="+ usernm;
                }

                URL url = new URL(requestUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                //set the header to POST
                conn.setRequestMethod("POST");
                //Content-Type must be included in the header
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // The server is asked for JSON, which onPostExecute parses.
                conn.setRequestProperty("Accept", "application/json");
                //to tell the connection object that we will be wrting some data on the server and then will fetch the output result
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // build the JSON request body
                JSONObject jsonParam = new   JSONObject();
                // Filter fields sent as JSON null are left unset; only user_id, request_type and
                // possibly field_officer carry values.
                jsonParam.put("user_id", usernm);
                jsonParam.put("request_type","Tree_Cutting_Request");
                jsonParam.put("status", JSONObject.NULL);
                jsonParam.put("downloadTypeVal",JSONObject.NULL);
                jsonParam.put("fromDate",JSONObject.NULL);
                jsonParam.put("toDate",JSONObject.NULL);
                jsonParam.put("dateFormat",JSONObject.NULL);

                // When role16 is set, the request is limited to records where this user is field
                // officer.
                if(role16 == 1) {
                    jsonParam.put("field_officer",usernm);
                }else{
                    jsonParam.put("field_officer",JSONObject.NULL);
                }



                // Send the request
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());
                os.flush();
                // Closing the output stream finishes the body before the response code is read.
                os.close();


                // Any status code passes this test; for HTTP error codes
                // HttpURLConnection.getInputStream throws IOException, which the generic catch
                // logs, so json_string stays null.
                int response = conn.getResponseCode();
                if (response > 1) {
                    is = conn.getInputStream();
                    // convert inputstream to string
                    json_string = CommonFunctions.getStringFromInputStream(is);
                }
            } catch (SocketTimeoutException e) {

            }
            catch (Exception e) {
                // Both catch paths return null, which onPostExecute treats like an empty reply and
                // leaves the list unchanged.
                e.printStackTrace();

            }
            finally {
                // The input stream is closed on every path where one was opened.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A null or empty result does nothing: no toast, no list change.
                if (TextUtils.isEmpty(result)) {

                }
                else {

                    // The reply must hold string fields "mode" and "status"; if either is missing
                    // a JSONException is thrown and caught at the end, so nothing is shown.
                    modeval = new JSONObject(result).getString("mode");
                    statusval = new JSONObject(result).getString("status");

                    // "single" mode: "data" holds every record, and no further request follows.
                    if(modeval.equals("single")){
                        dataArr = new JSONObject(result).getJSONArray("data");
                        if (dataArr.length() == 0) {
                            // Clears any earlier rows so the empty view appears.
                            refreshList();
                        }
                        else {
                            // The else-if chain means the first matching branch wins and a record
                            // is added at most once; role8 shows every record, while the others
                            // need both a role flag and a status substring.
                            for (int i = 0; i < dataArr.length(); i++) {
                                int batsize = i + 1;
                                dataObj = new JSONObject(dataArr.get(i).toString());

                                if (role8 == 1) {
                                    // The key is featureListStr.size() taken before the add, i.e.
                                    // the row number the new entry is about to get; e.g. with 2
                                    // rows already listed, record i maps to row 2.
                                    posval.put(featureListStr.size(),i);
                                    // Row text joins three fields with " - "; zone 3, ward 12
                                    // gives "3 - 12 - " followed by the application date as the
                                    // server sent it.
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                } else if (role16 == 1 && dataObj.get("status").toString().contains("Surveyor")) {
                                    // role16 sees records whose status contains "Surveyor".
                                    posval.put(featureListStr.size(),i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                }else if (role12 == 1 && (dataObj.get("status").toString().contains("Garden") || dataObj.get("status").toString().contains("Approved By Tree Authority"))) {
                                    // role12 sees "Garden" or "Approved By Tree Authority" here,
                                    // and "Submitted To Admin" and "Payment Deposited" in the two
                                    // branches below.
                                    posval.put(featureListStr.size(),i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                } else if (role20 == 1 && dataObj.get("status").toString().contains("PCMC")) {
                                    // role20 sees records whose status contains "PCMC".
                                    posval.put(featureListStr.size(),i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                } else if (role16 == 1 && dataObj.get("status").toString().contains("Accepted")) {
                                    // A second role16 branch admits "Accepted" records that the
                                    // "Surveyor" test skipped.
                                    posval.put(featureListStr.size(),i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                }else if (role12 == 1 && dataObj.get("status").toString().contains("Submitted To Admin")) {
                                    posval.put(featureListStr.size(),i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                }else if (role12 == 1 && dataObj.get("status").toString().contains("Payment Deposited")) {
                                    posval.put(featureListStr.size(),i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                }
                            }
                            // A single notify after the loop redraws all added rows at once.
                            adapter.notifyDataSetChanged();

                        }

                    }else if(modeval.equals("batch")){
                        // "batch" mode: "data" holds the first page and replaces dataArr; later
                        // pages are appended to it.
                        dataArr = new JSONObject(result).getJSONArray("data");
                        if (dataArr.length() == 0) {
                            refreshList();
                        }
                        else {
                            for (int i = 0; i < dataArr.length(); i++) {
                                int batsize = i + 1;
                                dataObj = new JSONObject(dataArr.get(i).toString());

                                if (role8 == 1) {
                                    posval.put(featureListStr.size(),i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                } else if (role16 == 1 && dataObj.get("status").toString().contains("Surveyor")) {
                                    posval.put(featureListStr.size(),i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                }else if (role12 == 1 && (dataObj.get("status").toString().contains("Garden") || dataObj.get("status").toString().contains("Approved By Tree Authority") || dataObj.get("status").toString().contains("Submitted To Admin") || dataObj.get("status").toString().contains("Payment Deposited"))) {
                                    posval.put(featureListStr.size(),i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                } else if (role20 == 1 && dataObj.get("status").toString().contains("PCMC")) {
                                    posval.put(featureListStr.size(),i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                } else if (role16 == 1 && dataObj.get("status").toString().contains("Accepted")) {
                                    posval.put(featureListStr.size(),i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                }
                            }
                            // Rows from the first page are shown before the next page is
                            // requested.
                            adapter.notifyDataSetChanged();

                        }

                      // "inprogress" means more pages remain, so the batch task is started; any
                      // other status ends loading with this page.
                      if(statusval.equals("inprogress")){
                          String para = "";
                          TreeCuttingViewStatusList.TreeCuttingListingBatch batchTask = new TreeCuttingViewStatusList.TreeCuttingListingBatch();
                          batchTask.execute(para);
                      }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Fetches further pages with action=batch, using the same body and role handling as the first
     * request, and starts itself again while the server reports "inprogress".
     */
    private class TreeCuttingListingBatch extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            InputStream is = null;
            String json_string = null;
            try {
                String requestUrl = "";
                String schema = "http://";

                // As in the first request, role8 adds userBasedResult=true.
                if(role8 == 1) {
                    requestUrl = schema + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=batch&userBasedResult=true&device_id="+ sessid +"&user_id="+ usernm;
                }else{
                    requestUrl = schema + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=batch&device_id="+ sessid +"&user_id="+ usernm;
                }




                URL url = new URL(requestUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                //set the header to POST
                conn.setRequestMethod("POST");
                //Content-Type must be included in the header
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                //to tell the connection object that we will be wrting some data on the server and then will fetch the output result
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // build the JSON request body
                JSONObject jsonParam = new   JSONObject();
                jsonParam.put("user_id", usernm);
                jsonParam.put("request_type","Tree_Cutting_Request");
                jsonParam.put("status", JSONObject.NULL);
                jsonParam.put("downloadTypeVal",JSONObject.NULL);
                jsonParam.put("fromDate",JSONObject.NULL);
                jsonParam.put("toDate",JSONObject.NULL);
                jsonParam.put("dateFormat",JSONObject.NULL);

                // The field_officer value must match the first request so later pages follow the
                // same filter.
                if(role16 == 1) {
                    jsonParam.put("field_officer",usernm);
                }else{
                    jsonParam.put("field_officer",JSONObject.NULL);
                }



                // Send the request
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());
                os.flush();
                os.close();


                // As above, error codes end up in the generic catch and yield null.
                int response = conn.getResponseCode();
                if (response > 1) {
                    is = conn.getInputStream();
                    // convert inputstream to string
                    json_string = CommonFunctions.getStringFromInputStream(is);
                }
            } catch (SocketTimeoutException e) {

            }
            catch (Exception e) {
                // A null result ends the chain, because onPostExecute then starts no new task.
                e.printStackTrace();

            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // An empty reply stops the paging as well.
                if (TextUtils.isEmpty(result)) {

                }
                else {

                    // Both values overwrite the fields set by the first task, which are read
                    // nowhere else afterwards.
                    modeval = new JSONObject(result).getString("mode");
                    statusval = new JSONObject(result).getString("status");

                    if(modeval.equals("batch")){
                        // Only "inprogress" pages are processed and continue the chain;
                        // "completed" or any other status or mode stops it.
                        if(statusval.equals("inprogress")) {
                            dataArrBatch = new JSONObject(result).getJSONArray("data");
                            if (dataArrBatch.length() == 0) {
                                // nothing new in this page: the rows already listed stay
                                adapter.notifyDataSetChanged();
                            } else {
                                // index in dataArr where this batch's items begin
                                int batval = dataArr.length();
                                for (int i = 0; i < dataArrBatch.length(); i++) {
                                    // The index this record gets in dataArr once appended; e.g.
                                    // with 5 records already present, a page of 3 gets indexes 5,
                                    // 6 and 7.
                                    int batsize = batval + i;

                                    dataObj = new JSONObject(dataArrBatch.get(i).toString());

                                    // Appending here keeps dataArr.get(positionval) in the click
                                    // handler valid for rows from later pages.
                                    dataArr.put(dataObj);

                                    if (role8 == 1) {
                                        // The same filter chain as the first request, but with the
                                        // record's dataArr index in place of its index within the
                                        // page.
                                        posval.put(featureListStr.size(),batsize);
                                        featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                    } else if (role16 == 1 && dataObj.get("status").toString().contains("Surveyor")) {
                                        posval.put(featureListStr.size(),batsize);
                                        featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                    } else if (role12 == 1 && (dataObj.get("status").toString().contains("Garden") || dataObj.get("status").toString().contains("Approved By Tree Authority") || dataObj.get("status").toString().contains("Submitted To Admin") || dataObj.get("status").toString().contains("Payment Deposited"))) {
                                        posval.put(featureListStr.size(),batsize);
                                        featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                    } else if (role20 == 1 && dataObj.get("status").toString().contains("PCMC")) {
                                        posval.put(featureListStr.size(),batsize);
                                        featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                    } else if (role16 == 1 && dataObj.get("status").toString().contains("Accepted")) {
                                        posval.put(featureListStr.size(),batsize);
                                        featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString());
                                    }
                                }

                                // One notify per page, after all of its rows are added.
                                adapter.notifyDataSetChanged();

                            }

                            // The next page is requested even when this page was empty, so
                            // requests repeat with no delay until the server stops reporting
                            // "inprogress".
                            String para = "";
                            TreeCuttingViewStatusList.TreeCuttingListingBatch batchTask = new TreeCuttingViewStatusList.TreeCuttingListingBatch();
                            batchTask.execute(para);

                        }else if(statusval.equals("completed")){

                        }
                    }

                }
            } catch (JSONException e) {
                // A malformed page is logged and the chain stops, because the next task is started
                // inside the try.
                e.printStackTrace();
            }


        }
    }



}
