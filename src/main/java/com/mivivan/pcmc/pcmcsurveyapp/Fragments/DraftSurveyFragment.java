/*
 * Lists draft census or plantation features and offers edit, complete and delete for each one
 * through a popup menu. `onCreateView` creates the views and `db`, and `loadList` fills `features`
 * and the adapter. The list reloads on resume and whenever its pager tab becomes visible.
 * `SurveyListingAdapter` gets this fragment and calls back into `showPopupDraft` with the row
 * position as the tag. Every menu action that changes data ends by calling `loadList` again. The
 * `plant()` hook chooses between the census and plantation tables, forms and image folders
 * throughout.
 */
package com.mivivan.pcmc.pcmcsurveyapp.Fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.R;
import com.mivivan.pcmc.pcmcsurveyapp.TreeInformation;
import com.mivivan.pcmc.pcmcsurveyapp.TreePlantationInformation;
import com.mivivan.pcmc.pcmcsurveyapp.adapter.SurveyListingAdapter;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Feature;

import java.io.File;
import java.util.List;

public class DraftSurveyFragment extends Fragment {

    DBController db;
    List<Feature> features;
    ListView listView;
    View emptyText;

    /** True in the plantation twin. */
    protected boolean plant() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // `db` and the views are created here, so `loadList` must not run before this method.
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
        // In a pager the hint can arrive before the view exists. `isResumed()` keeps `loadList`
        // from running until `onCreateView` has set `db` and the views.
        if (isVisibleToUser && isResumed()) {
            loadList();
        }
    }

    void loadList() {
        features = db.fetchFeatures(plant() ? "plant" : "census", "draft");
        // The fragment is passed to the adapter so that its rows can call `showPopupDraft`.
        listView.setAdapter(new SurveyListingAdapter(getActivity(), this, features, plant() ? "draftplant" : "draftsurvey"));
        emptyText.setVisibility(features.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void showPopupDraft(View v, Object tag) {
        // The tag is the row position as an Integer, and it indexes the `features` list loaded
        // most recently.
        final Feature feature = features.get((Integer) tag);
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.getMenu().add(0, 1, 0, R.string.draft_edit);
        popup.getMenu().add(0, 2, 1, R.string.draft_complete);
        popup.getMenu().add(0, 3, 2, R.string.draft_delete);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Item ids: 1 edits, 2 marks complete, and anything else, which here is only 3,
                // asks to delete.
                if (item.getItemId() == 1) {
                    Intent intent = new Intent(getActivity(), plant() ? TreePlantationInformation.class : TreeInformation.class);
                    intent.putExtra("tftype", "edit");
                    intent.putExtra("tfeatureid", (long) feature.getFeatureid());
                    startActivity(intent);
                } else if (item.getItemId() == 2) {
                    // The success toast appears only when the status update returns true. The list
                    // reloads either way, so a completed draft leaves this tab.
                    if (db.updateFeatureStatus(plant() ? "plant" : "census", feature.getFeatureid(), "completed")) {
                        Toast.makeText(getActivity(), R.string.draft_completed, Toast.LENGTH_SHORT).show();
                    }
                    loadList();
                } else {
                    confirmDelete(feature);
                }
                return true;
            }
        });
        popup.show();
    }

    void confirmDelete(final Feature feature) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.draft_delete)
                .setMessage(R.string.confirm_delete)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Images are stored per tree id under "PCMC/Image/" for census and
                        // "PCMC/ImgPlant/" for plantation, on external storage.
                        File dir = new File(Environment.getExternalStorageDirectory(),
                                (plant() ? "PCMC/ImgPlant/" : "PCMC/Image/") + feature.getTreeid());
                        // `listFiles()` is null when the folder is missing. The files are deleted
                        // first because `File.delete` does not remove a folder that still has
                        // files in it.
                        File[] files = dir.listFiles();
                        if (files != null) {
                            for (File f : files) {
                                f.delete();
                            }
                        }
                        dir.delete();
                        String stype = plant() ? "plant" : "census";
                        // `discardAuditDraft` is tried first, and `deleteFeature` runs only if it
                        // returns false. If either succeeds, the toast is shown.
                        if (db.discardAuditDraft(stype, feature.getFeatureid()) || db.deleteFeature(stype, feature.getFeatureid())) {
                            Toast.makeText(getActivity(), R.string.draft_deleted, Toast.LENGTH_SHORT).show();
                        }
                        loadList();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }
}
