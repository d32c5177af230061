/*
 * Runs the review screen with the plantation pager adapter and title, keeping the draft and
 * completed tab labels of the base class.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;

import com.mivivan.pcmc.pcmcsurveyapp.adapter.PagerPlantAdapter;

public class ReviewDataPlantationActivity extends ReviewDataActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.review_data_plant);
    }

    @Override
    protected PagerAdapter createAdapter() {
        // The count of 2 must match the two labels `tabTitle` gives.
        return new PagerPlantAdapter(getSupportFragmentManager(), 2) {
            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitle(position);
            }
        };
    }
}
