/*
 * Fetches tree-cutting requests from a server handler, keeps only those the logged user's role
 * flags allow, and lists each as "zone - ward - application date"; tapping a row opens
 * TreeCuttingFlexViewStatus with that record's full JSON. onCreate reads the role flags and user
 * name, then starts TreeCuttingListing, whose response either holds the whole list ("single" mode)
 * or a first page ("batch" mode). In batch mode TreeCuttingListingBatch re-starts itself after
 * each page while the server reports "inprogress", appending every page to dataArr. featureListStr
 * (shown by the adapter), dataArr (every record received, shown or not) and posval (list position
 * to dataArr index) are shared by both tasks and the click handler, and must stay in step.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingFlex;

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

public class TreeCuttingFlexViewStatusList extends AppCompatActivity {
    final Context context = this;
    ListView listView;
    DBController db;
    Long featureid;

    CommonFunctions cf = CommonFunctions.getInstance();
    String usernm, userid, sessid, roleid, modeval,statusval;
    /**
     * Backs the ArrayAdapter directly, so adding strings here and then calling
     * notifyDataSetChanged is what makes new rows appear.
     */
    List<String> featureListStr = new ArrayList<>();
    ArrayAdapter<String> adapter;
    /**
     * dataArr accumulates every received record in server order, including ones the role filter
     * hides; dataArrBatch holds only the most recent batch page.
     */
    JSONArray dataArr, dataArrBatch = null;
    JSONObject dataObj = null;
    /**
     * JSON text of the last tapped record, passed to the detail screen.
     */
    String SendSelected = null;
    /**
     * Numeric role id, forwarded unchanged to the detail screen as the "role" extra.
     */
    int role = 0;
    /**
     * Each flag is compared with 1; together they pick the URL, the field_officer value and which
     * statuses are listed.
     */
    int role5 = 0, role9 = 0, role13 = 0, role17 = 0, role21 = 0;
    /**
     * Maps a visible list position to an index in dataArr, needed because hidden records leave
     * gaps; e.g. if only records 0 and 2 pass the filter, posval is {0→0, 1→2}.
     */
    HashMap<Integer, Integer> posval = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Any exception from initialisation is swallowed, so the screen still opens.
            CommonFunctions.getInstance().Initialize(this.getApplicationContext());
        } catch (Exception e) {
        }

        db = new DBController(getApplicationContext());

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_tree_cutting_view_status_list);

        getSupportActionBar().setTitle(R.string.cutting_flex);


        // parseInt throws NumberFormatException if the stored role id is not a plain integer,
        // which would end onCreate.
        roleid = db.getLoggedUser().getRoleId().toString();
        role = Integer.parseInt(roleid);

        // Flags are read once here; both tasks use these values for the life of the activity.
        role5 = Integer.parseInt(db.getLoggedUser().getRole5().toString());
        role9 = Integer.parseInt(db.getLoggedUser().getRole9().toString());
        role13 = Integer.parseInt(db.getLoggedUser().getRole13().toString());
        role17 = Integer.parseInt(db.getLoggedUser().getRole17().toString());
        role21 = Integer.parseInt(db.getLoggedUser().getRole21().toString());

        listView = (ListView) findViewById(android.R.id.list);
        TextView emptyText = (TextView)findViewById(android.R.id.empty);

        // The list needs at least two entries; index 0 is the name sent as user_id in every
        // request.
        List<String> username = db.fetchUserName();
        usernm = username.get(0).toString();
        userid = username.get(1).toString();
        sessid = db.getLoggedUser().getSessionid();

        // Without connectivity no request is made and the list stays empty, so the empty view
        // below is shown.
        if (cf.getConnectivityStatus()) {
            String asyncparam = "";
            // The task starts before the adapter exists; this works because onPostExecute runs on
            // the main thread, which cannot happen until onCreate has returned.
            new TreeCuttingListing().execute(asyncparam);
        } else {
            Toast.makeText(getApplicationContext(), R.string.internet_connect, Toast.LENGTH_SHORT).show();
        }

        listView.setEmptyView(emptyText);

        // The adapter wraps featureListStr itself rather than a copy, so both tasks update it
        // through that list.
        adapter = new ArrayAdapter<String>(context, R.layout.item_text_view, featureListStr);
        listView.setAdapter(adapter);

        listView.setClickable(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Object o = listView.getItemAtPosition(position);
                // Translates the tapped row into its dataArr index; e.g. row 1 with posval {0→0,
                // 1→2} reads dataArr record 2.
                int positionval = posval.get(position);
                try {
                    // Re-parses the stored record so a JSON string is sent; if that fails the tap
                    // is ignored.
                    JSONObject jo = new JSONObject(dataArr.get(positionval).toString());
                    SendSelected = jo.toString();

                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                // The detail screen receives the whole record as the "cutdata" string extra plus
                // the numeric role.
                Intent intentcut = new Intent(getApplicationContext(), TreeCuttingFlexViewStatus.class);
                intentcut.putExtra("cutdata", SendSelected);
                intentcut.putExtra("role", role);
                startActivity(intentcut);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Forces English resources for this activity whatever the device locale.
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
    }




    /**
     * Used when the server returns an empty data array; only the visible rows are cleared, while
     * posval and dataArr keep whatever they held.
     */
    private void refreshList() {
        featureListStr.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * First request: the network call runs on a background thread, and parsing, filtering and list
     * updates run in onPostExecute on the main thread.
     */
    private class TreeCuttingListing extends AsyncTask<String, Integer, String> {

        /**
         * Returns the raw response body, or null if the request fails at any step.
         */
        protected String doInBackground(String... arg0) {
            String json_string = null;
            InputStream is = null;

            try {
                String strURL = "";
                // Role-9 users get userBasedResult=true added; otherwise the query is the same,
                // with the session id as device_id and the user name as user_id.
                if (role9 == 1) {
                    strURL = "http://" + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=getTreeCuttingDetails&userBasedResult=true&device_id=" + sessid + "&user_id=" + usernm;
                } else {
                    strURL = "http://" + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=getTreeCuttingDetails&device_id=" + sessid + "&user_id=" + usernm;
                }

                URL obj = new URL(strURL);
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();

                // POST with a JSON body; setDoOutput must be true before getOutputStream can be
                // used.
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // Every body field is fixed except field_officer, which is the user name when
                // role17 is 1 and JSON null otherwise.
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("user_id", usernm);
                jsonParam.put("request_type", "Tree_Cutting_Request_Flex");
                jsonParam.put("status", JSONObject.NULL);
                jsonParam.put("downloadTypeVal", JSONObject.NULL);
                jsonParam.put("fromDate", JSONObject.NULL);
                jsonParam.put("toDate", JSONObject.NULL);
                jsonParam.put("dateFormat", JSONObject.NULL);
                if(role17 ==1){
                    jsonParam.put("field_officer", usernm);
                }else{
                    jsonParam.put("field_officer", JSONObject.NULL);
                }

                // writeBytes writes only the low eight bits of each char, so the body arrives as
                // written only for characters up to U+00FF.
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                // Blocks until the status line arrives; for 4xx/5xx codes getInputStream throws
                // IOException, which is caught below and leaves the result null.
                int response = conn.getResponseCode();

                if (response > 1) {
                    is = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);

                }
            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the response stream whether reading succeeded or failed.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Null or empty results are ignored by onPostExecute, leaving the list unchanged.
            return json_string;
        }

        /**
         * "mode" decides the path: "single" is a complete list, "batch" is a first page followed
         * by paged requests; any other mode changes nothing.
         */
        protected void onPostExecute(final String response) {
            try {
                if (!TextUtils.isEmpty(response)) {
                    // getString throws JSONException when "mode" or "status" is missing; the catch
                    // at the end then leaves the list as it was.
                    modeval = new JSONObject(response).getString("mode");
                    statusval = new JSONObject(response).getString("status");

                    // Single-mode filter: role-9 users see every record; otherwise the first
                    // matching role/status branch adds it, and a record is added at most once.
                    if (modeval.equals("single")) {
                        dataArr = new JSONObject(response).getJSONArray("data");
                        if (dataArr.length() == 0) {
                            refreshList();
                        } else {
                            for (int i = 0; i < dataArr.length(); i++) {
                                int j = i + 1;
                                // Copies the element into a fresh JSONObject by printing and
                                // re-parsing it.
                                dataObj = new JSONObject(dataArr.get(i).toString());

                                if (role9 == 1) {
                                    // The key is the current list size, i.e. the position the row
                                    // is about to take, so it must be recorded before the add.
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));
                                } else if ((role17 == 1) && (dataObj.get("status").toString().contains("Surveyor"))) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));
                                } else if ((role13 == 1) && ((dataObj.get("status").toString().contains("Garden")) || (dataObj.get("status").toString().contains("Approved By Tree Authority")))) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));
                                } else if ((role21 == 1) && (dataObj.get("status").toString().contains("PCMC"))) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));
                                } else if ((role17 == 1) && (dataObj.get("status").toString().contains("Accepted"))) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));
                                } else if ((role13 == 1) && (dataObj.get("status").toString().contains("Submitted To Admin"))) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));
                                } else if ((role13 == 1) && (dataObj.get("status").toString().contains("Payment Deposited"))) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));

                                }
                            }
                            // One redraw after the whole loop rather than one per row.
                            adapter.notifyDataSetChanged();
                        }
                    } else if (modeval.equals("batch")) {
                        // Batch mode: this is only the first page; later pages are appended by
                        // TreeCuttingListingBatch.
                        dataArr = new JSONObject(response).getJSONArray("data");

                        if (dataArr.length() == 0) {
                            refreshList();
                        } else {
                            for (int i = 0; i < dataArr.length(); i++) {
                                int j = i + 1;
                                dataObj = new JSONObject(dataArr.get(i).toString());

                                if (role9 == 1) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));
                                } else if ((role17 == 1) && (dataObj.get("status").toString().contains("Surveyor"))) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));
                                } else if ((role13 == 1) && ((dataObj.get("status").toString().contains("Garden")) || (dataObj.get("status").toString().contains("Approved By Tree Authority")) || (dataObj.get("status").toString().contains("Submitted To Admin")) || (dataObj.get("status").toString().contains("Payment Deposited")))) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));
                                } else if ((role21 == 1) && (dataObj.get("status").toString().contains("PCMC"))) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));
                                } else if ((role17 == 1) && (dataObj.get("status").toString().contains("Accepted"))) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                        // Paging starts whenever the server reports "inprogress", even if this
                        // first page was empty.
                        if (statusval.equals("inprogress")) {
                            String asyncparam = "";
                            new TreeCuttingListingBatch().execute(asyncparam);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends the same request body to action=batch; each completed page starts the next request, so
     * only one page request is in flight at a time.
     */
    private class TreeCuttingListingBatch extends AsyncTask<String, Integer, String> {

        protected String doInBackground(String... arg0) {
            String json_string = null;
            InputStream is = null;

            try {
                String strURL = "";
                // The URL differs by role9 in the same way as in the first request.
                if (role9 == 1) {
                    strURL = "http://" + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=batch&userBasedResult=true&device_id=" + sessid + "&user_id=" + usernm;
                } else {
                    strURL = "http://" + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=batch&device_id=" + sessid + "&user_id=" + usernm;
                }
                URL obj = new URL(strURL);
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("user_id", usernm);
                jsonParam.put("request_type", "Tree_Cutting_Request_Flex");
                jsonParam.put("status", JSONObject.NULL);
                jsonParam.put("downloadTypeVal", JSONObject.NULL);
                jsonParam.put("fromDate", JSONObject.NULL);
                jsonParam.put("toDate", JSONObject.NULL);
                jsonParam.put("dateFormat", JSONObject.NULL);
                if(role17 ==1){
                    jsonParam.put("field_officer", usernm);
                }else{
                    jsonParam.put("field_officer", JSONObject.NULL);
                }

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                // The same response handling as the first request applies: failure yields null and
                // the chain of requests stops.
                int response = conn.getResponseCode();

                if (response > 1) {
                    is = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);

                }
            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return json_string;
        }

        /**
         * Only a "batch" response whose status is "inprogress" adds rows and schedules the next
         * page.
         */
        protected void onPostExecute(final String response) {
            try {
                if (!TextUtils.isEmpty(response)) {
                    modeval = new JSONObject(response).getString("mode");
                    statusval = new JSONObject(response).getString("status");
                    if (modeval.equals("batch")) {
                        if (statusval.equals("inprogress")) {
                            // A response with status "completed" ends the chain, and its data
                            // array is not read.
                            dataArrBatch = new JSONObject(response).getJSONArray("data");
                            if (dataArrBatch.length() == 0) {
                                // nothing new in this page: the rows already listed stay
                                adapter.notifyDataSetChanged();
                            } else {

                                // index in dataArr at which this batch's entries get appended
                                int batval = dataArr.length();

                                for (int i = 0; i < dataArrBatch.length(); i++) {
                                    // Index this record will have in dataArr once appended; e.g.
                                    // if dataArr held 10 records, page item i=2 becomes index 12.
                                    int batsize = batval + i;
                                    int j = i + 1;
                                    dataObj = new JSONObject(dataArrBatch.get(i).toString());
                                    // Every record is appended, even ones the filter hides, so
                                    // batsize stays equal to the record's real dataArr index.
                                    dataArr.put(dataObj);
                                    if (role9 == 1) {
                                        // The stored index points into the combined dataArr, so
                                        // taps on rows from later pages read the right record.
                                        posval.put(featureListStr.size(), batsize);
                                        featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));
                                    } else if ((role17 == 1) && (dataObj.get("status").toString().contains("Surveyor"))) {
                                        posval.put(featureListStr.size(), batsize);
                                        featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));
                                    } else if ((role13 == 1) && ((dataObj.get("status").toString().contains("Garden")) || (dataObj.get("status").toString().contains("Approved By Tree Authority")) || (dataObj.get("status").toString().contains("Submitted To Admin")) || (dataObj.get("status").toString().contains("Payment Deposited")))) {
                                        posval.put(featureListStr.size(), batsize);
                                        featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));
                                    } else if ((role21 == 1) && (dataObj.get("status").toString().contains("PCMC"))) {
                                        posval.put(featureListStr.size(), batsize);
                                        featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));
                                    } else if ((role17 == 1) && (dataObj.get("status").toString().contains("Accepted"))) {
                                        posval.put(featureListStr.size(), batsize);
                                        featureListStr.add(featureListStr.size(), (dataObj.get("zone_number").toString() + " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("application_date").toString()));
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                            // The next page is requested even after an empty page; the loop ends
                            // only when the status is not "inprogress", the response is empty, or
                            // parsing fails.
                            String asyncparam = "";
                            new TreeCuttingListingBatch().execute(asyncparam);
                        } else if (statusval.equals("completed")) {

                        }
                    }
                }
            } catch (JSONException e) {
                // A parse error also stops paging, because the next request is only started inside
                // the try.
                e.printStackTrace();
            }
        }

    }
}
