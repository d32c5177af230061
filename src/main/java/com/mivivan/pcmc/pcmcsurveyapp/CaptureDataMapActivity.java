/*
 * Tracks the device location, works out which zone and ward contains it, and opens a capture form
 * for that spot. `onResume` shows the last known fix and registers for GPS and network updates,
 * and `onPause` stops them. Every accepted fix goes through `showLocation`, which sets the shared
 * `location`, `zone` and `ward` fields with a point-in-polygon test against stored ward
 * boundaries. The start button reads those fields and builds the form's create intent. Subclasses
 * choose the form, the extras, the final launch step, and whether only downloaded wards count.
 * When any ward is allowed and some boundaries are missing, a background download runs first, and
 * `fetching` holds back the ward lookup until it ends.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.User;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CaptureDataMapActivity extends AppCompatActivity implements LocationListener {

    protected Context context;
    protected Location location;
    /**
     * An empty zone means no ward is known yet; the start button checks this before opening a
     * form.
     */
    protected String zone = "", ward = "";
    LocationManager locationManager;
    TextView tvLocation, tvZoneWard;
    /**
     * True while the boundary download runs; `showLocation` skips the polygon test and the start
     * button shows the waiting message.
     */
    boolean fetching;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }

    /** Census and plantation capture need a downloaded ward; the request screens take any ward. */
    protected boolean downloadedWardOnly() {
        return true;
    }

    /** The form that the start button opens. */
    protected Class<?> formClass() {
        return TreeInformation.class;
    }

    /** Extras beyond the create extras; by default forwards a tree-transplant link. */
    protected void addExtras(Intent intent) {
        // Reads `getIntent()`, which `onNewIntent` updates, so the extras come from the latest
        // intent that reached this activity.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("tree_transplant")) {
            intent.putExtra("tree_transplant", extras.getString("tree_transplant"));
            intent.putExtra("tcrId", extras.getString("tcrId"));
        }
    }

    /** Last step of the start button; by default opens the form. */
    protected void startForm(Intent intent) {
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, `getIntent()` in `addExtras` would keep returning the intent that first
        // created the activity.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_capture_data_map);
        tvLocation = (TextView) findViewById(R.id.tv_location);
        tvZoneWard = (TextView) findViewById(R.id.tv_zoneward);
        Button start = (Button) findViewById(R.id.btn_startform);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check order matters: a missing fix comes first, then a missing ward. With no
                // ward, the message says to wait while boundaries are still downloading and says
                // "outside ward" after that.
                if (location == null) {
                    Toast.makeText(context, R.string.noLocationFound, Toast.LENGTH_SHORT).show();
                } else if (zone.equals("")) {
                    Toast.makeText(context, fetching ? R.string.map_waiting : R.string.map_outside_ward, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, formClass());
                    intent.putExtra("tftype", "create");
                    // Timestamp on a 12-hour clock with an AM/PM marker, always formatted with US
                    // locale rules whatever the device locale is.
                    intent.putExtra("tdate", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US).format(new Date()));
                    intent.putExtra("tlat", location.getLatitude());
                    intent.putExtra("tlon", location.getLongitude());
                    intent.putExtra("tzone", zone);
                    intent.putExtra("tward", ward);
                    // The current time in milliseconds is sent as the feature id of the new
                    // record.
                    intent.putExtra("tfeatureid", System.currentTimeMillis());
                    addExtras(intent);
                    startForm(intent);
                }
            }
        });
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only screens that accept any ward download boundaries, and only when the database
        // reports that not all ward boundaries are there yet.
        if (!downloadedWardOnly() && !new DBController(context).checkAllWardBoundaries()) {
            fetching = true;
            new WardBoundaryDownload().execute();
        }
    }

    /** Request screens are open in every ward, downloaded or not: fetch every ward's boundary once. */
    private class WardBoundaryDownload extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... args) {
            DBController db = new DBController(context);
            User user = db.getLoggedUser();
            List<String> zones = db.fetchZonename();
            for (String zoneno : zones.subList(1, zones.size())) {
                List<String> wards = db.fetchWardName(zoneno);
                for (String wardno : wards.subList(1, wards.size())) {
                    try {
                        JSONObject jsonParam = new JSONObject();
                        jsonParam.put("query", "downloadWardBoundary");
                        jsonParam.put("data", new JSONObject().put("zone_no", zoneno).put("ward_no", wardno).toString());
                        db.saveWardBoundData(CommonFunctions.postJson("http://" + CommonFunctions.SERVER_IP + "/Handlers/AndroidLoginServiceHandler.ashx?device_id="
                                + user.getSessionid() + "&user_id=" + user.getUserName(), jsonParam.toString()), zoneno, wardno);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Clears the flag and reruns the lookup on the current fix so the zone and ward show
            // up without waiting for the next location update. If there is no fix yet, the waiting
            // text is shown.
            fetching = false;
            showLocation(location);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The GPS last-known fix is preferred, and the network fix is used only when GPS has none.
        Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null) {
            loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // Updates are asked for every 2000 ms with no minimum distance, from each provider
                // that is enabled at resume time. Listeners are removed in `onPause`.
                locationManager.requestLocationUpdates(provider, 2000, 0, this);
            }
        }
        showLocation(loc);
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationManager.removeUpdates(this);
    }

    void showLocation(Location loc) {
        location = loc;
        if (loc == null) {
            tvLocation.setText(R.string.map_waiting);
            tvZoneWard.setText("");
            return;
        }
        tvLocation.setText(String.format(Locale.ENGLISH, "%.6f, %.6f (%s)", loc.getLatitude(), loc.getLongitude(), loc.getProvider()));
        // The lookup returns "zone-ward" or an empty string. For example, "3-12" gives zone "3"
        // and ward "12", and an empty result clears both fields.
        String zw = fetching ? "" : checkZoneWardBound(loc.getLatitude(), loc.getLongitude());
        zone = zw.equals("") ? "" : zw.split("-")[0];
        ward = zw.equals("") ? "" : zw.split("-")[1];
        tvZoneWard.setText(fetching ? getString(R.string.map_waiting) : zw.equals("") ? getString(R.string.map_outside_ward)
                : getString(R.string.map_zone_ward, zone, ward));
    }

    String checkZoneWardBound(double latitude, double longitude) {
        // Both the point and the polygons put latitude on the x axis, so the order of axes agrees.
        GeometryFactory fact = new GeometryFactory(new PrecisionModel(), 4326);
        Point point = fact.createPoint(new Coordinate(latitude, longitude));
        DBController db = new DBController(context);
        for (String listdata : db.fetchZoneboundary()) {
            // Each boundary entry holds the zone, then the ward, then the vertex list, separated
            // by "-". The vertices are separated by commas, and each vertex is two numbers
            // separated by a space.
            String[] parts = listdata.split("-");
            // For capture screens, wards that are not available locally are skipped, so a point in
            // such a ward ends up as "outside".
            if (downloadedWardOnly() && !db.checkSpecificWardAvailability(parts[0], parts[1])) {
                continue;
            }
            List<Coordinate> wardpoints = new ArrayList<>();
            for (String pt : parts[2].split(",")) {
                String[] coord = pt.trim().split(" ");
                // The second number of each vertex becomes x and the first becomes y, so the ring
                // has latitude first like the test point. JTS needs the ring to be closed, with
                // the first and last vertex equal.
                wardpoints.add(new Coordinate(Double.parseDouble(coord[1]), Double.parseDouble(coord[0])));
            }
            if (point.within(fact.createPolygon(wardpoints.toArray(new Coordinate[0])))) {
                // The first ward whose polygon contains the point wins; the list order decides
                // overlapping cases.
                return parts[0] + "-" + parts[1];
            }
        }
        return "";
    }

    @Override
    public void onLocationChanged(Location loc) {
        // A network fix never replaces a GPS fix. For example, while the current fix is from GPS,
        // only GPS updates are taken; while it is from the network, any update is taken.
        if (location == null || LocationManager.GPS_PROVIDER.equals(loc.getProvider())
                || !LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            showLocation(loc);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
