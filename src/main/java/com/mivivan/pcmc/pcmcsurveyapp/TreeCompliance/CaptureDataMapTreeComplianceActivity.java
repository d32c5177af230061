/*
 * Reuses the ward-checked capture screen for tree compliance requests. It accepts any ward, which
 * also starts the boundary download, and opens the compliance request form.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCompliance;

import android.os.Bundle;

import com.mivivan.pcmc.pcmcsurveyapp.CaptureDataMapActivity;
import com.mivivan.pcmc.pcmcsurveyapp.R;

public class CaptureDataMapTreeComplianceActivity extends CaptureDataMapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.tree_compliance);
    }

    @Override
    protected boolean downloadedWardOnly() {
        return false;
    }

    @Override
    protected Class<?> formClass() {
        return TreeComplianceRequestInformation.class;
    }
}
