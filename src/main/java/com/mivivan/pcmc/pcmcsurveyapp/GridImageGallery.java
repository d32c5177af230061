/*
 * Shows in a grid the image files stored on external storage for one record, choosing the folder
 * from the stype, tuid and tfeatureid extras. onCreate builds two parallel arrays of paths and
 * names and passes them to GridViewAdapter. Tapping a cell opens zoomImage, a dialog with the full
 * image and a delete button, which is hidden for the "cutting" and "census" types. Deleting
 * removes the file, tells DBController through DeleteMedia, and recreates the activity so the
 * arrays and the grid are rebuilt.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

import java.io.File;
import java.io.FilenameFilter;

public class GridImageGallery extends AppCompatActivity {

    /**
     * Filled in parallel so that index i refers to the same file in both; they stay null when
     * storage is not mounted.
     */
    private String[] FilePathStrings;
    private String[] FileNameStrings;
    private File[] listFile;
    GridView gallerry;
    GridViewAdapter adapter;
    File file;
    Context context;
    int filepos;
    String stype, tdate, attach_id;
    DBController db;
    double tlong, tlat;
    Long featureid;
    String tuid;
    String imgfilepath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_grid_image_gallery);
        getSupportActionBar().setTitle(R.string.viewimage);
        context = this;
        db=new DBController(context);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getLong returns 0 when the key is missing or holds a String, so a String id
            // ends up in attach_id and featureid stays 0.
            featureid = extras.getLong("tfeatureid");
            if(featureid==0){
                attach_id =extras.getString("tfeatureid");
            }

            tuid = extras.getString("tuid");
            stype = extras.getString("stype");
        }

        // stype comes only from the extras, so the activity needs the stype extra. Each type maps
        // to its own folder, and any type not listed uses the plant-image folder.
        if(stype.equals("census")){
            imgfilepath="PCMC/Image/";
        }else if(stype.equals("cutting")){
            imgfilepath="PCMC/TreeCuttImg/";
        }
        else if(stype.equals("cuttingreq")) {
            imgfilepath = "PCMC/ImgCut/";
        }else
        {
            imgfilepath = "PCMC/ImgPlant/";
        }

        String extStorageState = Environment.getExternalStorageState();
        if (!extStorageState.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.Nosdcard, Toast.LENGTH_LONG).show();
        } else{
            // The subfolder depends on the type: tuid/attach_id for "cutting", featureid for
            // "cuttingreq" (for example 42 gives imgfilepath + "42"), and tuid otherwise.
            if(stype.equals("cutting")) {
                file = new File(Environment.getExternalStorageDirectory()
                        + File.separator + imgfilepath + tuid + File.separator + attach_id);
                // mkdirs creates the folder when it is missing, so the directory check below
                // passes and the list may simply be empty.
                file.mkdirs();
            }else if(stype.equals("cuttingreq")){
                file = new File(Environment.getExternalStorageDirectory()
                        + File.separator + imgfilepath + featureid);
                file.mkdirs();
            }else
            {
                file = new File(Environment.getExternalStorageDirectory()
                        + File.separator + imgfilepath + tuid);
                file.mkdirs();
            }

        }

        if(stype.equals("cutting")) {
            if (file != null && file.isDirectory()) {
                // For the "cutting" type only, file names containing "Image" are listed.
                listFile = file.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.contains("Image");
                    }
                });
                FilePathStrings = new String[listFile.length];
                FileNameStrings = new String[listFile.length];

                for (int i = 0; i < listFile.length; i++) {
                    FilePathStrings[i] = listFile[i].getAbsolutePath();
                    FileNameStrings[i] = listFile[i].getName();
                }
            }

        }else
        {
            if (file != null && file.isDirectory()) {
                // Every file in the folder is listed, whether or not it is an image.
                listFile = file.listFiles();
                FilePathStrings = new String[listFile.length];
                FileNameStrings = new String[listFile.length];

                for (int i = 0; i < listFile.length; i++) {
                    FilePathStrings[i] = listFile[i].getAbsolutePath();
                    FileNameStrings[i] = listFile[i].getName();
                }
            }
        }

        gallerry= (GridView) findViewById(R.id.gridview);
        adapter = new GridViewAdapter(this, FilePathStrings, FileNameStrings);
        gallerry.setAdapter(adapter);
        gallerry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                zoomImage(position);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
    }

    private void zoomImage(int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.activity_single_image_view);
        ImageView imageview=(ImageView) dialog.findViewById (R.id.full_image_view);
        // decodeFile returns null for a file it cannot decode, and setImageBitmap(null) then shows
        // an empty view.
        Bitmap bmp = BitmapFactory.decodeFile(FilePathStrings[position]);
        if (bmp != null) {
            Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 2, bmp.getHeight() / 2, true);
        }
        imageview.setImageBitmap(bmp);

        Button btdelete=(Button)dialog.findViewById(R.id.delete);
        if(stype.equals("cutting")){
            btdelete.setVisibility(View.GONE);
        }

        if(stype.equals("census")){
            btdelete.setVisibility(View.GONE);
        }

        // Stored in a field so the click listener deletes the file that was tapped.
        filepos=position;
        btdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final File deletefile = new File(FilePathStrings[filepos]);
                deletefile.delete();
                Toast.makeText(context, R.string.photodelete, Toast.LENGTH_SHORT).show();
                // featureid is 0 when the id arrived as a String.
                db.DeleteMedia(stype,deletefile.toString(),featureid);
                dialog.dismiss();
                // Recreating reruns onCreate, so the file list and the grid no longer include the
                // deleted image.
                recreate();
            }
        });
        dialog.show();
    }


}
