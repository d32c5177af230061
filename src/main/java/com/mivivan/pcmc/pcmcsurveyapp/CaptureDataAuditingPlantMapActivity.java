/*
 * Turns the audit list into a list of downloaded plantation features, using the plantation
 * common-name lookup for rows and opening the plantation view screen straight away when a row is
 * tapped.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.content.Intent;
import android.os.Bundle;

import com.mivivan.pcmc.pcmcsurveyapp.domain.Feature;

import java.util.List;

public class CaptureDataAuditingPlantMapActivity extends CaptureDataAuditingMapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.audit_plant_title);
    }

    @Override
    protected List<Feature> loadFeatures() {
        // Shows plantation features whose status is "downloaded", not the audit list the base
        // class fetches.
        return db.fetchFeatures("plant", "downloaded");
    }

    @Override
    protected String rowText(Feature f) {
        return getString(R.string.plant_tree_id) + " " + f.getTreeid() + " (" + db.fetchCommonNameP(f.getTreeid()) + ")";
    }

    /** Edit makes a plantation draft, so only a user who can review plantations gets it. */
    @Override
    protected Intent viewIntent(Feature f) {
        Intent intent = super.viewIntent(f);
        // The base class has already set "Audit" or "Edit". When the user's `getRole3()` text has
        // no "1", the value is replaced with "Audit", even for an auditor.
        if (!db.getLoggedUser().getRole3().contains("1")) {
            intent.putExtra("viewType", "Audit");
        }
        return intent;
    }

    @Override
    protected void onPick(Feature f) {
        // No choice dialog here. `setClass` changes only the target screen, so the feature id,
        // tree id and view type extras from `viewIntent` are kept.
        Intent intent = viewIntent(f);
        intent.setClass(context, ViewDataPlant.class);
        startActivity(intent);
    }
}
