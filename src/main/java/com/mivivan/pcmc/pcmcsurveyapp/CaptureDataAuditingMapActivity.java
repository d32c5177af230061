/*
 * Lists features awaiting audit and lets the user open one for viewing or for auditor comments.
 * Each time the screen resumes, `loadFeatures` fetches the list, `rowText` turns each feature into
 * a row, and a tap passes the feature at that row to `onPick`. `onPick` shows a two-item dialog:
 * the first item opens `viewIntent`'s screen, the second opens the comment screen. `onCreate` must
 * run first, because it creates the shared `db` and sets the `auditor` flag that `viewIntent`
 * reads. Subclasses override the four protected hooks to change the source list, the row text, the
 * intent or the pick action.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Feature;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

public class CaptureDataAuditingMapActivity extends AppCompatActivity {

    Context context;
    DBController db;
    /**
     * Assigned in `onResume` and read by the row click handler by position; the positions line up
     * because the rows are built from this list in the same order.
     */
    List<Feature> features;
    /**
     * Set once in `onCreate` from the logged user's `getRole24()` text; it picks the view type
     * that `viewIntent` sends.
     */
    boolean auditor;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }

    /**
     * Hook for the list source; this base class shows the features that `db.fetchAuditFeatures()`
     * returns.
     */
    protected List<Feature> loadFeatures() {
        return db.fetchAuditFeatures();
    }

    /**
     * Row label: the tree-id string resource, then the tree id, then the common name from a
     * database lookup for that tree id in brackets. Each row makes one lookup.
     */
    protected String rowText(Feature f) {
        return getString(R.string.tree_id) + " " + f.getTreeid() + " (" + db.fetchCommonName(f.getTreeid()) + ")";
    }

    /**
     * The feature id is sent as a long, and the view type is "Audit" for auditors and "Edit" for
     * everyone else; subclasses start from this intent and change it.
     */
    protected Intent viewIntent(Feature f) {
        Intent intent = new Intent(context, ViewDataTree.class);
        intent.putExtra("tfeatureid", (long) f.getFeatureid());
        intent.putExtra("treeid", f.getTreeid());
        intent.putExtra("viewType", auditor ? "Audit" : "Edit");
        return intent;
    }

    protected void onPick(final Feature f) {
        String[] items = {getString(R.string.audit_view), getString(R.string.audit_comments)};
        new AlertDialog.Builder(context)
                .setTitle(f.getTreeid())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the view item; any other index is the comments item, which
                        // receives only the feature id.
                        if (which == 0) {
                            startActivity(viewIntent(f));
                        } else {
                            Intent intent = new Intent(context, AuditorCommentActivity.class);
                            intent.putExtra("featureid", (long) f.getFeatureid());
                            startActivity(intent);
                        }
                    }
                }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_capture_data_auditing_map);
        getSupportActionBar().setTitle(R.string.audit_title);
        db = new DBController(getApplicationContext());
        // `db` must be created before this line and before any resume, since `onResume` and the
        // hooks all use it.
        auditor = db.getLoggedUser().getRole24().contains("1");
        ((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPick(features.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so changes made in a screen opened from here show up when the
        // user comes back.
        features = loadFeatures();
        List<String> rows = new ArrayList<>();
        for (Feature f : features) {
            rows.add(rowText(f));
        }
        ((ListView) findViewById(R.id.listview)).setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));
        // The empty-state text shows only when no feature produced a row.
        findViewById(R.id.emptytext).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
