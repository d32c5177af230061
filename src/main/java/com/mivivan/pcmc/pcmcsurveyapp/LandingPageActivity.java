/*
 * Shows the survey module's menu of tiles and sends each tap to the matching capture, review,
 * audit, sync or download screen. onCreate reads the logged-in user's role flags from the local
 * database, then turns the census, plantation and audit tiles on or off, leaving the sync and
 * download tiles always enabled. Each tile's click handler greys the tapped tile and remembers it,
 * so onResume can restore its normal look when the user comes back. Capture and audit taps first
 * ask the database whether ward data exists, and sync asks for confirmation and a connection
 * before starting UploadService.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.service.UploadService;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;
import com.mivivan.pcmc.pcmcsurveyapp.util.ServiceResultReceiver;

public class LandingPageActivity extends AppCompatActivity {
    /**
     * Last tile tapped, of any kind; onResume resets its background and it stays null until the
     * first tap.
     */
    View lyoutView = null;
    /**
     * Download tile, kept once it is tapped so that taps on other tiles can reset its grey
     * highlight.
     */
    View lyoutViewdw = null;
    /**
     * Sync tile, kept once it is tapped so that taps on other tiles can reset its grey highlight.
     */
    View lyoutViewsy = null;
    DBController db;
    TableLayout tbl_layout = null;
    /**
     * Activity reference used to build dialogs and messages from inside the anonymous listeners.
     */
    Context context = this;
    LocationManager locationManager;
    CommonFunctions cf = CommonFunctions.getInstance();

    /**
     * Parsed role id and per-feature role flags of the logged-in user; in this class role2, role3,
     * role24 and role25 decide which tiles are enabled.
     */
    int role = 0;
    int role1 = 0;
    int role2 = 0;
    int role3 = 0;
    int role4 = 0;
    int role5 = 0;
    int role6 = 0;
    int role7 = 0;
    int role8 = 0;
    int role9 = 0;
    int role10 = 0;
    int role11 = 0;
    int role12 = 0;
    int role13 = 0;
    int role14 = 0;
    int role15 = 0;
    int role16 = 0;
    int role17 = 0;
    int role18 = 0;
    int role19 = 0;
    int role20 = 0;
    int role21 = 0;
    int role22 = 0;
    int role23 = 0;
    int role24 = 0;
    int role25 = 0;
    String roleid;
    /**
     * Handed to UploadService under the "receiver" extra whenever a sync is started.
     */
    ServiceResultReceiver mReceiver;
    /**
     * Result of the most recent ward-data check, recomputed on every capture or audit tap.
     */
    boolean warddata;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is passed through LocaleHelper.onAttach with "en" first, so this
        // activity works on the context that call returns.
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }


    @Override
    public void onBackPressed() {
        // Back opens the dashboard instead of the previous screen.
        Intent i = new Intent(context,DashboardActivity.class);
        // NEW_TASK with CLEAR_TASK empties the current task, so this activity and anything beneath
        // it are removed without calling super.onBackPressed.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_landing_page);
        getSupportActionBar().setTitle(R.string.survey_module);

        db = new DBController(getApplicationContext());
        // Every flag comes from a fresh getLoggedUser() call and is parsed from its string form,
        // so a value that is not a plain decimal integer makes parseInt throw and onCreate stop.
        roleid = db.getLoggedUser().getRoleId().toString();
        role = Integer.parseInt(roleid);

        // A flag counts as granted only when it equals 1; 0, 2 or any other number leaves the
        // feature disabled.
        role1 = Integer.parseInt(db.getLoggedUser().getRole1().toString());
        role2 = Integer.parseInt(db.getLoggedUser().getRole2().toString());
        role3 = Integer.parseInt(db.getLoggedUser().getRole3().toString());
        role4 = Integer.parseInt(db.getLoggedUser().getRole4().toString());
        role5 = Integer.parseInt(db.getLoggedUser().getRole5().toString());
        role6 = Integer.parseInt(db.getLoggedUser().getRole6().toString());
        role7 = Integer.parseInt(db.getLoggedUser().getRole7().toString());
        role8 = Integer.parseInt(db.getLoggedUser().getRole8().toString());
        role9 = Integer.parseInt(db.getLoggedUser().getRole9().toString());
        role10 = Integer.parseInt(db.getLoggedUser().getRole10().toString());
        role11 = Integer.parseInt(db.getLoggedUser().getRole11().toString());
        role12 = Integer.parseInt(db.getLoggedUser().getRole12().toString());
        role13 = Integer.parseInt(db.getLoggedUser().getRole13().toString());
        role14 = Integer.parseInt(db.getLoggedUser().getRole14().toString());
        role15 = Integer.parseInt(db.getLoggedUser().getRole15().toString());
        role16 = Integer.parseInt(db.getLoggedUser().getRole16().toString());
        role17 = Integer.parseInt(db.getLoggedUser().getRole17().toString());
        role18 = Integer.parseInt(db.getLoggedUser().getRole18().toString());
        role19 = Integer.parseInt(db.getLoggedUser().getRole19().toString());
        role20 = Integer.parseInt(db.getLoggedUser().getRole20().toString());
        role21 = Integer.parseInt(db.getLoggedUser().getRole21().toString());
        role22 = Integer.parseInt(db.getLoggedUser().getRole22().toString());
        role23 = Integer.parseInt(db.getLoggedUser().getRole23().toString());
        role24 = Integer.parseInt(db.getLoggedUser().getRole24().toString());
        role25 = Integer.parseInt(db.getLoggedUser().getRole25().toString());

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        //getting GPS status
        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        //getting network status
        locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Only the GPS provider decides whether the settings alert appears; the tiles are still
        // built and wired either way.
        if (!isGPSEnabled) {
            cf.showGPSSettingsAlert(context);
        }
        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        tbl_layout = (TableLayout) findViewById(R.id.tableLayout1);

        // Eight tiles from the layout; each gets its own click listener below.
        LinearLayout layoutCaptureDataCensus = (LinearLayout) findViewById(R.id.layout_captureDatacensus);
        LinearLayout layoutCaptureDataPlant = (LinearLayout) findViewById(R.id.layout_captureDataplant);
        LinearLayout layoutReviewData = (LinearLayout) findViewById(R.id.layout_reviewData);
        LinearLayout layoutReviewPlantData = (LinearLayout) findViewById(R.id.layout_reviewDataplant);
        LinearLayout layoutSyncUpData = (LinearLayout) findViewById(R.id.layout_syncupData);
        LinearLayout layoutDownloadData = (LinearLayout) findViewById(R.id.layout_downloadData);
        LinearLayout layoutAuditData = (LinearLayout) findViewById(R.id.layout_audit);
        LinearLayout layoutAuditPlantData = (LinearLayout) findViewById(R.id.layout_audit_plant);



        // Census capture and census review share the role2 flag.
        if(role2==1)
        {
            layoutCaptureDataCensus.setEnabled(true);
            layoutReviewData.setEnabled(true);
        }
        else {
            // A disabled view does not fire its click listener, so the handlers set below never
            // run for these tiles; alpha 90 out of 255 fades the background to about a third of
            // its opacity to show this.
            layoutCaptureDataCensus.setEnabled(false);
            layoutCaptureDataCensus.getBackground().setAlpha(90);
            layoutReviewData.setEnabled(false);
            layoutReviewData.getBackground().setAlpha(90);
        }
        // Plantation capture and plantation review share the role3 flag, with the same
        // disable-and-fade handling.
        if(role3==1)
        {
            layoutCaptureDataPlant.setEnabled(true);
            layoutReviewPlantData.setEnabled(true);
        }
        else {
            layoutCaptureDataPlant.setEnabled(false);
            layoutCaptureDataPlant.getBackground().setAlpha(90);
            layoutReviewPlantData.setEnabled(false);
            layoutReviewPlantData.getBackground().setAlpha(90);
        }

        // Either role24 or role25 is enough to enable both audit tiles.
        if(role24==1 || role25==1){
            layoutAuditData.setEnabled(true);
            layoutAuditPlantData.setEnabled(true);
        } else {
            layoutAuditData.setEnabled(false);
            layoutAuditData.getBackground().setAlpha(90);
            layoutAuditPlantData.setEnabled(false);
            layoutAuditPlantData.getBackground().setAlpha(90);
        }

        // The capture, review and audit handlers follow one pattern: remember the tile, grey it,
        // reset any highlighted download or sync tile to the bordered background, then open the
        // target screen.
        layoutCaptureDataCensus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyoutView = v;
                v.setBackgroundColor(Color.GRAY);
                if (lyoutViewdw != null) {
                    lyoutViewdw.setBackgroundColor(Color.WHITE);
                    lyoutViewdw.setBackgroundResource(R.drawable.table_cell_border);
                }
                if (lyoutViewsy != null) {
                    lyoutViewsy.setBackgroundColor(Color.WHITE);
                    lyoutViewsy.setBackgroundResource(R.drawable.table_cell_border);
                }

                // Ward availability is checked at tap time, so data downloaded after this activity
                // was created still counts; with none, the user gets an info message saying to
                // download data first and no screen opens.
                warddata=db.checkWardAvailability();
                if (warddata)
                {
                    Intent intent = new Intent(getApplicationContext(), CaptureDataMapActivity.class);
                    startActivity(intent);
                }
                else
                {
                    String info = getResources().getString(R.string.info);
                    String msg = getResources().getString(R.string.download_data_first);
                    cf.showMessage(context, info, msg);
                }

            }
        });

        // Same flow as census capture, but it opens the plantation map screen.
        layoutCaptureDataPlant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyoutView = v;
                v.setBackgroundColor(Color.GRAY);
                if (lyoutViewdw != null) {
                    lyoutViewdw.setBackgroundColor(Color.WHITE);
                    lyoutViewdw.setBackgroundResource(R.drawable.table_cell_border);
                }
                if (lyoutViewsy != null) {
                    lyoutViewsy.setBackgroundColor(Color.WHITE);
                    lyoutViewsy.setBackgroundResource(R.drawable.table_cell_border);
                }


                warddata=db.checkWardAvailability();
                if (warddata)
                {
                    Intent intent = new Intent(getApplicationContext(), CaptureDataPlantationMapActivity.class);
                    startActivity(intent);
                }
                else
                {
                    String info = getResources().getString(R.string.info);
                    String msg = getResources().getString(R.string.download_data_first);
                    cf.showMessage(context, info, msg);
                }

            }
        });

        // Review opens right away, with no ward-data check.
        layoutReviewData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyoutView = v;
                v.setBackgroundColor(Color.GRAY);
                if (lyoutViewdw != null) {
                    lyoutViewdw.setBackgroundColor(Color.WHITE);
                    lyoutViewdw.setBackgroundResource(R.drawable.table_cell_border);
                }
                if (lyoutViewsy != null) {
                    lyoutViewsy.setBackgroundColor(Color.WHITE);
                    lyoutViewsy.setBackgroundResource(R.drawable.table_cell_border);
                }
                Intent intent = new Intent(getApplicationContext(), ReviewDataActivity.class);
                startActivity(intent);
            }
        });

        // Plantation review also opens with no ward-data check.
        layoutReviewPlantData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyoutView = v;
                v.setBackgroundColor(Color.GRAY);
                if (lyoutViewdw != null) {
                    lyoutViewdw.setBackgroundColor(Color.WHITE);
                    lyoutViewdw.setBackgroundResource(R.drawable.table_cell_border);
                }
                if (lyoutViewsy != null) {
                    lyoutViewsy.setBackgroundColor(Color.WHITE);
                    lyoutViewsy.setBackgroundResource(R.drawable.table_cell_border);
                }
                Intent intent = new Intent(getApplicationContext(), ReviewDataPlantationActivity.class);
                startActivity(intent);
            }
        });

        // The sync tile is stored both as the last tile and as lyoutViewsy; only the download tile
        // needs resetting here, because lyoutViewsy now points at this tile.
        layoutSyncUpData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                lyoutView = v;
                lyoutViewsy = v;
                v.setBackgroundColor(Color.GRAY);
                if (lyoutViewdw != null) {
                    lyoutViewdw.setBackgroundColor(Color.WHITE);
                    lyoutViewdw.setBackgroundResource(R.drawable.table_cell_border);
                }

                // Nothing is uploaded until the user confirms in this dialog.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        context);

                alertDialogBuilder.setMessage(R.string.confirmation_sync);
                alertDialogBuilder.setTitle(R.string.syncdata);

                alertDialogBuilder
                        .setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                                // Connectivity is checked when OK is pressed, not when the tile is
                                // tapped.
                                boolean isConnectedToInternet = cf.getConnectivityStatus();
                                if(isConnectedToInternet)
                                {
                                    String connectionMsg = getResources().getString(R.string.webserviceconnectMsg);
                                    cf.showToast(connectionMsg, Toast.LENGTH_SHORT);
                                    // UploadService gets the logged user's session id and user
                                    // name under the "sessionid" and "userid" keys, along with
                                    // mReceiver under "receiver".
                                    Intent intent = new Intent(context, UploadService.class);
                                    intent.putExtra("sessionid",db.getLoggedUser().getSessionid().toString());
                                    intent.putExtra("userid",db.getLoggedUser().getUserName().toString());
                                    intent.putExtra("receiver", mReceiver);
                                    startService(intent);
                                }
                                else
                                {
                                    // Without a connection the service is not started; the user is
                                    // offered the internet settings instead.
                                    cf.showIntenetSettingsAlert(context);
                                }
                            }
                        })

                        .setNegativeButton(R.string.btn_cancel,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // Cancel only closes the dialog; the tile stays grey until
                                // onResume or another tap resets it.
                                dialog.dismiss();
                            }
                        });

