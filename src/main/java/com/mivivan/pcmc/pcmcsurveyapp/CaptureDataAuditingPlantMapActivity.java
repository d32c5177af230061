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
        return db.fetchFeatures("plant", "downloaded");
    }

    @Override
    protected String rowText(Feature f) {
        return getString(R.string.plant_tree_id) + " " + f.getTreeid() + " (" + db.fetchCommonNameP(f.getTreeid()) + ")";
    }

    @Override
    protected void onPick(Feature f) {
        Intent intent = viewIntent(f);
        intent.setClass(context, ViewDataPlant.class);
        startActivity(intent);
    }
}
