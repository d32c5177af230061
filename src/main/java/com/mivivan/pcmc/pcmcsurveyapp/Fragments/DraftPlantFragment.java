/*
 * Turns the draft list into the plantation version by switching `plant()` on.
 */
package com.mivivan.pcmc.pcmcsurveyapp.Fragments;

public class DraftPlantFragment extends DraftSurveyFragment {

    @Override
    protected boolean plant() {
        return true;
    }
}
