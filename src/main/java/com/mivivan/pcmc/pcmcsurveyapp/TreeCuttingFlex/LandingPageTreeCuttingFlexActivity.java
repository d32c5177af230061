/*
 * Shows the landing screen for illegal tree reports, with two rows: one opens a map capture screen
 * and the other opens a status list. onCreate reads the logged user's role id and twenty-five
 * numbered role flags through DBController, then enables or dims each row from those flags and
 * attaches its click listener. A tapped row turns grey and is kept in lyoutView so that onResume
 * can restore its bordered background. Pressing back rebuilds the task with DashboardActivity as
 * its only activity.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingFlex;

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

public class LandingPageTreeCuttingFlexActivity extends AppCompatActivity  {
    DBController db;
    TextView viewstatus;
    /**
     * Holds the row tapped most recently. onResume uses it to undo the grey highlight that the
     * click listeners apply.
     */
    View lyoutView = null;
    View lyoutViewdw = null;
    View lyoutViewsy = null;
    TableLayout tbl_layout = null;
    /**
     * Kept so that onBackPressed can build its Intent from the activity itself.
     */
    Context context = this;
    String  roleid;
    CommonFunctions cf = CommonFunctions.getInstance();
    /**
     * Each flag is parsed from the logged user in onCreate. The checks below count only a value of
     * exactly 1 as granted. Of the numbered flags, only role5, role9, role13, role17 and role21
     * are tested here. role holds the role id that is sent to the status list.
     */
    int role =0,role1=0,role2=0,role3=0,role4=0,role5=0,role6=0,role7=0,role8=0,
            role9=0,role10=0,role11=0,role12=0,role13=0,role14=0,role15=0,role16=0,role17=0,
            role18=0,role19=0,role20=0,role21=0,role22=0,role23=0,role24=0,role25=0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_landing_page_tree_cutting);
        getSupportActionBar().setTitle(R.string.cutting_flex);
        db                      =   new DBController(getApplicationContext());
        // getLoggedUser() is called again for every value. Integer.parseInt throws
        // NumberFormatException if any stored value is not a plain integer, and that ends onCreate
        // before any row is set up.
        roleid		=	db.getLoggedUser().getRoleId().toString();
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

        tbl_layout = (TableLayout)findViewById(R.id.tableLayout1);
        final LinearLayout layoutCuttingRequest = (LinearLayout) findViewById(R.id.layout_treecutrequest);
        final LinearLayout layoutViewStatus = (LinearLayout) findViewById(R.id.layout_viewstatus);
        // The shared tree-cutting layout also has a transplantation status row, which this screen
        // hides.
        findViewById(R.id.layout_viewstatusTreeTransplantation).setVisibility(View.GONE);
        viewstatus=(TextView)findViewById(R.id.textView_viewstatus);


        // A disabled row still gets its listener, but Android does not deliver clicks to a
        // disabled view, so a request can be started only when role5 == 1. An alpha of 90 out of
        // 255 dims the row's background drawable.
        if(role5 == 1 )
        {
            layoutCuttingRequest.setEnabled(true);
        }
        else
        {
            layoutCuttingRequest.setEnabled(false);
            layoutCuttingRequest.getBackground().setAlpha(90);
        }

        // Any one of four flags enables the status row. The label changes to view_request only for
        // role13, role17 or role21. So a user with just role9 == 1 keeps the layout's default
        // label, while a user with role17 == 1 sees view_request.
        if(role9 == 1 || role13==1 || role17 == 1|| role21==1  )
        {
            layoutViewStatus.setEnabled(true);
            if(role13==1 || role17 == 1|| role21==1){viewstatus.setText(R.string.view_request);}
        }
        else
        {
            layoutViewStatus.setEnabled(false);
            layoutViewStatus.getBackground().setAlpha(90);
        }

        layoutCuttingRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Grey marks the tapped row until onResume resets it. The lyoutViewdw and
                // lyoutViewsy blocks restore those views only when they are non-null.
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

                Intent intent = new Intent(getApplicationContext(), CaptureDataMapTreeCuttingFlexActivity.class);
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
                Intent intent = new Intent(getApplicationContext(), TreeCuttingFlexViewStatusList.class);
                // The status list receives the parsed role id, not the numbered flags.
                intent.putExtra("role", role);
                startActivity(intent);
            }
        });


    }

    @Override
    protected void attachBaseContext(Context base) {
        // The activity attaches whatever context LocaleHelper.onAttach returns for "en", so later
        // resource lookups, such as the action bar title, go through that context.
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }

    @Override
    public void onBackPressed(){
        // super is not called. NEW_TASK with CLEAR_TASK removes every activity in the task,
        // including this one, and starts DashboardActivity as the new root.
        Intent i = new Intent(context, DashboardActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This also runs on first start, when lyoutView is still null and nothing changes.
        // setBackgroundResource replaces the white colour, so the border drawable is the final
        // background.
        if (lyoutView != null) {
            lyoutView.setBackgroundColor(Color.WHITE);
            lyoutView.setBackgroundResource(R.drawable.table_cell_border);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


}
