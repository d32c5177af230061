/*
 * Shows a tree-transplantation request from the "cutdata" JSON extra. A user whose ROLE16 value is
 * 1 also gets a button to capture the new location, but only while the record has no newtree_id.
 * The button opens CaptureDataMapActivity with tree_transplant and tcrId extras and then closes
 * this screen, so tcr_id must already be read from the JSON when the button is clicked.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCutting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivivan.pcmc.pcmcsurveyapp.CaptureDataMapActivity;
import com.mivivan.pcmc.pcmcsurveyapp.R;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TreeTransplantationViewStatus extends AppCompatActivity {
    String tcr_id;

    @Override
    protected void attachBaseContext(Context base) {
        // Forces an English locale for this screen.
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DBController db = new DBController(getApplicationContext());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tree_transplantation_view_status);
        getSupportActionBar().setTitle(R.string.view_request_treetransplant);
        Button btnLocation = (Button) findViewById(R.id.btn_newlocation);
        String newtree = "";
        try {
            JSONObject DisplayObj = new JSONObject(getIntent().getStringExtra("cutdata"));
            tcr_id = DisplayObj.get("tcr_id").toString();
            // optString gives "" when newtree_id is absent, which keeps the button check below
            // working.
            newtree = DisplayObj.optString("newtree_id");
            ((TextView) findViewById(R.id.tvtree_id)).setText(DisplayObj.get("tree_id").toString());
            ((TextView) findViewById(R.id.tvtcrid)).setText(tcr_id);
            ((TextView) findViewById(R.id.tvnewtree_id)).setText(newtree);
        } catch (JSONException e) {
            // On a parse failure newtree stays "", so the button can still appear with tcr_id left
            // unset.
            e.printStackTrace();
        }
        // Integer.parseInt throws unless ROLE16 holds digits.
        if (Integer.parseInt(db.getLoggedUser().getRole16().toString()) == 1 && newtree.equals("")) {
            btnLocation.setVisibility(View.VISIBLE);
        }
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CaptureDataMapActivity.class);
                // The receiving map screen gets this fixed marker together with the request id.
                intent.putExtra("tree_transplant", "from_tree_transplant");
                intent.putExtra("tcrId", tcr_id);
                startActivity(intent);
                finish();
            }
        });
    }
}
