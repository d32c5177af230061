/*
 * Reuses the tree-cutting status screen with the flex title and role columns 9, 13, 17 and 21
 * instead of 8, 12, 16 and 20. onCreate calls readRoles, so this override decides which controls
 * appear.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingFlex;

import com.mivivan.pcmc.pcmcsurveyapp.R;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCutting.TreeCuttingViewStatus;

public class TreeCuttingFlexViewStatus extends TreeCuttingViewStatus {
    {
        title = R.string.cutting_flex;
    }

    @Override
    protected void readRoles() {
        roleUser = Integer.parseInt(db.getLoggedUser().getRole9().toString());
        roleGarden = Integer.parseInt(db.getLoggedUser().getRole13().toString());
        roleSurveyor = Integer.parseInt(db.getLoggedUser().getRole17().toString());
        roleAdmin = Integer.parseInt(db.getLoggedUser().getRole21().toString());
    }
}