// create alert dialog
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        // The download tile is stored as lyoutViewdw, and only the sync tile needs resetting
        // because lyoutViewdw now points at this tile.
        layoutDownloadData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyoutView = v;
                lyoutViewdw = v;
                v.setBackgroundColor(Color.GRAY);
                if (lyoutViewsy != null) {
                    lyoutViewsy.setBackgroundColor(Color.WHITE);
                    lyoutViewsy.setBackgroundResource(R.drawable.table_cell_border);
                }

                // Download opens with no ward-data check.
                Intent intent = new Intent(getApplicationContext(), Download.class);
                startActivity(intent);
            }
        });

        // Audit capture follows the census capture flow and shares its ward-data check, but opens
        // the auditing map screen.
        layoutAuditData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyoutView = v;
                v.setBackgroundColor(Color.GRAY);
                if (lyoutViewdw != null) {
                    lyoutViewdw.setBackgroundColor(Color.WHITE);
                    lyoutViewdw.setBackgroundResource(R.drawable.table_cell_border);
                }
                if (lyoutViewsy != null) {
                    lyoutViewsy.setBackgroundColor(Color.WHITE);
                    lyoutViewsy.setBackgroundResource(R.drawable.table_cell_border);
                }


                warddata=db.checkWardAvailability();
                if (warddata)
                {
                    Intent intent = new Intent(getApplicationContext(), CaptureDataAuditingMapActivity.class);
                    startActivity(intent);
                }
                else
                {
                    String info = getResources().getString(R.string.info);
                    String msg = getResources().getString(R.string.download_data_first);
                    cf.showMessage(context, info, msg);
                }

            }
        });

        // Plantation audit follows the same gated flow and opens the plantation auditing map
        // screen.
        layoutAuditPlantData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyoutView = v;
                v.setBackgroundColor(Color.GRAY);
                if (lyoutViewdw != null) {
                    lyoutViewdw.setBackgroundColor(Color.WHITE);
                    lyoutViewdw.setBackgroundResource(R.drawable.table_cell_border);
                }
                if (lyoutViewsy != null) {
                    lyoutViewsy.setBackgroundColor(Color.WHITE);
                    lyoutViewsy.setBackgroundResource(R.drawable.table_cell_border);
                }


                warddata=db.checkWardAvailability();
                if (warddata)
                {
                    Intent intent = new Intent(getApplicationContext(), CaptureDataAuditingPlantMapActivity.class);
                    startActivity(intent);
                }
                else
                {
                    String info = getResources().getString(R.string.info);
                    String msg = getResources().getString(R.string.download_data_first);
                    cf.showMessage(context, info, msg);
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The grey highlight lasts only until the user comes back to this screen; before the first
        // tap there is nothing to reset.
        if (lyoutView != null) {
            lyoutView.setBackgroundColor(Color.WHITE);
            lyoutView.setBackgroundResource(R.drawable.table_cell_border);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the action bar gets no options.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No items are handled here, so every selection goes to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
