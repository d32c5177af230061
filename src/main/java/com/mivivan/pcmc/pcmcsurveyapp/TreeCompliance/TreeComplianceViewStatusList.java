/*
 * Fetches tree compliance records from the server, filters them by the logged-in user's role
 * flags, and lists one label per kept record; tapping a row opens TreeComplianceViewStatus with
 * that record. onCreate loads the user's identity and role flags from DBController, then starts
 * TreeCuttingListing when a connection is available. In "batch" mode with status "inprogress",
 * that task hands over to TreeCuttingListingBatch, which requests one page after another and
 * appends to dataArr until a reply stops the chain. The labels in featureListStr, the records in
 * dataArr and the row-to-record map posval are shared by both tasks and the click handler.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCompliance;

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

/**
 * Activity state lives in fields because the two AsyncTasks and the item click listener all read
 * and write the same lists and flags.
 */
public class TreeComplianceViewStatusList extends AppCompatActivity {
    final Context context = this;
    DBController db;
    CommonFunctions cf = CommonFunctions.getInstance();
    /**
     * Backing list of the adapter, so rows are added here and then shown by calling
     * notifyDataSetChanged.
     */
    List<String> featureListStr = new ArrayList<String>();
    ListView listView;
    ArrayAdapter<String> adapter;
    String roleid;
    Long featureid;
    /**
     * Every record received so far, in server order; posval values are indexes into this array,
     * and the batch task appends to it.
     */
    JSONArray dataArr;
    JSONArray dataArrBatch = null;
    /**
     * Overwritten by each response that is parsed, so they hold the mode and status of the latest
     * reply.
     */
    String modeval, statusval;
    JSONObject dataObj = null;
    String usernm,userid,sessid;
    String SendSelected = null;
    /**
     * Role flags read from the logged user; each branch tests a flag against 1. role holds the
     * parsed role id and is passed on to the detail screen.
     */
    int role=0,role7=0,role11=0,role15=0,role19=0,role23=0;
    /**
     * Maps a list row position to an index in dataArr, needed because filtering skips records.
     * Example: records 0, 1, 2 where only 0 and 2 pass the role filter give {0→0, 1→2}, so tapping
     * row 1 opens record 2.
     */
    HashMap<Integer, Integer> posval = new HashMap<Integer, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any exception from Initialize is swallowed so that the screen still opens.
            cf.getInstance().Initialize(getApplicationContext());
        } catch (Exception e) {

        }
        db = new DBController(getApplicationContext());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tree_cutting_view_status_list);
        getSupportActionBar().setTitle(R.string.tree_compliance);
        // Each role value must be a decimal integer string, because Integer.parseInt throws
        // NumberFormatException otherwise.
        roleid =db.getLoggedUser().getRoleId().toString();
        role = Integer.parseInt(roleid);
        role7 =Integer.parseInt(db.getLoggedUser().getRole7().toString());
        role11 =Integer.parseInt(db.getLoggedUser().getRole11().toString());
        role15 =Integer.parseInt(db.getLoggedUser().getRole15().toString());
        role19 =Integer.parseInt(db.getLoggedUser().getRole19().toString());
        role23 =Integer.parseInt(db.getLoggedUser().getRole23().toString());
        listView = (ListView) findViewById(android.R.id.list);
        TextView emptyText = (TextView) findViewById(android.R.id.empty);
        // Element 0 becomes usernm, which is sent as user_id in both the URL and the JSON body;
        // element 1 becomes userid.
        List<String> username =db.fetchUserName();
        usernm=username.get(0).toString();
        userid=username.get(1).toString();
        sessid=db.getLoggedUser().getSessionid();
        // When offline no request is made, a toast is shown and the list stays empty, so the empty
        // view appears.
        if (cf.getConnectivityStatus()) {
            /*Send Normal request*/
            String str = "";
            // onPostExecute runs on the main thread, and that thread is busy with onCreate until
            // it returns, so the adapter created below exists before any response is applied.
            new TreeCuttingListing().execute(str);
        }
        else{
            Toast.makeText(getApplicationContext(),R.string.internet_connect,Toast.LENGTH_SHORT).show();
        }
        // The empty view is shown while the adapter has no rows, for example before the response
        // arrives or when the filter keeps nothing.
        listView.setEmptyView(emptyText);
        // The adapter wraps featureListStr itself rather than a copy, which is why the tasks
        // change that list and then notify the adapter.
        adapter = new ArrayAdapter<String>(context, R.layout.item_text_view,
                featureListStr);
        listView.setAdapter(adapter);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The tapped row position is turned into a dataArr index through posval, and that
            // record is sent as a JSON string in the "compdata" extra together with the numeric
            // role.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object listItem = listView.getItemAtPosition(position);
                /*****check which position is selected******/
                int positionval = posval.get(position);
                try {
                    // The element is parsed into a JSONObject and serialized again; a
                    // JSONException is only printed, and the previously selected value of
                    // SendSelected is then sent.
                    SendSelected = new JSONObject(dataArr.get(positionval).toString()).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intentcut = new Intent(getApplicationContext(), TreeComplianceViewStatus.class);
                intentcut.putExtra("compdata", SendSelected);
                intentcut.putExtra("role",role);
                startActivity(intentcut);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through LocaleHelper with the fixed code "en" before the
        // activity uses it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
    }


    /**
     * First request for the listing (action=getComplianceData); its reply decides whether the
     * batch chain is started.
     */
    private class TreeCuttingListing extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... str) {
            InputStream is = null;
            // Stays null on a non-200 status or any exception, which onPostExecute turns into the
            // "unable" toast.
            String json = null;
            try {
                /*userBasedResult=true*/
                String requestUrl = "http://"+CommonFunctions.SERVER_IP+"/Handlers/IllegalTreeCuttingHandler.ashx?action=getComplianceData&device_id="+sessid+"&user_id="+usernm;
                // Users with role11 get the same URL with userBasedResult=true added.
                if(role11==1){
                    requestUrl = "http://"+CommonFunctions.SERVER_IP+"/Handlers/IllegalTreeCuttingHandler.ashx?action=getComplianceData&userBasedResult=true&device_id="+sessid+"&user_id="+usernm;
                }
                URL uri = new URL(requestUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
                // The request is a POST whose body is the JSON built below.
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                JSONObject jsonParam = new JSONObject();
                /*add fields in json key value pair*/
                jsonParam.put("user_id",usernm);
                jsonParam.put("request_type","Tree_Compliance_Request");
                // JSONObject.NULL keeps these keys in the body with a JSON null value; a plain
                // Java null would drop the key instead.
                jsonParam.put("status",JSONObject.NULL);
                jsonParam.put("downloadTypeVal",JSONObject.NULL);
                jsonParam.put("fromDate",JSONObject.NULL);
                jsonParam.put("toDate",JSONObject.NULL);
                jsonParam.put("dateFormat",JSONObject.NULL);
                /* field officer only for field officer role*/
                if(role19==1){
                    jsonParam.put("field_officer",usernm);
                }else{
                    jsonParam.put("field_officer",JSONObject.NULL);
                }
                /*add fields in json key value pair ends*/
                DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                // The body must be written before getResponseCode, which completes the request and
                // waits for the reply.
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.flush();
                os.close();
                // The stream is read only on HTTP 200; any other status leaves json null.
                int statusCode = urlConnection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    is = urlConnection.getInputStream();
                    json = CommonFunctions.getStringFromInputStream(is);
                }
            }
            catch (SocketTimeoutException e1) {
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // The response stream is closed even after an exception, and errors on close are
                // ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex) {
                    }
                }
            }
            return json;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                /*handle response*/
                if (!TextUtils.isEmpty(response)) {
                    // getString throws JSONException when "mode" or "status" is missing; it is
                    // caught at the bottom, so the list simply stays as it was.
                    modeval = new JSONObject(response).getString("mode");
                    statusval = new JSONObject(response).getString("status");
                    // Only "single" and "batch" are handled; any other mode leaves the list
                    // unchanged without a message.
                    if(modeval.equals("single")){
                        dataArr = new JSONObject(response).getJSONArray("data");
                        // An empty data array clears any labels already shown.
                        if(dataArr.length()==0){
                            refreshList();
                        }
                        else {
                            // Filter rules, checked in order and first match wins, so a record
                            // adds at most one row: role11 keeps every record; role19 keeps status
                            // containing "Surveyor" or "Accepted"; role15 keeps "Garden"; role23
                            // keeps "PCMC". Example: a role15 user and statuses ["Garden", "PCMC"]
                            // yield one row mapped to index 0.
                            for (int i = 0; i < dataArr.length(); i++) {
                                int batsize = i + 1;
                                dataObj = new JSONObject(dataArr.get(i).toString());
                                if (role11 == 1) {
                                    // The key is the list size before the add, which is exactly
                                    // the position the new row will take.
                                    posval.put(featureListStr.size(), i);
                                    // Label format is "zone - ward - date"; JSONObject.get throws
                                    // for a missing key, which ends the loop and is handled by the
                                    // catch below.
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+ " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("date_of_compliance").toString());
                                } else if (role19 == 1 && dataObj.get("status").toString().contains("Surveyor")) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+ " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("date_of_compliance").toString());
                                } else if (role15 == 1 && dataObj.get("status").toString().contains("Garden")) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+ " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("date_of_compliance").toString());
                                } else if (role23 == 1 && dataObj.get("status").toString().contains("PCMC")) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+ " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("date_of_compliance").toString());
                                } else if (role19 == 1 && dataObj.get("status").toString().contains("Accepted")) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+ " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("date_of_compliance").toString());
                                }
                            }
                            // One refresh after the whole loop rather than one per record.
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else if(modeval.equals("batch")){
                        // Batch mode first shows the records of this first reply in the same way
                        // as single mode.
                        dataArr = new JSONObject(response).getJSONArray("data");
                        if(dataArr.length()==0){
                            refreshList();
                        }
                        else {
                            for (int i = 0; i < dataArr.length(); i++) {
                                int batsize = i + 1;
                                dataObj = new JSONObject(dataArr.get(i).toString());
                                if (role11 == 1) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+ " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("date_of_compliance").toString());
                                } else if (role19 == 1 && dataObj.get("status").toString().contains("Surveyor")) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+ " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("date_of_compliance").toString());
                                } else if (role15 == 1 && dataObj.get("status").toString().contains("Garden")) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+ " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("date_of_compliance").toString());
                                } else if (role23 == 1 && dataObj.get("status").toString().contains("PCMC")) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+ " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("date_of_compliance").toString());
                                } else if (role19 == 1 && dataObj.get("status").toString().contains("Accepted")) {
                                    posval.put(featureListStr.size(), i);
                                    featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+ " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("date_of_compliance").toString());
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                        // "inprogress" means more pages follow, so the batch chain is started once
                        // the first page is in place.
                        if(statusval.equals("inprogress")){
                            String str = "";
                            new TreeCuttingListingBatch().execute(str);
                        }
                    }

                }
                else {
                    Toast.makeText(getApplicationContext(),R.string.unabledata,Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the visible labels only; dataArr and posval are left as they are, and posval entries
     * are overwritten because later rows reuse positions from zero.
     */
    private void refreshList() {
        featureListStr.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Follow-up requests using action=batch; each reply with mode "batch" and status "inprogress"
     * appends its records and starts another instance of this task.
     */
    private class TreeCuttingListingBatch extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... str) {
            InputStream is = null;
            String json = null;
            try {
                /*userBasedResult=true*/
                String requestUrl = "http://"+CommonFunctions.SERVER_IP+"/Handlers/IllegalTreeCuttingHandler.ashx?action=batch&device_id="+sessid+"&user_id="+usernm;
                if(role11==1){
                    requestUrl = "http://"+CommonFunctions.SERVER_IP+"/Handlers/IllegalTreeCuttingHandler.ashx?action=batch&userBasedResult=true&device_id="+sessid+"&user_id="+usernm;
                }
                URL uri = new URL(requestUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // The body matches the first request field for field, including the role19
                // field_officer rule.
                JSONObject jsonParam = new JSONObject();
                /*add fields in json key value pair*/
                jsonParam.put("user_id",usernm);
                jsonParam.put("request_type","Tree_Compliance_Request");
                jsonParam.put("status",JSONObject.NULL);
                jsonParam.put("downloadTypeVal",JSONObject.NULL);
                jsonParam.put("fromDate",JSONObject.NULL);
                jsonParam.put("toDate",JSONObject.NULL);
                jsonParam.put("dateFormat",JSONObject.NULL);
                /* field officer only for field officer role*/
                if(role19==1){
                    jsonParam.put("field_officer",usernm);
                }else{
                    jsonParam.put("field_officer",JSONObject.NULL);
                }
                /*add fields in json key value pair ends*/
                DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.flush();
                os.close();
                // As in the first task, a non-200 status leaves json null and the chain ends with
                // a toast.
                int statusCode = urlConnection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    is = urlConnection.getInputStream();
                    json = CommonFunctions.getStringFromInputStream(is);
                }
            }
            catch (SocketTimeoutException e1) {
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex) {
                    }
                }
            }
            return json;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                /*handle response*/
                if (!TextUtils.isEmpty(response)) {
                    // Both values are replaced on each page, so statusval reflects the latest
                    // page.
                    modeval = new JSONObject(response).getString("mode");
                    statusval = new JSONObject(response).getString("status");

                    // A reply in any other mode ends the chain without changing the list.
                    if(modeval.equals("batch")){
                        if(statusval.equals("inprogress")){
                            // The records of this page, kept apart until each is appended to
                            // dataArr below.
                            dataArrBatch = new JSONObject(response).getJSONArray("data");
                            if(dataArrBatch.length()==0){
                                // nothing new in this page: the rows already listed stay
                                adapter.notifyDataSetChanged();
                            }
                            else {
                                // index in dataArr at which the first item of this batch is appended
                                int batsizeorg = dataArr.length();
                                for (int i = 0; i < dataArrBatch.length(); i++) {
                                    // Index this record will have in dataArr after the put.
                                    // Example: with 10 records already held, the page item at i =
                                    // 2 gets index 12.
                                    int batsize = batsizeorg + i;
                                    dataObj = new JSONObject(dataArrBatch.get(i).toString());
                                    // Appended before posval points at it, so a tap always finds
                                    // the record at the mapped index.
                                    dataArr.put(dataObj);
                                    if (role11 == 1) {
                                        // Same filter rules as the first page, but mapping to the
                                        // running dataArr index instead of the page index.
                                        posval.put(featureListStr.size(), batsize);
                                        featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+ " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("date_of_compliance").toString());
                                    } else if (role19 == 1 && dataObj.get("status").toString().contains("Surveyor")) {
                                        posval.put(featureListStr.size(), batsize);
                                        featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+ " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("date_of_compliance").toString());
                                    } else if (role15 == 1 && dataObj.get("status").toString().contains("Garden")) {
                                        posval.put(featureListStr.size(), batsize);
                                        featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+ " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("date_of_compliance").toString());
                                    } else if (role23 == 1 && dataObj.get("status").toString().contains("PCMC")) {
                                        posval.put(featureListStr.size(), batsize);
                                        featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+ " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("date_of_compliance").toString());
                                    } else if (role19 == 1 && dataObj.get("status").toString().contains("Accepted")) {
                                        posval.put(featureListStr.size(), batsize);
                                        featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+ " - " + dataObj.get("ward_number").toString() + " - " + dataObj.get("date_of_compliance").toString());
                                    }

                                }
                                // Shows all rows added from this page at once.
                                adapter.notifyDataSetChanged();
                            }
                            // Requests the next page right away, even after an empty page; the
                            // chain stops when a reply is not "inprogress", is not in batch mode,
                            // or is empty or failed.
                            String str = "";
                            new TreeCuttingListingBatch().execute(str);
                        }
                        else if(statusval.equals("completed")){

                        }
                    }

                }
                else {
                    // An empty or failed reply ends the chain with a toast, while rows from
                    // earlier pages stay in the list.
                    Toast.makeText(getApplicationContext(),R.string.unabledata,Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
