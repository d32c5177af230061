/*
 * Shows the landing screen for reporting illegal tree cutting, reusing the tree-cutting layout
 * with its request row relabelled. onCreate parses the logged user's role id and numbered role
 * flags from DBController, then enables or dims the report row and the status row from those
 * flags. Tapping a row greys it, records it in lyoutView and starts either the map capture
 * activity or the status list. onResume later restores that row's background, and back navigation
 * replaces the whole task with DashboardActivity.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal;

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

public class LandingPageTreeCuttingIllegalActivity extends AppCompatActivity  {
    DBController db;
    TextView viewstatus,tvrequest;
    /**
     * Holds the last tapped row. The click listeners set it, and onResume reads it to remove the
     * grey highlight.
     */
    View lyoutView = null;
    View lyoutViewdw = null;
    View lyoutViewsy = null;
    TableLayout tbl_layout = null;
    /**
     * Refers to the activity itself and is used as the Intent context in onBackPressed.
     */
    Context context = this;
    String  roleid;

    CommonFunctions cf = CommonFunctions.getInstance();
    /**
     * Every flag starts at 0 and is overwritten in onCreate, where only the value 1 grants access.
     * This class reads role6, role10, role14, role18 and role22, plus role, the role id forwarded
     * to the status list.
     */
    int role =0,role1=0,role2=0,role3=0,role4=0,role5=0,role6=0,role7=0,role8=0,
            role9=0,role10=0,role11=0,role12=0,role13=0,role14=0,role15=0,role16=0,role17=0,
            role18=0,role19=0,role20=0,role21=0,role22=0,role23=0,role24=0,role25=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_landing_page_tree_cutting);
        getSupportActionBar().setTitle(R.string.illegal_tree);
        db                      =   new DBController(getApplicationContext());
        // Each line fetches the logged user again and parses one string. A value that is not an
        // integer makes Integer.parseInt throw NumberFormatException, so onCreate stops before the
        // rows are set up.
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
        // The layout is shared with the tree-cutting screens, so the transplantation status row is
        // hidden and the request label is replaced with the illegal-tree text.
        findViewById(R.id.layout_viewstatusTreeTransplantation).setVisibility(View.GONE);
        viewstatus=(TextView)findViewById(R.id.textView_viewstatus);
        tvrequest=(TextView)findViewById(R.id.textView_treecutrequest);
        tvrequest.setText(R.string.illegal_tree_label);

        // Only role6 == 1 leaves the report row enabled. Otherwise the row is disabled, so Android
        // ignores taps on it even though a listener is attached later, and its background drawable
        // drops to alpha 90 of 255.
        if(role6 == 1 )
        {
            layoutCuttingRequest.setEnabled(true);
        }
        else
        {
            layoutCuttingRequest.setEnabled(false);
            layoutCuttingRequest.getBackground().setAlpha(90);
        }

        // Any of role10, role14, role18 or role22 enables the status row. Only the last three
        // switch the label to view_request. For example, role10 == 1 alone keeps the default
        // label, while role22 == 1 shows view_request.
        if(role10 == 1 || role14==1 || role18 == 1|| role22==1  )
        {
            layoutViewStatus.setEnabled(true);
            if(role14==1 || role18 == 1|| role22==1){viewstatus.setText(R.string.view_request);}
        }
        else
        {
            layoutViewStatus.setEnabled(false);
            layoutViewStatus.getBackground().setAlpha(90);
        }

        layoutCuttingRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The grey background stays until onResume replaces it. The other two stored views
                // are reset only when they hold a view.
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

                Intent intent = new Intent(getApplicationContext(), CaptureDataMapTreeCuttingIllegalActivity.class);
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
                Intent intent = new Intent(getApplicationContext(), TreeCuttingIllegalViewStatusList.class);
                // Only the role id is passed on; the numbered flags are not.
                intent.putExtra("role", role);
                startActivity(intent);
            }
        });



    }

    @Override
    protected void attachBaseContext(Context base) {
        // LocaleHelper.onAttach receives "en", and the context it returns becomes this activity's
        // base, so strings read in onCreate resolve through it.
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }

    @Override
    public void onBackPressed(){
        // Skips the default back behaviour. With NEW_TASK and CLEAR_TASK, every activity in the
        // current task, this one included, is cleared, and DashboardActivity becomes the only
        // activity.
        Intent i = new Intent(context, DashboardActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // lyoutView is null until a row is tapped, so the first resume changes nothing. Afterwards
        // the border drawable replaces the white colour set just before it.
        if (lyoutView != null) {
            lyoutView.setBackgroundColor(Color.WHITE);
            lyoutView.setBackgroundResource(R.drawable.table_cell_border);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true while adding no items, which leaves the options menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaves item handling to the default implementation.
        return super.onOptionsItemSelected(item);
    }


}
