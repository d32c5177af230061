package com.mivivan.pcmc.pcmcsurveyapp.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivivan.pcmc.pcmcsurveyapp.R;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Feature;

import java.util.ArrayList;
import java.util.List;

public class CompletedSurveyFragment extends Fragment {

    DBController db;
    ListView listView;
    View emptyText;

    /** True in the plantation twin. */
    protected boolean plant() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey_list, container, false);
        listView = (ListView) view.findViewById(R.id.listview);
        emptyText = view.findViewById(R.id.emptytext);
        db = new DBController(getActivity());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadList();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            loadList();
        }
    }

    void loadList() {
        List<String> rows = new ArrayList<>();
        for (Feature f : db.fetchFeatures(plant() ? "plant" : "census", "completed")) {
            rows.add(getString(plant() ? R.string.plant_tree_id : R.string.tree_id) + " " + f.getTreeid() + " ("
                    + (plant() ? db.fetchCommonNameP(f.getTreeid()) : db.fetchCommonName(f.getTreeid())) + ")");
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
