/*
 * Opens the map-capture screen titled for illegal tree cutting. It returns
 * TreeCuttingIllegalRequestInformation as the form class and false from downloadedWardOnly.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal;

import android.os.Bundle;

import com.mivivan.pcmc.pcmcsurveyapp.CaptureDataMapActivity;
import com.mivivan.pcmc.pcmcsurveyapp.R;

public class CaptureDataMapTreeCuttingIllegalActivity extends CaptureDataMapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.illegal_tree);
    }

    @Override
    protected boolean downloadedWardOnly() {
        return false;
    }

    @Override
    protected Class<?> formClass() {
        return TreeCuttingIllegalRequestInformation.class;
    }
}
