/*
 * Binds a list of Feature records to list rows for either the draft-survey screen or the
 * draft-plant screen, chosen by the classname string given at construction. For each row, getView
 * looks up the tree id and common name through DBController and writes them into a recycled or
 * freshly inflated row. It then wires the row's options button to the owning fragment's
 * showPopupDraft, passing the row position.
 */
package com.mivivan.pcmc.pcmcsurveyapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivivan.pcmc.pcmcsurveyapp.Fragments.DraftPlantFragment;
import com.mivivan.pcmc.pcmcsurveyapp.Fragments.DraftSurveyFragment;
import com.mivivan.pcmc.pcmcsurveyapp.R;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Feature;

import java.util.List;

public class SurveyListingAdapter extends BaseAdapter {

    DBController db;
    String classname;
    private List<Feature> myObjs;
    private LayoutInflater lInflator;
    Object fragmentObj;
    Context context;

    /**
     * fragmentObj must be a DraftSurveyFragment when classname is draftsurvey and a
     * DraftPlantFragment when it is draftplant, or the cast in the click handler fails; classname
     * is compared ignoring case, so "DraftSurvey" also matches.
     */
    public SurveyListingAdapter(Context context, Object fragmentObj, List<Feature> objs, String classname) {
        this.context=context;
        this.myObjs = objs;
        this.lInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.classname=classname;
        this.fragmentObj = fragmentObj;
         db = new DBController(context);
    }

    @Override
    public int getCount() {
        return myObjs.size();
    }

    @Override
    public Feature getItem(int position) {
        return myObjs.get(position);
    }

    /**
     * The id is simply the position, so an item's id changes when items are added or removed ahead
     * of it.
     */
    public long getItemId(int position) {
        return position;
    }


    /*All the steps to display data by get view are:-
     1.public View getView(int position, View convertView, ViewGroup parent)
     2.inflate view from xml
     3.set data to view
     4.return view
      */

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        Feature obj = myObjs.get(position);
        long featureid = myObjs.get(position).getFeatureid();
        String Treeid="";
        String CommonName="";
        // Both lookups run on every bind, before the view is recycled, so each time a row is shown
        // the database is queried twice; for any other classname no lookup runs and the row text
        // is never set.
        if(classname.equalsIgnoreCase("draftsurvey"))
        {
            Treeid = db.fetchTreeId(Long.toString(featureid));
            CommonName = db.fetchCommonName(Treeid);
        }
        if(classname.equalsIgnoreCase("draftplant"))
        {
           Treeid = db.fetchTreeIdP(Long.toString(featureid));
           CommonName = db.fetchCommonNameP(Treeid);
        }

        // A new row is inflated, and its two child views cached in a ViewHolderItem tag, only when
        // no old row is offered; otherwise the cached holder is reused without calling
        // findViewById again.
        if(convertView == null){
            /*Inflate view from xml*/
            convertView = lInflator.inflate(R.layout.item_list_row, parent, false);
            viewHolder = new ViewHolderItem();
            viewHolder.textViewItem = (TextView) convertView.findViewById(R.id.surveyData);
            viewHolder.options = (ImageButton) convertView.findViewById(R.id.optionsButton);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolderItem) convertView.getTag();
        }
        // The row reads as the localized label, a space, the tree id and the common name in
        // brackets: label "Tree", id T12 and name Neem give "Tree T12 (Neem)".
        if(classname.equalsIgnoreCase("draftsurvey")) {
            viewHolder.textViewItem.setText(context.getResources().getString(R.string.tree_id) + " " + Treeid + " (" + CommonName + ")");
        }

        if(classname.equalsIgnoreCase("draftplant")) {
            viewHolder.textViewItem.setText(context.getResources().getString(R.string.plant_tree_id) + " " + Treeid + " (" + CommonName + ")");
        }

        // The position is stored on the button and the listener is replaced on each bind, so a
        // recycled button reports the row it now shows rather than the one it was created for.
        viewHolder.options.setTag(position);
        viewHolder.options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(classname.equalsIgnoreCase("draftsurvey")) {
                    DraftSurveyFragment obj = (DraftSurveyFragment) fragmentObj;
                    obj.showPopupDraft(v, v.getTag());
                }

                if(classname.equalsIgnoreCase("draftplant")) {
                    DraftPlantFragment obj = (DraftPlantFragment) fragmentObj;
                    obj.showPopupDraft(v, v.getTag());
                }
            }
        });

        return convertView;
    }

    private static class ViewHolderItem {
        TextView textViewItem;
        ImageButton options;
    }
}
