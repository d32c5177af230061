/*
 * Lets a signed-in user choose a zone and ward from two spinners filled from the local database,
 * and starts DownloadService for that pair unless the ward is already stored. At startup it reads
 * the device's last known location and, when online, runs validateZone, which sends that position
 * to the server and preselects the zone and ward it returns. Selecting a zone reloads the ward
 * spinner and then selects wardval, so wardval and zoneval are shared between the server lookup,
 * the spinner listeners and the download button. The service reports back through mReceiver, and
 * onReceiveResult turns each status code into a toast.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.User;
import com.mivivan.pcmc.pcmcsurveyapp.service.DownloadService;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;
import com.mivivan.pcmc.pcmcsurveyapp.util.ServiceResultReceiver;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Download extends AppCompatActivity implements ServiceResultReceiver.Receiver{

    /**
     * Wraps a main-thread Handler, so results from DownloadService reach onReceiveResult on the UI
     * thread.
     */
    ServiceResultReceiver mReceiver;
    LocationManager locationManager;
    private Spinner spward;
    private Spinner spzone;
    Context context;
    DBController db;
    /**
     * Kept as strings because validateZone sends them as JSON string values; both are "0.0" when
     * no provider has a last known fix.
     */
    String currlat, currlong;
    /**
     * Set by validateZone from the server reply and overwritten by the download button from the
     * current spinner selections.
     */
    String wardval, zoneval;
    boolean warddata;
    ArrayAdapter<String> dataAdapterzone,dataAdapterward;

    CommonFunctions cf = CommonFunctions.getInstance();
    User user1 = null;
    /**
     * Matched against resultCode in onReceiveResult; any other code, including STATUS_RUNNING,
     * shows nothing.
     */
    public static final int UPLOAD_STATUS_FINISHED = 3;
    public static final int UPLOAD_STATUS_ERROR = 4;
    public static final int UPLOAD_STATUS_NO_DATA = 5;
    public static final int DOWNLOAD_STATUS_FINISHED = 1;
    public static final int DOWNLOAD_STATUS_ERROR = 2;
    public static final int STATUS_RUNNING = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Failures here are ignored, but cf is used later for connectivity checks, toasts and
            // alerts.
            CommonFunctions.getInstance().Initialize(getApplicationContext());
        } catch (Exception e) {
        }

        db = new DBController(getApplicationContext());

        context=this;
        mReceiver = new ServiceResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().setTitle(R.string.app_name);
        setContentView(R.layout.activity_download);

        // validateZone builds its request URL from this user's session id and user name, so a null
        // user makes that request fail inside its catch and nothing is preselected.
        user1 = new DBController(getApplicationContext()).getLoggedUser();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried first, then the network provider; with neither, the coordinates fall back
        // to "0.0" and a toast is shown.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            currlat = String.valueOf(location.getLatitude());
            currlong=String.valueOf(location.getLongitude());
        } else {
            Location location1 = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location1 != null) {
                currlat = String.valueOf(location1.getLatitude());
                currlong=String.valueOf(location1.getLongitude());
            }else{
                currlat="0.0";
                currlong="0.0";
                Toast.makeText(context, R.string.noLocationFound, Toast.LENGTH_SHORT).show();
            }
        }

        if (cf.getConnectivityStatus()) {
            // onPostExecute runs on the main thread only after onCreate returns, so loadzone below
            // has already set dataAdapterzone when the reply is applied.
            new validateZone().execute("");
        } else {
            cf.showIntenetSettingsAlert(context);
        }

        spward = (Spinner) findViewById(R.id.wardno);
        spzone= (Spinner) findViewById(R.id.zoneno);

        Button download = (Button) findViewById(R.id.download_button);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    wardval = spward.getSelectedItem().toString();
                    zoneval = spzone.getSelectedItem().toString();

                    // The placeholder text or an empty entry in either spinner counts as no
                    // choice.
                    if(wardval.equals("--Select--") || zoneval.equals("--Select--") || wardval.equals("") ||
                            zoneval.equals("")){
                        Toast.makeText(context, R.string.validzone, Toast.LENGTH_SHORT).show();
                    }else {
                        // If the local database already holds this zone and ward, an info dialog
                        // is shown instead of downloading again.
                        warddata = db.checkSpecificWardAvailability(zoneval,wardval);
                        if (!warddata) {
                            if (cf.getConnectivityStatus()) {
                                DBController db = new DBController(getApplicationContext());
                                User user = db.getLoggedUser();
                                if (user != null) {
                                    if (user.getUserId() != null) {
                                        String msg=getResources().getString(R.string.webserviceconnectMsg);
                                        cf.showToast(msg, Toast.LENGTH_SHORT);
                                        Intent in = new Intent(context, DownloadService.class);
                                        // The service gets the user name as "userid" and the
                                        // session id, plus the chosen zone and ward.
                                        in.putExtra("userid", user.getUserName().toString());
                                        in.putExtra("sessionid", user.getSessionid().toString());
                                        in.putExtra("zoneno", zoneval);
                                        in.putExtra("wardno", wardval);
                                        in.putExtra("datadownload", "config");
                                        // Passing the receiver lets the service send its status
                                        // codes back to onReceiveResult.
                                        in.putExtra("receiver", mReceiver);
                                        startService(in);
                                    }
                                }
                            } else {
                                cf.showIntenetSettingsAlert(context);
                            }
                        } else {
                            String msg = getResources().getString(R.string.info);
                            String rsnmsg=getResources().getString(R.string.data_already_download);
                            cf.showMessage(context,msg,rsnmsg);
                        }
                    }
                }catch (Exception e){
                    cf.appLog("",e);
                    e.printStackTrace();
                    Toast.makeText(context, R.string.unabledata, Toast.LENGTH_SHORT).show();
                }
            }
        });

        loadzone();

        spzone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the first entry leaves the ward list as it was.
                if(position != 0){
                    String item = parent.getItemAtPosition(position).toString();
                    loadward(item);
                    // Selects the ward last set in wardval; ArrayAdapter.getPosition returns -1 if
                    // that ward is not in the new list.
                    spward.setSelection(dataAdapterward.getPosition(wardval));
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spward.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Forces the English locale whatever the device language is.
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // All five messages are resolved on every call, even though at most one is shown.
        String DataDownloadCompleted = getResources().getString(R.string.DataDownloadCompleted);
        String ErrorInDownloadingData=getResources().getString(R.string.ErrorInDownloadingData);
        String DataUploadedSuccessfully = getResources().getString(R.string.DataUploadedSuccessfully);
        String ErrorInUploadingData=getResources().getString(R.string.ErrorInUploadingData);
        String NoDataPendingforUpload=getResources().getString(R.string.NoDataPendingforUpload);


        switch (resultCode) {
            case DOWNLOAD_STATUS_FINISHED:
                cf.showToast(DataDownloadCompleted, Toast.LENGTH_LONG);
                break;
            case DOWNLOAD_STATUS_ERROR:
                cf.showToast(ErrorInDownloadingData, Toast.LENGTH_LONG);
                break;
            case UPLOAD_STATUS_FINISHED:
                cf.showToast(DataUploadedSuccessfully, Toast.LENGTH_LONG);
                break;
            case UPLOAD_STATUS_ERROR:
                cf.showToast(ErrorInUploadingData, Toast.LENGTH_LONG);
                break;
            case UPLOAD_STATUS_NO_DATA:
                cf.showToast(NoDataPendingforUpload, Toast.LENGTH_LONG);
                break;
            default:
                break;
        }
    }

    public void loadward(String zone) {
        // Spinner Drop down elements
        List<String> list = db.fetchWardName(zone);
        // Creating adapter for spinner
        dataAdapterward = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        // Drop down layout style - list view with radio button
        dataAdapterward
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spward.setAdapter(dataAdapterward);
    }

    public void loadzone() {
        // Spinner Drop down elements
        List<String> list = db.fetchZonename();
        // Creating adapter for spinner
        dataAdapterzone = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        // Drop down layout style - list view with radio button
        dataAdapterzone
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spzone.setAdapter(dataAdapterzone);
    }

    /**
     * Reads each stored boundary row as "zone-ward-vertices" and returns "zone-ward" for the first
     * polygon that contains the point, or "" if none does. Vertices are comma-separated pairs of
     * space-separated numbers, and each pair is swapped so that its second number becomes x,
     * matching the point built with latitude as x. For example, the row "A-7-10 20,11 20,11 21,10
     * 20" gives the ring (20,10),(20,11),(21,11),(20,10), and a point inside it returns "A-7". JTS
     * createPolygon needs a closed ring of at least four vertices, so each row's last pair must
     * repeat its first.
     */
    private String checkZoneWardBound(Double latitude, Double longitude) {
        List<Coordinate> wardpoints=new ArrayList<>();
        wardpoints.clear();
        String featurezonename="";
        GeometryFactory fact = new GeometryFactory();
        Geometry geom = fact.createPoint(new Coordinate(latitude, longitude));
        List<String> list=new DBController(context).fetchZoneboundary();
        for(int i=0;i<list.size();i++){
            String listdata=list.get(i).toString();
            String zonename=listdata.split("-")[0];
            String wardname=listdata.split("-")[1];
            String wardmultercoord=listdata.split("-")[2];
            String[] points= wardmultercoord.split(",");
            for (String pt : points) {
                String[] coord = pt.split(" ");
                Coordinate c = new Coordinate(Double.parseDouble(coord[1]), Double.parseDouble(coord[0]));
                wardpoints.add(c);
            }
            // Copied from wardpoints before it is cleared at the end of the iteration.
            List<Coordinate> tmpwardPoints = new ArrayList<>(wardpoints);
            Coordinate[] coordinates = tmpwardPoints.toArray(new Coordinate[tmpwardPoints.size()]);
            Polygon polygonJts = new GeometryFactory(new PrecisionModel(), 4326).createPolygon(coordinates);
            if (geom.within(polygonJts)) {
                featurezonename=zonename+"-"+wardname;
                break;
            }
            // Empties the vertex list so the next row builds its polygon from its own points only.
            wardpoints.clear();
        }
        return featurezonename;
    }

    /**
     * Asks the server which zone and ward contain the current location, and preselects them in the
     * spinners.
     */
    private class validateZone extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {

            String json = null;
            HttpURLConnection conn = null;
            InputStream is = null;

            try {
                // The session id and user name travel as query parameters, while the lookup
                // request goes in the POST body.
                String requestURL = "http://" + CommonFunctions.SERVER_IP + "/Handlers/AndroidLoginServiceHandler.ashx?" +
                        "device_id=" + user1.getSessionid().toString() + "&user_id=" + user1.getUserName().toString();

                URL url = new URL(requestURL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                JSONObject jsonParamlog = new JSONObject();
                jsonParamlog.put("lat", currlat);
                jsonParamlog.put("lon", currlong);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("query", "getZoneWardData");
                // The inner object is stored as a JSON string, so the body looks like
                // {"query":"getZoneWardData","data":"{\"lat\":...,\"lon\":...}"}.
                jsonParam.put("data", jsonParamlog.toString());

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();
                // HttpURLConnection.getInputStream throws for error statuses, so a failed request
                // ends in a catch and returns null.
                int response = conn.getResponseCode();
                if (response > 1) {
                    is = conn.getInputStream();
                    json = CommonFunctions.getStringFromInputStream(is);
                }

            } catch (SocketTimeoutException e) {

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream and connection are released on every path, including after
                // exceptions.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {

                    }
                }
                if (conn != null) conn.disconnect();
            }

            return json;
        }

        /**
         * Expects {"data":[{"ward_no":...,"zone_no":...}]} and uses only the first array element.
         * Selecting the zone fires the zone listener, which loads its wards and selects wardval.
         * An empty array or a missing key raises JSONException, which is logged, and the spinners
         * keep their current state.
         */
        protected void onPostExecute(String json) {

            try {
                JSONObject jObj = null;
                if(!TextUtils.isEmpty(json)){
                    jObj = new JSONObject(json);
                    JSONArray data = jObj.getJSONArray("data");
                    if(!data.equals(null)){
                        JSONObject spdata = new JSONObject(data.get(0).toString());
                        wardval=spdata.getString("ward_no");
                        zoneval=spdata.getString("zone_no");
                        spzone.setSelection(dataAdapterzone.getPosition(zoneval));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
    }

}
