/*
 * Shows the details of one tree species. onCreate reads the "sid" extra, loads the matching record
 * through DBController.fetchTreeLibData and copies its fields into string fields and then into the
 * text views. It then lists the species' photo folder on external storage into listFile and
 * FilePathStrings, and puts up to five of those files into thumbnail image views. A click on a
 * thumbnail passes that thumbnail's index to zoomImage, which reads the same FilePathStrings
 * array, so it depends on the listing that onCreate made. attachBaseContext forces English before
 * onCreate runs.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.TreeLibrary;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

import java.io.File;
import java.util.List;

public class TreeLibraryDetailed extends AppCompatActivity {
    CommonFunctions cf =CommonFunctions.getInstance();
    DBController db;
    /**
     * Absolute paths of the files in the species image folder, in the same order as listFile;
     * zoomImage decodes the entry at the index it is given.
     */
    private String[] FilePathStrings;
    private String[] FileNameStrings;
    File file;
    /**
     * Stays null until the species folder is found as a directory; the thumbnail click handlers
     * check for null before calling zoomImage.
     */
    private File[] listFile;
    /**
     * Values copied from the first fetched record; habit, use_of_wood, commercial_use and
     * edible_use are set to empty strings instead of being read from the record.
     */
    String common_eng,common_hin,common_mar,ScientName,Authorname,sid,family,habit,origin,iucn_status,crown_cover,pollution_tolerance,
            wood_density,growth_rate,flowering_season,flower_color,tree_type,use_of_wood,commercial_use,medicil_use,edible_use,tree_class,EconomicalUse,
            EcologicUse,AestheticUse,ReligiousUse,SocialUse,Treeuse,Treecapacity;
    ImageView imageview,ivtree1,ivtree2,ivtree3,ivtree4,ivtree5;
    TextView tvcommon_eng,tvcommon_hin,tvcommon_mar,tvScientName,tvfamily,tvhabit,tvorigin,tviucn_status,tvcrown_cover,tvpollution_tolerance,
            tvwood_density,tvgrowth_rate,tvflowering_season,tvflower_color,tvtree_type,tvuse_of_wood,tvcommercial_use,tvmedicil_use,tvedible_use;
    TextView tvAuthorname,tvtreeclass,tveconomical_use,tvecologic_use,tvaesthetic_use,tvreligious_use,tvsocial_use,tvtreecapacity,tvtreeuse;
    List<TreeLibrary> treedetail;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception thrown by Initialize is caught and ignored, so the screen still opens when
        // initialisation fails.
        try {
            CommonFunctions.getInstance().Initialize(getApplicationContext());
        }catch (Exception e){

        }


        // The controller uses the application context, not the activity, and is closed again once
        // the record has been copied into fields.
        db = new DBController(getApplicationContext());

        // The activity is locked to portrait. Each thumbnail is a fixed 250x250 image in this
        // layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tree_library_detailed);

        getSupportActionBar().setTitle(R.string.digital_library);

        tvAuthorname=(TextView) findViewById(R.id.tvauthor_name);

        tvScientName = (TextView) findViewById(R.id.TreeScientName);
        tvcommon_eng = (TextView) findViewById(R.id.tvcommon_eng);
        tvcommon_mar = (TextView) findViewById(R.id.tvcommon_mar);
        tvcommon_hin = (TextView) findViewById(R.id.tvcommon_hin);
        tvfamily = (TextView) findViewById(R.id.tvfamily);
        tvtreeclass = (TextView) findViewById(R.id.tvtreeclass);
        tvhabit = (TextView) findViewById(R.id.tvhabit);
        tvorigin = (TextView) findViewById(R.id.tvorigin);
        tviucn_status = (TextView) findViewById(R.id.tviucn_status);
        tvcrown_cover = (TextView) findViewById(R.id.tvcrown_cover);
        tvpollution_tolerance = (TextView) findViewById(R.id.tvpollution_tolerance);
        tvwood_density = (TextView) findViewById(R.id.tvwood_density);
        tvgrowth_rate = (TextView) findViewById(R.id.tvgrowth_rate);
        tvflowering_season = (TextView) findViewById(R.id.tvflowering_season);
        tvflower_color = (TextView) findViewById(R.id.tvflower_color);
        tvtree_type = (TextView) findViewById(R.id.tvtree_type);
        tvuse_of_wood = (TextView) findViewById(R.id.tvuse_of_wood);
        tvcommercial_use = (TextView) findViewById(R.id.tvcommercial_use);
        tvmedicil_use = (TextView) findViewById(R.id.tvmedicil_use);
        tvedible_use = (TextView) findViewById(R.id.tvedible_use);
        tvtreeuse = (TextView) findViewById(R.id.tvtreeuse);
        tvtreecapacity = (TextView) findViewById(R.id.tvtreecapacity);
        tveconomical_use = (TextView) findViewById(R.id.tveconomical_use);
        tvecologic_use = (TextView) findViewById(R.id.tvecologic_use);
        tvaesthetic_use = (TextView) findViewById(R.id.tvaesthetic_use);
        tvreligious_use = (TextView) findViewById(R.id.tvreligious_use);
        tvsocial_use = (TextView) findViewById(R.id.tvsocial_use);
        ivtree1 = (ImageView) findViewById(R.id.Treeimage1);
        ivtree2 = (ImageView) findViewById(R.id.Treeimage2);
        ivtree3 = (ImageView) findViewById(R.id.Treeimage3);
        ivtree4 = (ImageView) findViewById(R.id.Treeimage4);
        ivtree5 = (ImageView) findViewById(R.id.Treeimage5);

        // If no extras were passed, every string field stays null and the text views below are
        // given null text.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            sid = extras.getString("sid");



            // Only the first returned record is used, so get(0) needs the sid to match at least
            // one row.
            treedetail=db.fetchTreeLibData(sid);
            ScientName=treedetail.get(0).getScient();
            common_eng=treedetail.get(0).getComeng();
            common_mar=treedetail.get(0).getCommar();
            common_hin=treedetail.get(0).getComhin();
            family=treedetail.get(0).getFamily();
            habit="";
            origin=treedetail.get(0).getOrigin();
            iucn_status=treedetail.get(0).getIucn();
            crown_cover=treedetail.get(0).getCrown();
            pollution_tolerance=treedetail.get(0).getPollution();
            wood_density=treedetail.get(0).getDensity();
            growth_rate=treedetail.get(0).getGrowth();
            flowering_season=treedetail.get(0).getSeason();
            flower_color=treedetail.get(0).getTColor();
            tree_type=treedetail.get(0).getType();
            use_of_wood="";
            commercial_use="";
            medicil_use=treedetail.get(0).getUsemed();
            edible_use="";
            Authorname=treedetail.get(0).getAuthor();
            tree_class=treedetail.get(0).getTreeClass();
            Treeuse=treedetail.get(0).getUsetree();
            Treecapacity=treedetail.get(0).getnatCapacity();
            EconomicalUse=treedetail.get(0).geteconomicalUse();
            EcologicUse=treedetail.get(0).getecologicalUse();
            AestheticUse=treedetail.get(0).getaestheticUse();
            ReligiousUse=treedetail.get(0).getreligiousUse();
            SocialUse=treedetail.get(0).getsocialUse();

            db.close();
        }

        // Text views are filled after the database block so they show whatever the fields hold,
        // whether or not a record was loaded.
        tvScientName.setText(ScientName);
        tvcommon_eng.setText(common_eng);
        tvcommon_mar.setText(common_mar);
        tvcommon_hin.setText(common_hin);
        tvfamily.setText(family);
        tvhabit.setText(habit);
        tvtreeclass.setText(tree_class);
        tvorigin.setText(origin);
        tviucn_status.setText(iucn_status);
        tvcrown_cover.setText(crown_cover);
        tvpollution_tolerance.setText(pollution_tolerance);
        tvwood_density.setText(wood_density);
        tvgrowth_rate.setText(growth_rate);
        tvflowering_season.setText(flowering_season);
        tvflower_color.setText(flower_color);
        tvtree_type.setText(tree_type);
        tvuse_of_wood.setText(use_of_wood);
        tvcommercial_use.setText(commercial_use);
        tvmedicil_use.setText(medicil_use);
        tvedible_use.setText(edible_use);
        tvAuthorname.setText(Authorname);
        tvtreeuse.setText(Treeuse);
        tvtreecapacity.setText(Treecapacity);
        tveconomical_use.setText(EconomicalUse);
        tvecologic_use.setText(EcologicUse);
        tvaesthetic_use.setText(AestheticUse);
        tvreligious_use.setText(ReligiousUse);
        tvsocial_use.setText(SocialUse);

        // Photos are read only when external storage is mounted. Otherwise a toast is shown and
        // the thumbnails keep whatever the layout gives them.
        String state = Environment.getExternalStorageState();

        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.Nosdcard, Toast.LENGTH_LONG).show();
        }
        else
        {

            // Images are stored per species under PCMC/libimage/<first letter>/<scientific name>
            file= new File(Environment.getExternalStorageDirectory()+File.separator+"PCMC"+File.separator+"libimage"+File.separator+ScientName.substring(0,1)+File.separator+ScientName.trim());
            // When the folder is missing, listFile stays null and the click handlers do nothing.
            if(file.isDirectory()){
                // File.listFiles gives no ordering guarantee, so which files land in which
                // thumbnail follows the order the file system returns.
                listFile = file.listFiles();
                FilePathStrings = new String[listFile.length];
                FileNameStrings = new String[listFile.length];
                for (int i = 0; i < listFile.length; i++) {
                    FilePathStrings[i] = listFile[i].getAbsolutePath();
                    FileNameStrings[i] = listFile[i].getName();
                }
                // The branches fill one thumbnail per file and hide the rest with GONE. For
                // example, three files take the length>2 branch: thumbnails 1 to 3 are filled and
                // 4 and 5 are hidden. Any file beyond the fifth is never shown. An empty folder
                // sets and hides nothing.
                if (listFile.length>0){
                    if (listFile.length>4){
                        // Each file is decoded at full size and then squeezed to 250x250 with
                        // filtering, so the thumbnail ignores the photo's aspect ratio.
                        Bitmap myBitmap = BitmapFactory.decodeFile(FilePathStrings[0]);
                        Bitmap resized1 = Bitmap.createScaledBitmap(myBitmap,250,250,true);
                        ivtree1.setImageBitmap(resized1);
                        myBitmap = BitmapFactory.decodeFile(FilePathStrings[1]);
                        resized1 = Bitmap.createScaledBitmap(myBitmap,250,250,true);
                        ivtree2.setImageBitmap(resized1);
                        myBitmap = BitmapFactory.decodeFile(FilePathStrings[2]);
                        resized1 = Bitmap.createScaledBitmap(myBitmap,250,250,true);
                        ivtree3.setImageBitmap(resized1);
                        myBitmap = BitmapFactory.decodeFile(FilePathStrings[3]);
                        resized1 = Bitmap.createScaledBitmap(myBitmap,250,250,true);
                        ivtree4.setImageBitmap(resized1);
                        myBitmap = BitmapFactory.decodeFile(FilePathStrings[4]);
                        resized1 = Bitmap.createScaledBitmap(myBitmap,250,250,true);
                        ivtree5.setImageBitmap(resized1);
                    }else if (listFile.length>3){
                        Bitmap myBitmap = BitmapFactory.decodeFile(FilePathStrings[0]);
                        Bitmap resized1 = Bitmap.createScaledBitmap(myBitmap,250,250,true);
                        ivtree1.setImageBitmap(resized1);
                        myBitmap = BitmapFactory.decodeFile(FilePathStrings[1]);
                        resized1 = Bitmap.createScaledBitmap(myBitmap,250,250,true);
                        ivtree2.setImageBitmap(resized1);
                        myBitmap = BitmapFactory.decodeFile(FilePathStrings[2]);
                        resized1 = Bitmap.createScaledBitmap(myBitmap,250,250,true);
                        ivtree3.setImageBitmap(resized1);
                        myBitmap = BitmapFactory.decodeFile(FilePathStrings[3]);
                        resized1 = Bitmap.createScaledBitmap(myBitmap,250,250,true);
                        ivtree4.setImageBitmap(resized1);
                        ivtree5.setVisibility(android.view.View.GONE);
                    }else if (listFile.length>2){
                        Bitmap myBitmap = BitmapFactory.decodeFile(FilePathStrings[0]);
                        Bitmap resized1 = Bitmap.createScaledBitmap(myBitmap,250,250,true);
                        ivtree1.setImageBitmap(resized1);
                        myBitmap = BitmapFactory.decodeFile(FilePathStrings[1]);
                        resized1 = Bitmap.createScaledBitmap(myBitmap,250,250,true);
                        ivtree2.setImageBitmap(resized1);
                        myBitmap = BitmapFactory.decodeFile(FilePathStrings[2]);
                        resized1 = Bitmap.createScaledBitmap(myBitmap,250,250,true);
                        ivtree3.setImageBitmap(resized1);
                        ivtree4.setVisibility(android.view.View.GONE);
                        ivtree5.setVisibility(android.view.View.GONE);
                    }else if (listFile.length>1){
                        Bitmap myBitmap = BitmapFactory.decodeFile(FilePathStrings[0]);
                        Bitmap resized1 = Bitmap.createScaledBitmap(myBitmap,250,250,true);
                        ivtree1.setImageBitmap(resized1);
                        myBitmap = BitmapFactory.decodeFile(FilePathStrings[1]);
                        resized1 = Bitmap.createScaledBitmap(myBitmap,250,250,true);
                        ivtree2.setImageBitmap(resized1);
                        ivtree3.setVisibility(android.view.View.GONE);
                        ivtree4.setVisibility(android.view.View.GONE);
                        ivtree5.setVisibility(android.view.View.GONE);
                    }else{
                        Bitmap myBitmap = BitmapFactory.decodeFile(FilePathStrings[0]);
                        Bitmap resized1 = Bitmap.createScaledBitmap(myBitmap,250,250,true);
                        ivtree1.setImageBitmap(resized1);
                        ivtree2.setVisibility(android.view.View.GONE);
                        ivtree3.setVisibility(android.view.View.GONE);
                        ivtree4.setVisibility(android.view.View.GONE);
                        ivtree5.setVisibility(android.view.View.GONE);
                    }
                }

            }
        }

        // Each handler passes the index of its own thumbnail. Thumbnails past the file count are
        // GONE and cannot be clicked, so a visible thumbnail's index is within the listing.
        ivtree1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The check only confirms that at least one file was listed. With zero files, the
                // visible thumbnails do nothing when clicked.
                if (listFile != null && listFile.length>0) {
                    zoomImage(0);
                }

            }
        });
        ivtree2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (listFile != null && listFile.length>0) {
                    zoomImage(1);
                }

            }
        });
        ivtree3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (listFile != null && listFile.length>0) {
                    zoomImage(2);
                }

            }
        });
        ivtree4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (listFile != null && listFile.length>0) {
                    zoomImage(3);
                }

            }
        });
        ivtree5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (listFile != null && listFile.length>0) {
                    zoomImage(4);
                }

            }
        });
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // The language is fixed to "en" whatever the device setting, and LocaleHelper wraps the
        // base context before the activity uses it.
        String lang="en";
        super.attachBaseContext(LocaleHelper.onAttach(newBase, lang));
    }
    /**
     * Opens a title-less dialog showing the image at index img of FilePathStrings at a size chosen
     * from its width. It needs onCreate to have filled that array.
     */
    private void zoomImage(int img)
    {
        Dialog dialog = new Dialog(TreeLibraryDetailed.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background leaves only the image visible over the activity.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.activity_single_image_view);
        // The imageview field is reassigned to the new dialog's view on each call.
        imageview = (ImageView) dialog.findViewById(R.id.full_image_view);
        // The single-image layout includes a delete button, which is hidden here so that the
        // dialog only shows the image.
        Button buttdelete=(Button) dialog. findViewById(R.id.delete);
        buttdelete.setVisibility(View.GONE);

        Bitmap myBitmap = BitmapFactory.decodeFile(FilePathStrings[img]);

        // Scale the image depending on its original width
        int wd,hg;
        // Width and height share one factor, so the aspect ratio is kept. A 2000x1500 photo
        // becomes 1000x750, and 150 wide becomes 750 (x5). 250 wide becomes 750 (x3) and 400 wide
        // becomes 800 (x2). Widths from 550 through 1075 stay unchanged. At the edges, 200 falls
        // to x3 (600), 300 to x2 (600), and exactly 1075 is not halved.
        if(myBitmap.getWidth()>1075){
            wd=myBitmap.getWidth()/2;hg=myBitmap.getHeight()/2;
        }else if(myBitmap.getWidth()<200){
            wd=myBitmap.getWidth()*5;hg=myBitmap.getHeight()*5;
        }else if(myBitmap.getWidth()<300){
            wd=myBitmap.getWidth()*3;hg=myBitmap.getHeight()*3;
        }
        else if(myBitmap.getWidth()<550){
            wd=myBitmap.getWidth()*2;hg=myBitmap.getHeight()*2;
        }else {
            wd=myBitmap.getWidth();hg=myBitmap.getHeight();
        }
        // A filtered scaled copy is made from the decoded bitmap at the computed size.
        Bitmap resized = Bitmap.createScaledBitmap(myBitmap,wd,hg,true);
        imageview.setImageBitmap(resized);

        // The dialog has no dismiss control of its own here, so it closes through the standard
        // dialog cancel behaviour such as the back key.
        dialog.show();
    }
}
