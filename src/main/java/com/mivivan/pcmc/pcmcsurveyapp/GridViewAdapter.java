/*
 * Fills a grid with image thumbnails and captions from two parallel arrays, path and name by
 * position. The path array's length decides the item count.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class GridViewAdapter extends BaseAdapter {

    private Activity activity;
    private String[] filepath;
    private String[] filename;
    private LayoutInflater inflater;

    public GridViewAdapter(Activity a, String[] fpath, String[] fname) {
        activity = a;
        filepath = fpath;
        filename = fname;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // A null path array gives an empty grid and no error.
        return filepath == null ? 0 : filepath.length;
    }

    public Object getItem(int position) {
        return filepath[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Recycled cells are reused, and a cell is inflated only when there is none to reuse.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.gridview_item, parent, false);
        }
        ImageView image = (ImageView) vi.findViewById(R.id.grid_image);
        TextView text = (TextView) vi.findViewById(R.id.grid_text);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Images are decoded at one eighth of their width and height; a 4000×3000 photo becomes
        // 500×375, one sixty-fourth of the pixels.
        options.inSampleSize = 8;
        image.setImageBitmap(BitmapFactory.decodeFile(filepath[position], options));
        // `filename` needs at least as many entries as `filepath`.
        text.setText(filename[position]);
        return vi;
    }
}
