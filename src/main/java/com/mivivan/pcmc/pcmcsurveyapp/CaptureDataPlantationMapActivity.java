/*
 * Runs the ward-checked location capture but opens the plantation form and sets the plantation
 * title.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.os.Bundle;

public class CaptureDataPlantationMapActivity extends CaptureDataMapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after `super.onCreate`, so it replaces the title the base class set.
        getSupportActionBar().setTitle(R.string.app_plant);
    }

    @Override
    protected Class<?> formClass() {
        return TreePlantationInformation.class;
    }
}
