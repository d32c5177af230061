/*
 * Shows the user's draft and completed records as two swipeable tabs. `onCreate` builds the pager
 * through the `createAdapter` hook, and the tab labels come from `tabTitle`, so subclasses can
 * change the fragments while keeping the labels.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.mivivan.pcmc.pcmcsurveyapp.Fragments.CompletedSurveyFragment;
import com.mivivan.pcmc.pcmcsurveyapp.Fragments.DraftSurveyFragment;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

public class ReviewDataActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_review_data);
        getSupportActionBar().setTitle(R.string.review_data);
        ((ViewPager) findViewById(R.id.pager)).setAdapter(createAdapter());
    }

    protected PagerAdapter createAdapter() {
        return new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the draft list and position 1 is the completed list. A fresh
                // fragment is created whenever the pager asks for one.
                return position == 0 ? new DraftSurveyFragment() : new CompletedSurveyFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitle(position);
            }
        };
    }

    protected CharSequence tabTitle(int position) {
        // Position 0 gets the draft label and every other position the completed label.
        return getString(position == 0 ? R.string.tab_draft : R.string.tab_completed);
    }
}
