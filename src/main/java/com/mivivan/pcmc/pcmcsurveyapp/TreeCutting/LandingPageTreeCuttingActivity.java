/*
 * Shows the tree-cutting landing screen, with three tiles that the logged-in user's role flags
 * from the local database turn on or dim. Tapping a tile greys it, resets the other two remembered
 * tile views and opens the matching screen. The two status screens receive the primary role id as
 * an extra. onResume restores the last tapped tile's bordered background when the user comes back,
 * and Back always opens the dashboard as the root of a fresh task.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCutting;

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
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

public class LandingPageTreeCuttingActivity extends AppCompatActivity {

    /**
     * lyoutView remembers the tile last tapped so that onResume can undo its grey highlight.
     */
    View lyoutView = null, lyoutViewdw = null, lyoutViewsy = null;
    TableLayout tbl_layout = null;
    String roleid;
    DBController db;
    Context context = this;
    CommonFunctions cf = CommonFunctions.getInstance();
    /**
     * Each field holds one of the logged user's role flags; the checks in onCreate treat the value
     * 1 as granted and any other value as denied.
     */
    int role = 0, role1 = 0, role2 = 0, role3 = 0,role4=0,role5=0,role6=0,role7=0,role8=0,role9=0;
    int role10 = 0, role11 = 0, role12 = 0, role13 = 0,role14=0,role15=0,role16=0,role17=0;
    int role18 = 0, role19 = 0, role20 = 0, role21 = 0,role22=0,role23=0,role24=0,role25=0;
    TextView viewstatus;
    TextView viewstatusTreeTransplant;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_landing_page_tree_cutting);
        getSupportActionBar().setTitle(R.string.tree_cutting);
        db = new DBController(getApplicationContext());
        // Integer.parseInt throws NumberFormatException if a stored role value is not numeric, and
        // getLoggedUser is queried again for every flag read below.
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
        LinearLayout layoutCuttingRequest = (LinearLayout) findViewById(R.id.layout_treecutrequest);
        LinearLayout layoutViewStatus = (LinearLayout) findViewById(R.id.layout_viewstatus);
        LinearLayout layoutViewStatus_TreeTransplant = (LinearLayout) findViewById(R.id.layout_viewstatusTreeTransplantation);
        viewstatus = (TextView) findViewById(R.id.textView_viewstatus);
        viewstatusTreeTransplant = (TextView) findViewById(R.id.textView_viewstatusTreeTransplantation);

        // Only role4 governs the cutting-request tile; a disabled view does not fire its click
        // listener, and alpha 90 of 255 dims its background to about a third of full opacity.
        if (role4 == 1) {
            layoutCuttingRequest.setEnabled(true);
        } else {
            layoutCuttingRequest.setEnabled(false);
            layoutCuttingRequest.getBackground().setAlpha(90);
        }
        // Any one of role8, role12, role16 or role20 enables both status tiles together. For
        // example, role8=1 with the other three at 0 enables them but keeps the layout's default
        // labels, while role12, role16 or role20 switches both texts to the request-viewing
        // strings.
        if (role8 == 1 || role12 == 1 || role16 == 1 || role20 == 1) {
            layoutViewStatus.setEnabled(true);
            layoutViewStatus_TreeTransplant.setEnabled(true);

            if (role12 == 1 || role16 == 1 || role20 == 1) {
                viewstatus.setText(R.string.view_request);
                viewstatusTreeTransplant.setText(R.string.view_request_treetransplant);
            }
        }
        else
            {
             // Without any of those four flags both status tiles are disabled and dimmed the same
             // way as the request tile.
             layoutViewStatus.setEnabled(false);
            layoutViewStatus.getBackground().setAlpha(90);
            layoutViewStatus_TreeTransplant.setEnabled(false);
            layoutViewStatus_TreeTransplant.getBackground().setAlpha(90);
                        }


        layoutCuttingRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyoutView = v;
                // The grey highlight stays while the next screen is open and is cleared by
                // onResume through lyoutView.
                v.setBackgroundColor(Color.GRAY);
                // The other two remembered views are reset only when they are non-null, so a null
                // view is simply skipped.
                if (lyoutViewdw != null) {
                    lyoutViewdw.setBackgroundColor(Color.WHITE);
                    lyoutViewdw.setBackgroundResource(R.drawable.table_cell_border);
                }
                if (lyoutViewsy != null) {
                    lyoutViewsy.setBackgroundColor(Color.WHITE);
                    lyoutViewsy.setBackgroundResource(R.drawable.table_cell_border);

                }

                Intent intent = new Intent(getApplicationContext(), CaptureDataMapTreeCuttingActivity.class);
                startActivity(intent);
            }
        });


        layoutViewStatus.setOnClickListener(new View.OnClickListener() {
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

                Intent intent = new Intent(getApplicationContext(), TreeCuttingViewStatusList.class);
                // The primary role id, not the numbered flags, goes to the status list as the int
                // extra "role".
                intent.putExtra("role",role);
                startActivity(intent);
            }
        });

        layoutViewStatus_TreeTransplant.setOnClickListener(new View.OnClickListener() {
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

                // Mirrors the cutting status handler, but opens the transplantation status list
                // with the same "role" extra.
                Intent intent = new Intent(getApplicationContext(), TreeTransplantationViewStatusList.class);
                intent.putExtra("role",role);
                startActivity(intent);
            }
        });
    }
    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before any resources load, so this screen always uses the English
        // locale whatever the device setting is.
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }
    @Override
    public void onBackPressed() {
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task and starts
        // the dashboard as its root. super.onBackPressed is not called, so the dashboard replaces
        // this screen instead of plain back navigation.
        Intent i = new Intent(context, DashboardActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view is null until a tile has been tapped, so the first resume after onCreate
        // changes nothing.
        if (lyoutView != null) {

            // The following setBackgroundResource replaces this colour with the border drawable,
            // which restores the tile's original look.
            lyoutView.setBackgroundColor(Color.WHITE);
            lyoutView.setBackgroundResource(R.drawable.table_cell_border);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true only lets the empty menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item selection is left entirely to the default AppCompatActivity handling.
        return super.onOptionsItemSelected(item);
    }
}
