/*
 * Turns the completed list into the plantation version by switching `plant()` on.
 */
package com.mivivan.pcmc.pcmcsurveyapp.Fragments;

public class CompletedPlantFragment extends CompletedSurveyFragment {

    @Override
    protected boolean plant() {
        return true;
    }
}
