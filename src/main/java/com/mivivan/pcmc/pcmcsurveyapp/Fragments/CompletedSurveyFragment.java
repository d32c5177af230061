/*
 * Shows completed census or plantation features as plain text rows, replacing the draft list's
 * editable adapter.
 */
package com.mivivan.pcmc.pcmcsurveyapp.Fragments;

import android.view.View;
import android.widget.ArrayAdapter;

import com.mivivan.pcmc.pcmcsurveyapp.R;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Feature;

import java.util.ArrayList;
import java.util.List;

public class CompletedSurveyFragment extends DraftSurveyFragment {

    @Override
    void loadList() {
        List<String> rows = new ArrayList<>();
        // With `plant()` true, the plantation status table, row label and common-name lookup are
        // used; otherwise the census ones are.
        for (Feature f : db.fetchFeatures(plant() ? "plant" : "census", "completed")) {
            rows.add(getString(plant() ? R.string.plant_tree_id : R.string.tree_id) + " " + f.getTreeid() + " ("
                    + (plant() ? db.fetchCommonNameP(f.getTreeid()) : db.fetchCommonName(f.getTreeid())) + ")");
        }
        // These rows carry no popup menu, and the inherited `features` list is not filled here.
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
