/*
 * Supplies the fragments for a tab pager: position 0 gets a fresh DraftPlantFragment, position 1
 * gets a CompletedPlantFragment, and the page count is whatever tab count the caller passed in.
 */
package com.mivivan.pcmc.pcmcsurveyapp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mivivan.pcmc.pcmcsurveyapp.Fragments.CompletedPlantFragment;
import com.mivivan.pcmc.pcmcsurveyapp.Fragments.DraftPlantFragment;

public class PagerPlantAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;

    public PagerPlantAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }
    @Override
    public Fragment getItem(int position) {

       // Any position other than 0 or 1 falls back to a draft fragment, so a tab count of 3 would
       // show a second draft page.
       switch (position) {
           case 0:
               DraftPlantFragment tab1 = new DraftPlantFragment();
               return tab1;
           case 1:
               CompletedPlantFragment tab2 = new CompletedPlantFragment();
               return tab2;

           default:
               DraftPlantFragment tab3 = new DraftPlantFragment();
               return tab3;
       }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

}
