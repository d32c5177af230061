/*
 * Builds the tree compliance hub from the logged user's stored role flags and routes taps to the
 * capture map, the compliance status list or the BPMS approval list. onCreate reads every flag
 * once into int fields, uses role7 to gate the capture tile and any of role11, role15, role19 or
 * role23 to gate both list tiles, then wires click listeners. A tapped tile is painted gray and
 * remembered in lyoutView so onResume can restore its bordered look when the user comes back. Back
 * navigation restarts the dashboard in a fresh task.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCompliance;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.mivivan.pcmc.pcmcsurveyapp.DashboardActivity;
import com.mivivan.pcmc.pcmcsurveyapp.R;
import com.mivivan.pcmc.pcmcsurveyapp.TreeBPMS.TreeBPMSViewStatusList;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

/**
 * Landing screen for tree compliance: shows three tiles, new compliance capture, status list and BPMS approvals,
 * each enabled or dimmed from the logged user's role flags.
 */
public class LandingPageTreeComplianceActivity extends AppCompatActivity {
    DBController db;
    String roleid;
    View lyoutView = null;
    View lyoutViewdw = null;
    View lyoutViewsy = null;
    TableLayout tbl_layout = null;
    Context context = this;
    CommonFunctions cf = CommonFunctions.getInstance();
    /**
     * All flags stay 0 until onCreate fills them; each is later compared only against 1, so any
     * other value counts as not granted.
     */
    int role = 0, role1 = 0, role2 = 0, role3 = 0, role4 = 0, role5 = 0, role6 = 0, role7 = 0, role8 = 0, role9 = 0, role10 = 0, role11 = 0, role12 = 0, role13 = 0, role14 = 0, role15 = 0, role16 = 0, role17 = 0, role18 = 0, role19 = 0, role20 = 0, role21 = 0, role22 = 0, role23 = 0, role24 = 0, role25 = 0;
    TextView viewstatus;
    TextView tvrequest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_landing_page_tree_cutting);
        getSupportActionBar().setTitle(R.string.tree_compliance);
        db = new DBController(getApplicationContext());
        // Each value goes through toString and Integer.parseInt, so a non-numeric stored value
        // throws NumberFormatException and onCreate fails before the layout is wired.
        roleid = db.getLoggedUser().getRoleId().toString();
        role = Integer.parseInt(roleid);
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
        tbl_layout = (TableLayout) findViewById(R.id.tableLayout1);
        final LinearLayout layoutCuttingRequest = (LinearLayout) findViewById(R.id.layout_treecutrequest);
        final LinearLayout layoutViewStatus = (LinearLayout) findViewById(R.id.layout_viewstatus);
        final LinearLayout layoutBPMS = (LinearLayout) findViewById(R.id.layout_viewstatusTreeTransplantation);
        ((TextView) findViewById(R.id.textView_viewstatusTreeTransplantation)).setText(R.string.bpmsapproval);
        viewstatus = (TextView) findViewById(R.id.textView_viewstatus);
        tvrequest = (TextView) findViewById(R.id.textView_treecutrequest);
        tvrequest.setText(R.string.tree_compliance);

        // Android does not run a click listener on a disabled view, so disabling the tile here
        // blocks the capture screen for users without role7.
        if (role7 == 1) {
            layoutCuttingRequest.setEnabled(true);
        } else {
            layoutCuttingRequest.setEnabled(false);
            // Alpha 90 of 255 leaves the tile background about 35% opaque, dimming it as a visible
            // cue that it is disabled.
            layoutCuttingRequest.getBackground().setAlpha(90);
        }

        // Example: role11 = 0, role15 = 1 enables both list tiles and, through the inner check,
        // relabels the status tile; role11 = 1 alone enables them but keeps the layout's default
        // status text.
        if (role11 == 1 || role15 == 1 || role19 == 1 || role23 == 1) {
            layoutViewStatus.setEnabled(true);
            layoutBPMS.setEnabled(true);
            if (role15 == 1 || role19 == 1 || role23 == 1) {
                viewstatus.setText(R.string.view_request);
            }
        } else {
            layoutViewStatus.setEnabled(false);
            layoutViewStatus.getBackground().setAlpha(90);
            layoutBPMS.setEnabled(false);
            layoutBPMS.getBackground().setAlpha(90);
        }
        // Each listener stores the tapped tile in lyoutView before grays it, because onResume uses
        // that reference to undo the highlight.
        layoutCuttingRequest.setOnClickListener(new View.OnClickListener() {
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
                // getApplicationContext is used for the intent; no extras are passed, so the
                // capture screen gets no role value.
                Intent intent = new Intent(getApplicationContext(), CaptureDataMapTreeComplianceActivity.class);
                startActivity(intent);
            }
        });
        layoutViewStatus.setOnClickListener(new View.OnClickListener() {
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
                Intent intent = new Intent(getApplicationContext(), TreeComplianceViewStatusList.class);
                // The numeric role id parsed from getRoleId travels under the key "role"; the
                // per-flag values are not passed on.
                intent.putExtra("role", role);
                startActivity(intent);
            }
        });
        layoutBPMS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lyoutView = v;
                v.setBackgroundColor(Color.GRAY);
                // Unlike the other two listeners, this one resets no other tile before opening the
                // BPMS list.
                Intent intent = new Intent(getApplicationContext(), TreeBPMSViewStatusList.class);
                intent.putExtra("role", role);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped by LocaleHelper.onAttach with the code "en" before
        // attaching, since resources for this screen are resolved from the attached context.
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }
    @Override
    public void onBackPressed() {
        // The superclass is not called; CLEAR_TASK with NEW_TASK drops the current task, this
        // screen included, and makes the dashboard its new root.
        Intent i = new Intent(context, DashboardActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // lyoutView is null until a tile is tapped, so the first resume after creation changes
        // nothing; setBackgroundResource then replaces the plain white fill with the bordered
        // drawable.
        if (lyoutView != null) {
            lyoutView.setBackgroundColor(Color.WHITE);
            lyoutView.setBackgroundResource(R.drawable.table_cell_border);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without adding items lets the options menu be shown, though it has no
        // entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
