/*
 * Shows tree transplantation requests fetched from the server as a list of tree ids and opens the
 * detail screen for a tapped row. onCreate reads the logged-in user's name, session id and role
 * flags from DBController, then starts TreeCuttingListing when a connection is available. That
 * task's onPostExecute fills featureListStr, which backs the adapter, and records in posval which
 * dataArr index each list row came from. When the server answers in batch mode with status
 * inprogress, TreeCuttingListingBatch keeps requesting further pages and appends them to dataArr
 * and the list until the status changes. The click listener uses posval and dataArr to send the
 * chosen row as JSON to TreeTransplantationViewStatus.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCutting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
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

public class TreeTransplantationViewStatusList extends AppCompatActivity {

    final Context context = this;

    //common functions.
    CommonFunctions cf = CommonFunctions.getInstance();
    Long featureid;
    DBController db;
    /**
     * Tree ids shown in the ListView; the adapter wraps this same list object, so rows added or
     * cleared here appear once notifyDataSetChanged is called.
     */
    List<String> featureListStr = new ArrayList<String>();
    ArrayAdapter<String> adapter;
    ListView listView;
    String usernm;
    String roleid;
    String userid, sessid, modeval, statusval;
    /**
     * Every row received so far, set by the first request and extended by each batch page; indexes
     * stored in posval point into it.
     */
    JSONArray dataArr;
    /**
     * Holds only the latest batch page; its rows are copied into dataArr.
     */
    JSONArray dataArrBatch = null;
    JSONObject dataObj = null;
    String SendSelected = null;
    /**
     * Role values parsed in onCreate, where 1 means the flag is set: role8 adds
     * userBasedResult=true to both URLs, role16 sends the user name as field_officer, and rows are
     * listed only when role8, role16, role12 or role20 is 1.
     */
    int role = 0, role4 = 0, role8 = 0, role12 = 0, role16 = 0, role20 = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Exceptions from Initialize are ignored so the screen still builds.
            cf.Initialize(getApplicationContext());
        } catch (Exception e) {

        }

        db = new DBController(getApplicationContext());
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tree_transplantation_view_status_list);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle(R.string.tree_cutting);
        // Integer.parseInt throws NumberFormatException for a non-numeric value, and nothing here
        // catches it.
        roleid = db.getLoggedUser().getRoleId().toString();
        role = Integer.parseInt(roleid);
        role4 = Integer.parseInt(db.getLoggedUser().getRole4().toString());
        role8 = Integer.parseInt(db.getLoggedUser().getRole8().toString());
        role12 = Integer.parseInt(db.getLoggedUser().getRole12().toString());
        role16 = Integer.parseInt(db.getLoggedUser().getRole16().toString());
        role20 = Integer.parseInt(db.getLoggedUser().getRole20().toString());
        listView = (ListView) findViewById(android.R.id.list);
        TextView emptyText = (TextView) findViewById(android.R.id.empty);
        // Index 0 is the user name, sent as user_id in the URL and request body; index 1 is the
        // user id.
        List<String> username = db.fetchUserName();
        usernm = username.get(0).toString();
        userid = username.get(1).toString();
        sessid = db.getLoggedUser().getSessionid();
        // Without a connection no request is made, so the list stays empty and emptyText is shown.
        if (cf.getConnectivityStatus()) {
            new TreeCuttingListing().execute("");

        } else {
            Toast.makeText(getApplicationContext(), R.string.internet_connect, Toast.LENGTH_SHORT).show();
        }
        // setting empty view
        listView.setEmptyView(emptyText);
        // Initializing the adapter over the tree id list
        adapter = new ArrayAdapter<String>(context, R.layout.item_text_view, featureListStr);
        // Set the ArrayAdapter as the ListView's adapter.
        listView.setAdapter(adapter);

        listView.setClickable(true);

        //item listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                listView.getItemAtPosition(position);
                // map the list position to the index in dataArr
                int positionval = posval.get(position);

                // If the stored row can't be read as a JSON object the error is logged and no
                // screen opens.
                try {
                    SendSelected = new JSONObject(dataArr.get(positionval).toString()).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // The detail screen receives the row JSON under cutdata and the numeric role id
                // under role.
                Intent intentcut = new Intent(getApplicationContext(), TreeTransplantationViewStatus.class);
                intentcut.putExtra("cutdata", SendSelected);
                intentcut.putExtra("role", role);
                startActivity(intentcut);
            }
        });
    }

    /**
     * Keyed by ListView position with the dataArr index as value; filled by both tasks'
     * onPostExecute and read by the click listener.
     */
    HashMap<Integer, Integer> posval = new HashMap<Integer, Integer>();

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is replaced by what LocaleHelper.onAttach returns for "en" before the
        // activity uses it.
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }

    /**
     * Used when the server returns an empty data array, so the ListView falls back to its empty
     * view.
     */
    private void refreshList() {
        featureListStr.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * First request: the HTTP call runs in doInBackground off the main thread; onPostExecute runs
     * on the main thread only after onCreate has returned, so the adapter already exists when it
     * fills the list.
     */
    private class TreeCuttingListing extends AsyncTask<String, Integer, String> {

        /**
         * Returns the response body, or null when the request fails for any reason.
         */
        protected String doInBackground(String... param) {
            String json_string = null;
            InputStream is = null;
            String url_select = "http://" + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=getTreeCuttingDetails&device_id=" +
                    sessid + "&user_id=" + usernm;

            // When role8 is 1 the same action is called with userBasedResult=true added.
            if (role8 == 1) {
                url_select = "http://" + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=getTreeCuttingDetails&userBasedResult=true&device_id=" +
                        sessid + "&user_id=" + usernm;
            }

            // Any failure, a socket timeout included, leaves json_string null, so onPostExecute
            // skips everything and the list is unchanged.
            try {
                URL url = new URL(url_select);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("user_id", usernm);
                jsonParam.put("request_type", "Tree_Cutting_Request_Transplant");
                jsonParam.put("status", JSONObject.NULL);
                jsonParam.put("downloadTypeVal", JSONObject.NULL);
                jsonParam.put("fromDate", JSONObject.NULL);
                jsonParam.put("toDate", JSONObject.NULL);
                jsonParam.put("dateFormat", JSONObject.NULL);
                // With role16 set the user name goes as field_officer; otherwise the key is sent
                // with a JSON null.
                if (role16 == 1) {
                    jsonParam.put("field_officer", usernm);
                } else {
                    jsonParam.put("field_officer", JSONObject.NULL);
                }
                Log.e("tctRequestparam: ", jsonParam.toString());
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();
                // getResponseCode sends the request and waits for the reply before the body is
                // read.
                int response = conn.getResponseCode();

                if (response > 1) {
                    is = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);
                }
            } catch (SocketTimeoutException ste) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The input stream is closed on every path; a failure while closing is ignored.
                try {
                    if (is != null)
                        is.close();
                } catch (Exception ignored) {
                }
            }
            return json_string;
        }

        protected void onPostExecute(String res) {
            // String.valueOf logs "null" when the request failed.
            Log.d("tctResponse: ", String.valueOf(res));
            try {
                // A null or empty body skips parsing, leaving the list as it was.
                if (!TextUtils.isEmpty(res)) {
                    // getString throws JSONException when mode or status is missing; the catch at
                    // the end logs it and nothing is added.
                    modeval = new JSONObject(res).getString("mode");
                    statusval = new JSONObject(res).getString("status");

                    // Single mode lists the rows once; no follow-up request is made.
                    if (modeval.equals("single")) {

                        dataArr = new JSONObject(res).getJSONArray("data");
                        // An empty data array clears the list instead of adding rows.
                        if (dataArr.length() == 0) {
                            refreshList();
                        } else {
                            for (int i = 0; i < dataArr.length(); i++) {

                                int j = i + 1;
                                dataObj = new JSONObject(dataArr.get(i).toString());
                                // Each branch does the same thing, so a row is listed only when
                                // one of role8, role16, role12 or role20 is 1; otherwise the loop
                                // adds nothing.
                                if (role8 == 1) {

                                    // The key is the position the row is about to take, the value
                                    // its index i; starting from an empty list, three rows give
                                    // posval {0:0, 1:1, 2:2}.
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());

                                } else if (role16 == 1) {

                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());

                                } else if (role12 == 1) {

                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());

                                } else if (role20 == 1) {

                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());

                                } else if (role16 == 1) {

                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());

                                } else if (role12 == 1) {

                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());

                                } else if (role12 == 1) {

                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());

                                }


                            }

                            // One refresh after the loop instead of one per row.
                            adapter.notifyDataSetChanged();
                        }
                    } else if (modeval.equals("batch")) {
                        // Batch mode fills the list from the first page the same way as single
                        // mode.
                        dataArr = new JSONObject(res).getJSONArray("data");
                        if (dataArr.length() == 0) {
                            refreshList();
                        } else {
                            for (int i = 0; i < dataArr.length(); i++) {

                                int j = i + 1;
                                dataObj = new JSONObject(dataArr.get(i).toString());
                                if (role8 == 1) {

                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());

                                } else if (role16 == 1) {

                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());

                                } else if (role12 == 1) {

                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());

                                } else if (role20 == 1) {

                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());

                                } else if (role16 == 1) {

                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());

                                }


                            }

                            adapter.notifyDataSetChanged();
                        }
                        // While the server reports inprogress, the batch task is started to fetch
                        // the remaining pages.
                        if (statusval.equals("inprogress")) {
                            new TreeCuttingListingBatch().execute("");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Follow-up page requests; each run starts the next one from onPostExecute, so pages are
     * requested one after another, never in parallel.
     */
    private class TreeCuttingListingBatch extends AsyncTask<String, Integer, String> {

        protected String doInBackground(String... param) {
            String json_string = null;
            InputStream is = null;

            // Same request body as the first call, but with action=batch; role8 again adds
            // userBasedResult=true.
            String url_select = "http://" + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=batch&device_id=" +
                    sessid + "&user_id=" + usernm;
            if (role8 == 1) {
                url_select = "http://" + CommonFunctions.SERVER_IP + "/Handlers/TreeCuttingPermissionHandler.ashx?action=batch&userBasedResult=true&device_id=" +
                        sessid + "&user_id=" + usernm;
            }

            try {
                URL url = new URL(url_select);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("user_id", usernm);
                jsonParam.put("request_type", "Tree_Cutting_Request_Transplant");
                jsonParam.put("status", JSONObject.NULL);
                jsonParam.put("downloadTypeVal", JSONObject.NULL);
                jsonParam.put("fromDate", JSONObject.NULL);
                jsonParam.put("toDate", JSONObject.NULL);
                jsonParam.put("dateFormat", JSONObject.NULL);
                if (role16 == 1) {
                    jsonParam.put("field_officer", usernm);
                } else {
                    jsonParam.put("field_officer", JSONObject.NULL);
                }
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();
                int response = conn.getResponseCode();

                if (response > 1) {
                    is = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);
                }
            } catch (SocketTimeoutException ste) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null)
                        is.close();
                } catch (Exception ignored) {
                }
            }
            return json_string;
        }

        /**
         * Runs on the main thread; a null or empty body, or any mode other than batch, ends the
         * chain of requests.
         */
        protected void onPostExecute(String res) {
            try {
                if (!TextUtils.isEmpty(res)) {
                    modeval = new JSONObject(res).getString("mode");
                    statusval = new JSONObject(res).getString("status");

                    if (modeval.equals("batch")) {
                        if (statusval.equals("inprogress")) {

                            dataArrBatch = new JSONObject(res).getJSONArray("data");
                            if (dataArrBatch.length() == 0) {
                                // nothing new in this page: the rows already listed stay
                                adapter.notifyDataSetChanged();
                            } else {
                                // Length of dataArr before this page is appended, so new rows
                                // continue its numbering: with 3 rows already stored, a page of 2
                                // is stored at indexes 3 and 4.
                                int batval = dataArr.length();
                                for (int i = 0; i < dataArrBatch.length(); i++) {

                                    int batsize = batval + i;
                                    int j = i + 1;
                                    dataObj = new JSONObject(dataArrBatch.get(i).toString());
                                    // The row is appended to dataArr so the click listener can
                                    // find it through the index stored in posval.
                                    dataArr.put(dataObj);

                                    // The same role rule as the first page decides whether the row
                                    // is listed.
                                    if (role8 == 1) {
                                        posval.put(featureListStr.size(), batsize);
                                        featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());
                                    } else if (role16 == 1) {
                                        posval.put(featureListStr.size(), batsize);
                                        featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());
                                    } else if (role12 == 1) {
                                        posval.put(featureListStr.size(), batsize);
                                        featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());
                                    } else if (role20 == 1) {
                                        posval.put(featureListStr.size(), batsize);
                                        featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());
                                    } else if (role16 == 1) {
                                        posval.put(featureListStr.size(), batsize);
                                        featureListStr.add(featureListStr.size(), dataObj.get("tree_id").toString());
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }

                            // The next page is requested even when this page was empty; requests
                            // stop only when status is no longer inprogress, for example
                            // completed, or when a response is empty or can't be parsed.
                            new TreeCuttingListingBatch().execute("");
                        } else if (statusval.equals("completed")) {

                        }
                    }
                }
            } catch (JSONException e) {
                // A parse error is logged and ends the chain of batch requests.
                e.printStackTrace();
            }

        }
    }

}
