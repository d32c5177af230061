/*
 * Lists illegal tree-cutting requests fetched from a server, filtered by the logged-in user's role
 * flags, and opens a detail screen for the tapped row. onCreate reads roles and credentials from
 * the local DB, starts TreeCuttingListing when the device is online, and binds an ArrayAdapter to
 * featureListStr. TreeCuttingListing posts a JSON query and fills dataArr; when the reply is in
 * batch mode with status "inprogress", TreeCuttingListingBatch is chained, appending each page to
 * dataArr and launching itself again while that status repeats. Both tasks add display rows to
 * featureListStr and record in posval which dataArr record each row came from, since records that
 * fail the role filter get no row.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal;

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

public class TreeCuttingIllegalViewStatusList extends AppCompatActivity {
	final Context context = this;
	ListView listView;
	ArrayAdapter<String> adapter;
	CommonFunctions cf = CommonFunctions.getInstance();
	List<String> featureListStr = new ArrayList<String>();
	Long featureid;
	// DB Class to perform DB related operations
	DBController db;
	/**
	 * Every record received so far, including those hidden by the role filter; TreeCuttingListing
	 * sets it and TreeCuttingListingBatch appends to it, so the first task must finish before any
	 * batch page is handled.
	 */
	JSONArray dataArr;
	JSONArray dataArrBatch=null;
	JSONObject dataObj=null;
	/**
	 * modeval and statusval hold the "mode" and "status" of the most recent server reply,
	 * overwritten by each task's onPostExecute.
	 */
	String usernm, sessid, userid, modeval, statusval;
	String roleid, SendSelected=null;
	/**
	 * Role flags parsed from the logged-in user's record; the listing code only ever tests them
	 * for the value 1.
	 */
	int role=0, role6=0, role10=0, role14=0, role18=0, role22=0;
	// list row position -> index of the record in dataArr
	HashMap<Integer, Integer> posval = new HashMap<Integer, Integer>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Any failure while initializing the shared helper is ignored, and onCreate carries
			// on.
			CommonFunctions.getInstance().Initialize(getApplicationContext());
		} catch (Exception e) {}
		db = new DBController(getApplicationContext());
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_tree_cutting_view_status_list);
		getSupportActionBar().setTitle(R.string.illegal_tree);
		// Code to fetch user role flags
		roleid = db.getLoggedUser().getRoleId().toString();
		// Integer.parseInt throws NumberFormatException if a stored role value is not numeric,
		// which would abort onCreate.
		role = Integer.parseInt(roleid);//get Role Id
		role6 = Integer.parseInt(db.getLoggedUser().getRole6().toString());
		role10 = Integer.parseInt(db.getLoggedUser().getRole10().toString());
		role14 = Integer.parseInt(db.getLoggedUser().getRole14().toString());
		role18 = Integer.parseInt(db.getLoggedUser().getRole18().toString());
		role22 = Integer.parseInt(db.getLoggedUser().getRole22().toString());

		// Find reference to ListView
		listView = (ListView) findViewById(android.R.id.list);
		TextView emptyText = (TextView) findViewById(android.R.id.empty);

		// Code to fetch user credentials
		List<String> username = db.fetchUserName();
		// Index 0 is taken as the user name and index 1 as the user id, so fetchUserName must
		// return at least two entries or get throws.
		usernm = username.get(0).toString();
		userid = username.get(1).toString();
		sessid = db.getLoggedUser().getSessionid();
		// Offline, no request is made and the list stays empty, showing the empty view.
		if (cf.getConnectivityStatus()) {
			String blank="";
			// The blank argument is never read by doInBackground; the request is built from the
			// activity's fields.
			new TreeCuttingListing().execute(blank);
		}else {
			Toast.makeText(getApplicationContext(), R.string.internet_connect, Toast.LENGTH_SHORT).show();
		}

		// set the empty txt label
		listView.setEmptyView(emptyText);
		// create ArrayAdapter from List<String>
		adapter = new ArrayAdapter<String>(
				// Context
				context,
				// Layout for single row
				R.layout.item_text_view,
				// Array of strings
				featureListStr);

		// The adapter wraps featureListStr itself, so the tasks mutate that list and then call
		// notifyDataSetChanged to redraw.
		listView.setAdapter(adapter);
		listView.setClickable(true);
		// set On click listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				Object o = listView.getItemAtPosition(i);
				// Row positions differ from record indices once records are filtered out: with
				// only role14 set, if records 0 and 2 contain "Garden", row 0 maps to index 0 and
				// row 1 maps to index 2.
				int positionval = posval.get(i);
				try {
					// On JSONException SendSelected keeps its previous value, null before the
					// first successful tap, and that value is still sent.
					SendSelected = new JSONObject(dataArr.get(positionval).toString()).toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Intent intentcut = new Intent(getApplicationContext(), TreeCuttingIllegalViewStatus.class);
				intentcut.putExtra("cutdata", SendSelected);
				// The detail screen receives the numeric role id, not the individual role flags.
				intentcut.putExtra("role", role);
				startActivity(intentcut);

			}
		});

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase,"en"));
	}

	/**
	 * Clears only the visible rows; posval and dataArr are left as they are.
	 */
	private void refreshList() {
		featureListStr.clear();
		adapter.notifyDataSetChanged();

	}

	/**
	 * Requests the next page of records with action=batch and appends it to the list, repeating
	 * while the server reports the batch as "inprogress".
	 */
	private class TreeCuttingListingBatch extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... args) {
			String json_string=null;
			InputStream is = null;
			try {
				String urlpath = "http://" + CommonFunctions.SERVER_IP + "/Handlers/IllegalTreeCuttingHandler.ashx?action=batch&device_id="+sessid+"&user_id="+usernm;
				// With role10 set the query string also carries userBasedResult=true; the request
				// body is the same either way.
				if(role10 == 1)  {
					urlpath = "http://" + CommonFunctions.SERVER_IP + "/Handlers/IllegalTreeCuttingHandler.ashx?action=batch&userBasedResult=true&device_id="+sessid+"&user_id="+usernm;
				}
				URL url = new URL(urlpath);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				conn.setRequestProperty("Accept", "application/json");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				JSONObject jsonParam = new JSONObject();
				jsonParam.put("user_id",usernm);
				jsonParam.put("request_type", "Illegal_Tree_Cutting_Request");
				jsonParam.put("status", JSONObject.NULL);
				jsonParam.put("downloadTypeVal", JSONObject.NULL);
				jsonParam.put("fromDate", JSONObject.NULL);
				jsonParam.put("toDate", JSONObject.NULL);
				jsonParam.put("dateFormat", JSONObject.NULL);
				// With role18 set the user's own name goes in as field_officer; otherwise it is
				// sent as JSON null.
				if(role18==1) {
					jsonParam.put("field_officer", usernm);
				} else {
					jsonParam.put("field_officer", JSONObject.NULL);
				}

				DataOutputStream os = new DataOutputStream(conn.getOutputStream());
				os.write(jsonParam.toString().getBytes("UTF-8"));

				os.flush();
				os.close();
				// Any status other than 200 leaves json_string null, which onPostExecute reports
				// as a server error.
				int response = conn.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					json_string = CommonFunctions.getStringFromInputStream(is);
				}

			}  catch (SocketTimeoutException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if(is != null) {
					try {
						is.close();
					} catch(Exception e) {

					}
				}
			}
			// A socket timeout or any other exception also ends here with null, after the stream,
			// if opened, is closed.
			return json_string;
		}

		@Override
		protected void onPostExecute(String response) {

			try {
				if (!TextUtils.isEmpty(response)) {
					// The reply is parsed once per key; a missing "mode", "status" or "data"
					// throws JSONException, which is only logged at the bottom, so no toast is
					// shown and the chain stops.
					modeval = new JSONObject(response).getString("mode");
					statusval = new JSONObject(response).getString("status");
					if (modeval.equals("batch")) {
						if (statusval.equals("inprogress")) {
							dataArrBatch = new JSONObject(response).getJSONArray("data");
							if (dataArrBatch.length() == 0) {
								// nothing new in this page: the rows already listed stay
								adapter.notifyDataSetChanged();
							} else {
								// batval is the record count before this page, so batsize is the
								// absolute index of the record being appended: with 20 records
								// held, page item 3 becomes index 23.
								int batval = dataArr.length();
								for (int i = 0; i < dataArrBatch.length(); i++){
									int batsize = batval+i;
									dataObj = new JSONObject(dataArrBatch.get(i).toString());
									dataArr.put(dataObj);
									// role10 shows every record; otherwise the first branch whose
									// role flag is 1 and whose status text contains its keyword
									// adds the row, so a record is listed at most once and one
									// matching no branch stays only in dataArr.
									if(role10 == 1){
										posval.put(featureListStr.size(), batsize);
										// Each row reads zone, ward and request date joined by " -
										// ", and its position is recorded in posval before the add
										// so the key equals the new row's index.
										featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+" - "+dataObj.get("ward_number").toString()+" - "+dataObj.get("request_date").toString());
									}
									else if (role18 == 1 && dataObj.get("status").toString().contains("Surveyor")) {
										posval.put(featureListStr.size(), batsize);
										featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+" - "+dataObj.get("ward_number").toString()+" - "+dataObj.get("request_date").toString());
									}
									else if (role14 == 1 && dataObj.get("status").toString().contains("Garden")) {
										posval.put(featureListStr.size(), batsize);
										featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+" - "+dataObj.get("ward_number").toString()+" - "+dataObj.get("request_date").toString());
									}
									else if (role22 == 1 && dataObj.get("status").toString().contains("PCMC")) {
										posval.put(featureListStr.size(), batsize);
										featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+" - "+dataObj.get("ward_number").toString()+" - "+dataObj.get("request_date").toString());
									}
									else if (role18 == 1 && dataObj.get("status").toString().contains("Accepted")) {
										posval.put(featureListStr.size(), batsize);
										featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+" - "+dataObj.get("ward_number").toString()+" - "+dataObj.get("request_date").toString());
									}
								}

								adapter.notifyDataSetChanged();
							}
							String blank="";
							// Another page is requested after every "inprogress" reply, even an
							// empty one; the chain ends on any other status or mode, on a null or
							// empty reply, or on a JSON error.
							new TreeCuttingListingBatch().execute(blank);
						}
						else if (statusval.equals("completed")) {

						}
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Makes the first request, with action=getIllegalTreeCuttingDetails, and either fills the
	 * whole list from one reply or starts the batch chain.
	 */
	private class TreeCuttingListing extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... args) {
			String json_string=null;
			InputStream is = null;
			try {
				String urlpath = "http://" + CommonFunctions.SERVER_IP + "/Handlers/IllegalTreeCuttingHandler.ashx?action=getIllegalTreeCuttingDetails&device_id="+sessid+"&user_id="+usernm;
				// Same rule as the batch task: role10 adds userBasedResult=true to the URL.
				if(role10 == 1)  {
					urlpath = "http://" + CommonFunctions.SERVER_IP + "/Handlers/IllegalTreeCuttingHandler.ashx?action=getIllegalTreeCuttingDetails&userBasedResult=true&device_id="+sessid+"&user_id="+usernm;
				}
				URL url = new URL(urlpath);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				conn.setRequestProperty("Accept", "application/json");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				JSONObject jsonParam = new JSONObject();
				jsonParam.put("user_id",usernm);
				jsonParam.put("request_type", "Illegal_Tree_Cutting_Request");
				jsonParam.put("status", JSONObject.NULL);
				jsonParam.put("downloadTypeVal", JSONObject.NULL);
				jsonParam.put("fromDate", JSONObject.NULL);
				jsonParam.put("toDate", JSONObject.NULL);
				jsonParam.put("dateFormat", JSONObject.NULL);
				// The body mirrors the batch request, including the field_officer rule for role18.
				if(role18==1) {
					jsonParam.put("field_officer", usernm);
				} else {
					jsonParam.put("field_officer", JSONObject.NULL);
				}

				DataOutputStream os = new DataOutputStream(conn.getOutputStream());
				os.write(jsonParam.toString().getBytes("UTF-8"));

				os.flush();
				os.close();
				// A non-200 reply leaves json_string null, and the user sees the server error
				// toast.
				int response = conn.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					json_string = CommonFunctions.getStringFromInputStream(is);
				}

			}  catch (SocketTimeoutException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if(is != null) {
					try {
						is.close();
					} catch(Exception e) {

					}
				}
			}
			// Timeouts and other exceptions also return null here, after the stream, if opened, is
			// closed.
			return json_string;
		}

		@Override
		protected void onPostExecute(String response) {

			try {
				if (!TextUtils.isEmpty(response)) {
					modeval = new JSONObject(response).getString("mode");
					statusval = new JSONObject(response).getString("status");
					// In single mode the reply holds every record, so no batch request follows.
					if (modeval.equals("single")) {
						// dataArr is replaced by this reply, so posval values count from 0 within
						// it.
						dataArr = new JSONObject(response).getJSONArray("data");
						if (dataArr.length() == 0) {
							// An empty reply clears any rows already shown.
							refreshList();
						} else {
							// The filter is the same as in the batch task: role10 shows all,
							// otherwise the first matching status keyword adds a row.
							for (int i = 0; i < dataArr.length(); i++){
								dataObj = new JSONObject(dataArr.get(i).toString());
								if(role10 == 1){
									posval.put(featureListStr.size(), i);
									featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+" - "+dataObj.get("ward_number").toString()+" - "+dataObj.get("request_date").toString());
								}
								else if (role18 == 1 && dataObj.get("status").toString().contains("Surveyor")) {
									posval.put(featureListStr.size(), i);
									featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+" - "+dataObj.get("ward_number").toString()+" - "+dataObj.get("request_date").toString());
								}
								else if (role14 == 1 && dataObj.get("status").toString().contains("Garden")) {
									posval.put(featureListStr.size(), i);
									featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+" - "+dataObj.get("ward_number").toString()+" - "+dataObj.get("request_date").toString());
								}
								else if (role22 == 1 && dataObj.get("status").toString().contains("PCMC")) {
									posval.put(featureListStr.size(), i);
									featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+" - "+dataObj.get("ward_number").toString()+" - "+dataObj.get("request_date").toString());
								}
								else if (role18 == 1 && dataObj.get("status").toString().contains("Accepted")) {
									posval.put(featureListStr.size(), i);
									featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+" - "+dataObj.get("ward_number").toString()+" - "+dataObj.get("request_date").toString());
								}
							}
							// One redraw after the whole loop rather than one per row.
							adapter.notifyDataSetChanged();
						}
					}
					else if (modeval.equals("batch")) {
						// In batch mode this reply is the first page; later pages are appended by
						// TreeCuttingListingBatch using indices that continue from dataArr's
						// length.
						dataArr = new JSONObject(response).getJSONArray("data");
						if (dataArr.length() == 0) {
							refreshList();
						} else {
							for (int i = 0; i < dataArr.length(); i++){
								dataObj = new JSONObject(dataArr.get(i).toString());
								if(role10 == 1){
									posval.put(featureListStr.size(), i);
									featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+" - "+dataObj.get("ward_number").toString()+" - "+dataObj.get("request_date").toString());
								}
								else if (role18 == 1 && dataObj.get("status").toString().contains("Surveyor")) {
									posval.put(featureListStr.size(), i);
									featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+" - "+dataObj.get("ward_number").toString()+" - "+dataObj.get("request_date").toString());
								}
								else if (role14 == 1 && dataObj.get("status").toString().contains("Garden")) {
									posval.put(featureListStr.size(), i);
									featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+" - "+dataObj.get("ward_number").toString()+" - "+dataObj.get("request_date").toString());
								}
								else if (role22 == 1 && dataObj.get("status").toString().contains("PCMC")) {
									posval.put(featureListStr.size(), i);
									featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+" - "+dataObj.get("ward_number").toString()+" - "+dataObj.get("request_date").toString());
								}
								else if (role18 == 1 && dataObj.get("status").toString().contains("Accepted")) {
									posval.put(featureListStr.size(), i);
									featureListStr.add(featureListStr.size(), dataObj.get("zone_number").toString()+" - "+dataObj.get("ward_number").toString()+" - "+dataObj.get("request_date").toString());
								}
							}
							// Rows from the first page appear before the batch chain starts.
							adapter.notifyDataSetChanged();
						}
						// Only an "inprogress" status starts the chain; any other status means
						// this first page is the whole list.
						if (statusval.equals("inprogress")) {
							String blank="";
							new TreeCuttingListingBatch().execute(blank);
						}
					}
				} else {
					// A null or empty reply covers both non-200 responses and request failures.
					Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}
}
