/*
 * Reuses the tree-cutting request screen, replacing the request type and title before onCreate
 * reads them.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingFlex;

import com.mivivan.pcmc.pcmcsurveyapp.R;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCutting.CaptureDataMapTreeCuttingActivity;

public class CaptureDataMapTreeCuttingFlexActivity extends CaptureDataMapTreeCuttingActivity {
    {
        requestType = "Tree_Cutting_Request_Flex";
        title = R.string.cutting_flex;
    }
}
