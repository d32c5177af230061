/*
 * Collects an illegal tree-cutting report on a form and uploads it, with photos taken on the
 * device, as one multipart HTTP request. onCreate reads the launch extras, fills the autocomplete
 * name lists from DBController and wires the buttons. Picking a class, a family or any tree name
 * fills in the related fields through db lookups. Photos are written by the camera into a folder
 * named after the feature id. saveData validates the address, copies the form into instance
 * fields, lists that folder and starts TreeCutting, which posts everything and, on a SUCCESS
 * reply, deletes the sent photos and reopens the map screen.
 */
package com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.GridImageGallery;
import com.mivivan.pcmc.pcmcsurveyapp.R;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Attribute;
import com.mivivan.pcmc.pcmcsurveyapp.domain.User;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;
import com.mivivan.pcmc.pcmcsurveyapp.util.MultipartUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The instance fields pass data from the form to the background upload: saveData writes them on
 * the UI thread and TreeCutting reads them afterwards, so every value the upload sends must be
 * assigned before execute is called.
 */
public class TreeCuttingIllegalRequestInformation extends AppCompatActivity {

    /**
     * Holds the activity itself because inside the anonymous listeners below "this" means the
     * listener, while dialogs, toasts and intents need the activity.
     */
    final Context context = this;
    EditText etzoneno, etwardno, etadbuilding, etadstreet, etadlocality, etadlandmark, etlatit, etlongi, etcomments,etreqdate;
    AutoCompleteTextView spTreeclass, spTreefamily, spScient, spCommEng, spCommMar,spCommHin;
    ArrayAdapter<String> ComEngdataAdapter, ComHindataAdapter,ScidataAdapter,ComMardataAdapter,ClassdataAdapter,FamilydataAdapter;
    String adbuilding, adstreet, adlocality, adlandmark, reqdate, comments, sessid, trcut, utreeid,photoid,scname,cmename,cmmname,cmhname,trclass,zone,ward,tdate,treeclass,treefamily,usernm,userp;
    /**
     * Filled by saveData from the photo folder, one entry per file, in the same order as listFile.
     */
    private String[] FilePathStrings;
    private String[] FileNameStrings;
    /**
     * The files TreeCutting attaches and later deletes; it stays null until saveData finds the
     * photo folder, and the upload then sends an attachment count of zero.
     */
    private File[] listFile;
    /**
     * Text of the read-only latitude and longitude fields at save time; tlat and tlong are the
     * numbers received in the launch extras.
     */
    String trlat, trlon;
    double tlat, tlong;
    CommonFunctions cf = CommonFunctions.getInstance();
    Button btnSave, btnBack,btcapture,btview ;
    String tftype,userid;
    /**
     * Full path of the next photo, set by capturephotos just before the camera starts and read
     * again in onActivityResult to find the written image.
     */
    String pictureImagePath;
    /**
     * Names the photo folder under /PCMC/ImgCut, and is passed to the gallery and to
     * checkFeatureExist_cut.
     */
    Long featureid;
    List<Attribute> attbfetch;
    DBController db ;
    /**
     * Shown by saveData before the upload starts and dismissed in the finally block of
     * doInBackground.
     */
    ProgressDialog treeProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failure while initializing CommonFunctions is swallowed, so the form still opens.
        try {
            CommonFunctions.getInstance().Initialize(getApplicationContext());
        } catch (Exception e) {
        }

        db = new DBController(getApplicationContext());
        // Portrait is fixed, so turning the device does not recreate the activity and drop the
        // values held in the fields.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tree_cutting_illegal_request_information);
        getSupportActionBar().setTitle(R.string.illegal_tree);

        Bundle extras = getIntent().getExtras();
        // The launcher must pass "tftype": it is dereferenced here and again further down in
        // onCreate, even when there are no extras.
        if (extras != null) {
            tftype = extras.getString("tftype");
            // A "create" launch carries the request date, coordinates, zone, ward and feature id;
            // any other launch carries only the feature id.
            if (tftype.equals("create")) {
                tdate = extras.getString("tdate");
                tlat = extras.getDouble("tlat");
                tlong = extras.getDouble("tlon");
                zone = extras.getString("tzone");
                ward = extras.getString("tward");
                // Bundle.getLong returns 0 when the key is absent, and that value is boxed into
                // the Long.
                featureid = extras.getLong("tfeatureid");
            }else{
                featureid = extras.getLong("tfeatureid");
            }
        }

        btnSave = (Button) findViewById(R.id.btn_save);
        btnBack = (Button) findViewById(R.id.btn_cancel);
        btcapture = (Button) findViewById(R.id.capture);
        btview = (Button) findViewById(R.id.pview);

        spTreeclass=(AutoCompleteTextView) findViewById(R.id.TL_tree_class);
        spScient=(AutoCompleteTextView) findViewById(R.id.TL_scient_name);
        spCommEng=(AutoCompleteTextView) findViewById(R.id.TL_common_name_eng);
        spCommMar=(AutoCompleteTextView) findViewById(R.id.TL_common_name_mar);
        spCommHin=(AutoCompleteTextView) findViewById(R.id.TL_common_name_hin);
        spTreefamily=(AutoCompleteTextView)findViewById(R.id.TL_tree_family);

        etzoneno = (EditText) findViewById(R.id.zoneNumber);
        etwardno = (EditText) findViewById(R.id.wardNumber);
        etadbuilding = (EditText) findViewById(R.id.add_building);
        etadstreet = (EditText) findViewById(R.id.add_street);
        etadlocality = (EditText) findViewById(R.id.add_locality);
        etadlandmark = (EditText) findViewById(R.id.add_landmark);
        etlatit = (EditText) findViewById(R.id.latitude);
        etlongi = (EditText) findViewById(R.id.longitude);
        etcomments = (EditText) findViewById(R.id.itc_comments);
        etreqdate= (EditText) findViewById(R.id.req_date);

        /*************************** SUBMIT CUTTING REQUEST ***************************/

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result of saveData is not used here; leaving the screen after a successful
                // upload happens in onPostExecute.
                if (saveData()) {
                }
            }
        });


        /********************* BACK CAPTURE MAP ACTIVITY *********************/

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same db check as onBackPressed before reopening the map, so the button
                // and the device back key behave alike.
                db.checkFeatureExist_cut(featureid,"illegal");
                Intent intentlogin = new Intent(getApplicationContext(), CaptureDataMapTreeCuttingIllegalActivity.class);
                // This activity is not finished, so it stays on the back stack under the map
                // screen.
                startActivity(intentlogin);
            }
        });

        btcapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capturephotos();
            }
        });

        btview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gallery receives the feature id, which names the photo folder, and the type
                // "cuttingreq".
                Intent myIntent = new Intent(context, GridImageGallery.class);
                myIntent.putExtra("tfeatureid", featureid);
                myIntent.putExtra("tuid", utreeid);
                myIntent.putExtra("stype", "cuttingreq");
                startActivity(myIntent);
            }
        });
        // Both branches load the class list, all name lists and the zone and ward fields; only a
        // create launch also fills and locks latitude, longitude and date and reads the logged
        // user's password.
        if (tftype.equals("create")) {

            loadclassify();
            // Creates all five name adapters up front; the name listeners below call getPosition
            // on every adapter, so none of them may still be null when a name is picked.
            loadcommonnameALL();
            loadZONEWARD();
            photoid = UUID.randomUUID().toString();
            // The session id is later sent as the device_id query parameter; a logged-in user must
            // exist in the database.
            sessid = db.getLoggedUser().getSessionid().toString();
            // Locale.ENGLISH keeps a dot as decimal separator whatever the device language;
            // 18.62985 becomes "18.629850", always six decimals.
            etlatit.setText(String.format(Locale.ENGLISH,"%.6f", tlat));
            // The coordinate and date fields are disabled so the values sent are the ones that
            // came with the launch.
            etlatit.setEnabled(false);
            etlongi.setText(String.format(Locale.ENGLISH,"%.6f", tlong));
            etlongi.setEnabled(false);
            etreqdate.setText(tdate);
            etreqdate.setEnabled(false);
            User user = db.getLoggedUser();
            userp = user.getPassword();

        }
        else{
            loadclassify();
            loadcommonnameALL();
            loadZONEWARD();
            sessid = db.getLoggedUser().getSessionid().toString();
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Reloads the dependent lists only when the chosen family differs from the remembered one;
        // choosing the same family again keeps the names already entered.
        spTreefamily.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String tempval=parentView.getItemAtPosition(position).toString();
                // A null family is treated as "" so the first pick always counts as a change.
                if(treefamily==null)
                    treefamily="";
                if(!treefamily.equals(tempval)) {
                    treefamily = parentView.getItemAtPosition(position).toString();
                    // These four lists are filtered by both family and class, and the name fields
                    // are cleared because the old choices may not belong to the new family.
                    loadcommonnameEng(treefamily, treeclass);
                    loadcommonnameMar(treefamily, treeclass);
                    loadcommonnameHin(treefamily, treeclass);
                    loadscientname(treefamily, treeclass);
                    spCommEng.setText("");
                    spCommHin.setText("");
                    spCommMar.setText("");
                    spScient.setText("");
                }
            }
        });

        // A class pick always resets the form below it: it enables the dependent fields that
        // loadclassify disabled, reloads family and names for that class only, and clears them.
        spTreeclass.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                    treeclass = parentView.getItemAtPosition(position).toString();
                    spTreefamily.setEnabled(true);
                    spScient.setEnabled(true);
                    spCommHin.setEnabled(true);
                    spCommEng.setEnabled(true);
                    spCommMar.setEnabled(true);
                    loadfamily(treeclass);
                    loadcommonnameEng1(treeclass);
                    loadcommonnameMar1(treeclass);
                    loadcommonnameHin1(treeclass);
                    loadscientname1(treeclass);
                    spCommEng.setText("");
                    spCommHin.setText("");
                    spCommMar.setText("");
                    spScient.setText("");
                    spTreefamily.setText("");

            }
        });

        // linkTreeName2 with "Eng" returns the other names of the chosen English name; by the
        // reads below, positions 0 to 4 are scientific, Marathi, Hindi, family and class, so the
        // list needs at least five entries.
        spCommEng.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                String tname = parentView.getItemAtPosition(position).toString();

                List<String> Treename = db.linkTreeName2(tname, "Eng");
                String scinm = Treename.get(0).toString();
                String cmarnm = Treename.get(1).toString();
                String chinnm = Treename.get(2).toString();
                String tfaml = Treename.get(3).toString();
                String tclas = Treename.get(4).toString();

                ScidataAdapter.getPosition(scinm);
                // An empty value shows "NA" in the field; that text is what saveData later picks
                // up.
                if (scinm.equals("")) {
                    spScient.setText("NA");
                } else {
                    spScient.setText(scinm);
                }
                ComMardataAdapter.getPosition(cmarnm);
                if (cmarnm.equals("")) {
                    spCommMar.setText("NA");
                } else {
                    spCommMar.setText(cmarnm);
                }
                ComHindataAdapter.getPosition(chinnm);
                if (chinnm.equals("")) {
                    spCommHin.setText("NA");
                } else {
                    spCommHin.setText(chinnm);
                }

                FamilydataAdapter.getPosition(tfaml);
                if (tfaml.equals("")) {
                    spTreefamily.setText("NA");
                } else {
                    spTreefamily.setText(tfaml);
                    // Storing the family lets the family listener see it as current, so picking
                    // the same family later does not clear the names just filled in.
                    treefamily=spTreefamily.getText().toString();
                }

                ClassdataAdapter.getPosition(tclas);
                if (tclas.equals("")) {
                    spTreeclass.setText("NA");
                }
                else {
                    spTreeclass.setText(tclas);
                    // Keeps the class that later family picks pass to the filtered name lookups.
                    treeclass=spTreeclass.getText().toString();
                }
            }
        });

        // With "Mar" the list positions are scientific, English, Hindi, family and class;
        // otherwise this works like the English listener.
        spCommMar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                String tname = parentView.getItemAtPosition(position).toString();

                List<String> Treename = db.linkTreeName2(tname, "Mar");
                String scinm = Treename.get(0).toString();
                String cengnm = Treename.get(1).toString();
                String chinnm = Treename.get(2).toString();
                String tfaml = Treename.get(3).toString();
                String tclas = Treename.get(4).toString();

                ScidataAdapter.getPosition(scinm);
                if (scinm.equals("")) {
                    spScient.setText("NA");
                } else {
                    spScient.setText(scinm);
                }
                ComEngdataAdapter.getPosition(cengnm);
                if (cengnm.equals("")) {
                    spCommEng.setText("NA");
                } else {
                    spCommEng.setText(cengnm);
                }
                ComHindataAdapter.getPosition(chinnm);
                if (chinnm.equals("")) {
                    spCommHin.setText("NA");
                } else {
                    spCommHin.setText(chinnm);
                }

                FamilydataAdapter.getPosition(tfaml);
                if (tfaml.equals("")) {
                    spTreefamily.setText("NA");
                } else {
                    spTreefamily.setText(tfaml);
                    treefamily=spTreefamily.getText().toString();
                }

                ClassdataAdapter.getPosition(tclas);
                if (tclas.equals("")) {
                    spTreeclass.setText("NA");
                }
                else {
                    spTreeclass.setText(tclas);
                    treeclass=spTreeclass.getText().toString();

                }
            }

        });

        // With "Hin" the reads show position 1 as English and position 2 as Marathi, then family
        // and class, the same layout as for "Eng" apart from the language that was picked.
        spCommHin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                String tname = parentView.getItemAtPosition(position).toString();

                List<String> Treename = db.linkTreeName2(tname, "Hin");
                String scinm = Treename.get(0).toString();
                String cmarnm = Treename.get(2).toString();
                String cengnm = Treename.get(1).toString();
                String tfaml = Treename.get(3).toString();
                String tclas = Treename.get(4).toString();

                ScidataAdapter.getPosition(scinm);
                if (scinm.equals("")) {
                    spScient.setText("NA");
                } else {
                    spScient.setText(scinm);
                }
                ComMardataAdapter.getPosition(cmarnm);
                if (cmarnm.equals("")) {
                    spCommMar.setText("NA");
                } else {
                    spCommMar.setText(cmarnm);
                }
                ComEngdataAdapter.getPosition(cengnm);
                if (cengnm.equals("")) {
                    spCommEng.setText("NA");
                } else {
                    spCommEng.setText(cengnm);
                }
                FamilydataAdapter.getPosition(tfaml);
                if (tfaml.equals("")) {
                    spTreefamily.setText("NA");
                } else {
                    spTreefamily.setText(tfaml);
                    treefamily=spTreefamily.getText().toString();
                }
                ClassdataAdapter.getPosition(tclas);
                if (tclas.equals("")) {
                    spTreeclass.setText("NA");
                }
                else {
                    spTreeclass.setText(tclas);
                    treeclass=spTreeclass.getText().toString();

                }
            }

        });
        // With "Sci" the list starts with the names instead: English, Marathi, Hindi, then family
        // and class.
        spScient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                String tname = parentView.getItemAtPosition(position).toString();

                List<String> Treename = db.linkTreeName2(tname, "Sci");
                String cengnm = Treename.get(0).toString();
                String cmarnm = Treename.get(1).toString();
                String chinnm = Treename.get(2).toString();
                String tfaml = Treename.get(3).toString();
                String tclas = Treename.get(4).toString();

                ComEngdataAdapter.getPosition(cengnm);
                if (cengnm.equals("")) {
                    spCommEng.setText("NA");
                } else {
                    spCommEng.setText(cengnm);
                }
                ComMardataAdapter.getPosition(cmarnm);
                if (cmarnm.equals("")) {
                    spCommMar.setText("NA");
                } else {
                    spCommMar.setText(cmarnm);
                }
                ComHindataAdapter.getPosition(chinnm);
                if (chinnm.equals("")) {
                    spCommHin.setText("NA");
                } else {
                    spCommHin.setText(chinnm);
                }
                FamilydataAdapter.getPosition(tfaml);
                if (tfaml.equals("")) {
                    spTreefamily.setText("NA");
                } else {
                    spTreefamily.setText(tfaml);
                    treefamily=spTreefamily.getText().toString();
                }
                ClassdataAdapter.getPosition(tclas);
                if (tclas.equals("")) {
                    spTreeclass.setText("NA");
                }
                else {
                    spTreeclass.setText(tclas);
                    treeclass=spTreeclass.getText().toString();

                }
            }
        });
    }


    /**
     * The base context passes through LocaleHelper.onAttach with "en" before the activity uses it
     * to load resources.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase,"en"));
    }

    /**
     * super is not called, so the back key does not finish this activity; it runs the db check and
     * opens the map screen on top.
     */
    @Override
    public void onBackPressed() {
        db.checkFeatureExist_cut(featureid,"illegal");
        Intent intentlogin = new Intent(getApplicationContext(), CaptureDataMapTreeCuttingIllegalActivity.class);
        startActivity(intentlogin);
    }

    /********************** COLLECT FORM DATA AND SUBMIT TO SERVER *********************************/

    public boolean saveData() {
        // Returns true only when validation passes, the device is online and the upload task has
        // been started; it does not wait for the server's answer.
        boolean outval=false;
        if (validate()) {
            try {

                // All form values are copied into fields here because doInBackground reads those
                // fields later, off the UI thread.
                reqdate = etreqdate.getText().toString();
                zone = etzoneno.getText().toString();
                ward = etwardno.getText().toString();
                adbuilding = etadbuilding.getText().toString();
                adstreet = etadstreet.getText().toString();
                adlocality = etadlocality.getText().toString();
                adlandmark = etadlandmark.getText().toString();

                trclass=treefamily;

                // Names are sent only when both class and family have text; otherwise all four are
                // blank. With class "X", an empty family and names filled in, all four become "".
                // The two remaining branches read the same four fields.
                if(spTreeclass.getText().toString().equals("")){
                    scname ="";
                    cmename = "";
                    cmmname = "";
                    cmhname = "";
                }else if(!spTreeclass.getText().toString().equals("")){
                    if(spTreefamily.getText().toString().equals("")){
                        scname ="";
                        cmename = "";
                        cmmname = "";
                        cmhname = "";
                    }else if(spScient.getText().toString().equals("")) {
                        scname = spScient.getText().toString();
                        cmename = spCommEng.getText().toString();
                        cmmname = spCommMar.getText().toString();
                        cmhname = spCommHin.getText().toString();
                    }else {
                        scname = spScient.getText().toString();
                        cmename = spCommEng.getText().toString();
                        cmmname = spCommMar.getText().toString();
                        cmhname = spCommHin.getText().toString();
                    }

                }

                // Taken from the text fields, so these are the six-decimal strings set in
                // onCreate, not the raw doubles.
                trlat = etlatit.getText().toString();
                trlon = etlongi.getText().toString();
                comments = etcomments.getText().toString();

                // Same folder path as capturephotos uses. If it does not exist, listFile keeps
                // whatever it held before, which is null on the first save.
                File Dirimgfile = new File(Environment.getExternalStorageDirectory().getPath() + "/PCMC/ImgCut/"+ featureid);
                if (Dirimgfile.isDirectory()) {
                    // Every file in the folder is listed and therefore uploaded, not only files
                    // made by capturephotos.
                    listFile = Dirimgfile.listFiles();
                    FilePathStrings = new String[listFile.length];
                    FileNameStrings = new String[listFile.length];
                    for (int i = 0; i < listFile.length; i++) {
                        FilePathStrings[i] = listFile[i].getAbsolutePath();
                        FileNameStrings[i] = listFile[i].getName();
                    }
                }

                // When offline, nothing is queued: a toast is shown and the form stays as it is.
                if (cf.getConnectivityStatus()) {
                    // The dialog cannot be cancelled by back or by an outside touch, which keeps
                    // the user on the form while the upload runs.
                    treeProgressDialog = ProgressDialog.show(new ContextThemeWrapper(context,
                                    android.R.style.Theme_Holo), null,
                            getResources().getString(R.string.request_submit), true);
                    treeProgressDialog.setCancelable(false);
                    treeProgressDialog.setCanceledOnTouchOutside(false);
                    // The string passed to execute is never read by doInBackground.
                    String str = "";
                    new TreeCutting().execute(str);
                    outval = true;
                } else {

                    Toast.makeText(getApplicationContext(), R.string.internet_connect, Toast.LENGTH_SHORT).show();
                    outval = false;
                }
            }catch (Exception e) {
                cf.appLog("",e);
                e.printStackTrace();
                Toast.makeText(context, R.string.unable_to_save_data, Toast.LENGTH_SHORT).show();
                outval = false;
            }
        }
        return outval;
    }

/******************************* VALIDATE ADDRESS INFORMATION *********************************/

    public boolean validate() {
        // Checks building, street, locality and landmark in that order and stops at the first
        // blank one, so only one toast appears; trim makes a field holding only spaces count as
        // blank.
        boolean isValid = true;
        if (etadbuilding.getText().toString().trim().equals("")) {
            Toast.makeText(context, R.string.valid_building, Toast.LENGTH_SHORT).show();
            isValid = false;
        }
        else if (etadstreet.getText().toString().trim().equals("")) {
            Toast.makeText(context, R.string.valid_street, Toast.LENGTH_SHORT).show();
            isValid = false;
        }
        else if (etadlocality.getText().toString().trim().equals("")) {
            Toast.makeText(context, R.string.valid_locality, Toast.LENGTH_SHORT).show();
            isValid = false;
        }
        else if (etadlandmark.getText().toString().trim().equals("")) {
            Toast.makeText(context, R.string.valid_landmark, Toast.LENGTH_SHORT).show();
            isValid = false;
        }
        return isValid;
    }


/******************************** LOAD INFORMATION FROM TABLES ************************************/

    public void loadclassify()
    {
      // Class list for the first field; threshold 1 shows suggestions after one typed character.
      List<String> treeclass = db.fetchTreeClass();

        ClassdataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treeclass);

        spTreeclass.setThreshold(1);
        spTreeclass.setAdapter(ClassdataAdapter);

        // The family and name fields stay disabled until a class is picked; the class listener
        // enables them again.
        spTreefamily.setEnabled(false);
        spScient.setEnabled(false);
        spCommHin.setEnabled(false);
        spCommEng.setEnabled(false);
        spCommMar.setEnabled(false);

    }

    public void loadfamily(String treeClass)
    {
        // Families of the given class only; loaded each time a class is chosen.
        List<String> treefamily = db.fetchTreeFamily(treeClass);
        FamilydataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treefamily);
        spTreefamily.setThreshold(1);
        spTreefamily.setAdapter(FamilydataAdapter);

    }

    public void loadcommonnameEng(String family, String treeClass)
    {
       // Names filtered by both family and class; the new adapter replaces the old one, so the
       // listeners' getPosition calls then work on this list.
       List<String> treecommonname = db.fetchCommonnameEng(family, treeClass);

        ComEngdataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname);

        spCommEng.setThreshold(1);
        spCommEng.setAdapter(ComEngdataAdapter);
    }

    public void loadcommonnameMar(String family, String treeClass)
    {
        // Marathi counterpart of loadcommonnameEng, filtered by family and class.
        List<String> treecommonname = db.fetchCommonnameMar(family, treeClass);

        ComMardataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname);

        spCommMar.setThreshold(1);
        spCommMar.setAdapter(ComMardataAdapter);
    }

    public void loadcommonnameHin(String family, String treeClass)
    {

        // Hindi counterpart of loadcommonnameEng, filtered by family and class.
        List<String> treecommonname = db.fetchCommonnameHin(family, treeClass);

        ComHindataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname);

        spCommHin.setThreshold(1);
        spCommHin.setAdapter(ComHindataAdapter);

    }
    public void loadscientname(String family, String treeClass)
    {
        // Scientific names filtered by family and class.
        List<String> treescientname = db.fetchScientficname(family, treeClass);

        ScidataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treescientname);

        spScient.setThreshold(1);
        spScient.setAdapter(ScidataAdapter);
    }

    public void loadcommonnameEng1(String treeClass)
    {
        // The variants ending in 1 filter by class only; they are used right after a class pick,
        // when no family is chosen yet.
        List<String> treecommonname = db.fetchCommonnameEng1(treeClass);

        ComEngdataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname);

        spCommEng.setThreshold(1);
        spCommEng.setAdapter(ComEngdataAdapter);
    }

    public void loadcommonnameMar1(String treeClass)
    {
        List<String> treecommonname = db.fetchCommonnameMar1(treeClass);

        ComMardataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname);

        spCommMar.setThreshold(1);
        spCommMar.setAdapter(ComMardataAdapter);
    }

    public void loadcommonnameHin1(String treeClass)
    {

        List<String> treecommonname = db.fetchCommonnameHin1(treeClass);

        ComHindataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname);

        spCommHin.setThreshold(1);
        spCommHin.setAdapter(ComHindataAdapter);

    }
    public void loadscientname1(String treeClass)
    {
        List<String> treescientname = db.fetchScientficname1(treeClass);

        ScidataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treescientname);

        spScient.setThreshold(1);
        spScient.setAdapter(ScidataAdapter);
    }

    public void loadcommonnameALL()
    {
        // Unfiltered lists for all four name fields and the family field, loaded once in onCreate
        // so each adapter exists before any listener can run.
        List<String> treecommonname1 = db.fetchCommonnameEngALL();

        ComEngdataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname1);

        spCommEng.setThreshold(1);
        spCommEng.setAdapter(ComEngdataAdapter);

        List<String> treecommonname2 = db.fetchCommonnameMarALL();

        ComMardataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname2);

        spCommMar.setThreshold(1);
        spCommMar.setAdapter(ComMardataAdapter);

        List<String> treecommonname3 = db.fetchCommonnameHinALL();

        ComHindataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname3);

        spCommHin.setThreshold(1);
        spCommHin.setAdapter(ComHindataAdapter);

        List<String> treescientname = db.fetchScientficnameALL();

        ScidataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treescientname);

        spScient.setThreshold(1);
        spScient.setAdapter(ScidataAdapter);

        List<String> treefamily = db.fetchTreeFamilyALL();

        FamilydataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treefamily);

        spTreefamily.setThreshold(1);
        spTreefamily.setAdapter(FamilydataAdapter);

    }
    public void loadZONEWARD()
    {
        // By the reads below, fetchUserName needs at least two entries: position 0 is sent as
        // user_id and u_name, position 1 is kept in userid.
        List<String> username = db.fetchUserName();

        usernm = username.get(0).toString();
        userid = username.get(1).toString();

        // zone and ward are assigned only on a create launch; on other launches these locked
        // fields show no text.
        etzoneno.setText(zone);
        etzoneno.setEnabled(false);
        etwardno.setText(ward);
        etwardno.setEnabled(false);
    }

/**************************** CAPTURE PHOTO FROM CAMERA ********************************/

    static final int REQUEST_TAKE_PHOTO = 4;

    /**
     * Acts only when the result intent is non-null and the request code is REQUEST_TAKE_PHOTO; it
     * decodes the file the camera wrote and rewrites it as JPEG. With a null intent the camera's
     * file is left as written.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if ((requestCode == REQUEST_TAKE_PHOTO)) {
                File imgFile = new File(pictureImagePath);
                if (imgFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    createDirectoryAndSaveFile(myBitmap, imgFile);
                }
            }
        }
    }

    /**
     * Deletes the image at the given path and writes the bitmap back to the same path as JPEG at
     * quality 100. When called from onActivityResult the file already exists, so the mkdirs branch
     * is not reached.
     */
    private void createDirectoryAndSaveFile(Bitmap imageToSave, File fileWithDirectory) {
        File direct = new File(pictureImagePath);
        if (!direct.exists()) {
            File wallpaperDirectory = new File(Environment.getExternalStorageDirectory() + pictureImagePath);
            wallpaperDirectory.mkdirs();
        }
        File file = fileWithDirectory;
        if (file.exists()) {
            // The old file is removed first so the stream writes a new file in its place.
            file.delete();
        }
        // A failure to write is only printed; the caller does not learn about it.
        try {
            FileOutputStream out = new FileOutputStream(file);
            imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Names the next photo from the number of files already in the folder, refuses at five or
     * more, and otherwise starts the camera to write straight into that folder.
     */
    public void capturephotos() {

        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imageFileName;

        String timeStamp = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss").format(new Date());

        // Same folder that saveData lists and uploads, one folder per feature id.
        File storageDir = new File(Environment.getExternalStorageDirectory().getPath() + "/PCMC/ImgCut/"+featureid);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // Count plus one: with two files already there, imagcount is "3" and both numbered parts
        // of the name use 3.
        String imagcount = Integer.toString(storageDir.listFiles().length + 1);

        imageFileName = "Image" + imagcount + "$fuf_ITCP_Image" + imagcount
                + "^!fstITCPUploadImage.jpg";

        // Five or more files in the folder block another capture, which keeps the upload at five
        // photos as long as only this screen writes there.
        if (storageDir.listFiles().length >= 5) {
            Toast.makeText(context, R.string.max_5_photo, Toast.LENGTH_SHORT)
                    .show();
        } else {
            // Makes the folder writable for everyone, not only the owner.
            storageDir.setWritable(true, false);
            pictureImagePath = storageDir.getAbsolutePath() + "/"
                    + imageFileName;
            File file = new File(pictureImagePath);
            Uri outputFileUri = Uri.fromFile(file);
            Intent cameraIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // The result comes back in onActivityResult with REQUEST_TAKE_PHOTO; pictureImagePath
            // must still hold this path then.
            startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
        }

    }

/**************************************** SAVE CUTTING REQUEST INFORMATION ON SERVER*****************************/

    private class TreeCutting extends AsyncTask<String, Integer, String> {


        /**
         * Builds the JSON body from the fields saveData filled, attaches the listed photos and
         * returns the server's reply text for onPostExecute; every failure path logs through
         * addErrorMessage and returns whatever reply was received, often null.
         */
        @Override
        protected String doInBackground(String... params) {

            String json_string = null;

            // The session id and user name go in the query string; the other form data goes in the
            // JSON part.
            String urlpath = "http://"+ CommonFunctions.SERVER_IP + "/Handlers/IllegalTreeCuttingHandler.ashx?action=saveIllegalTreeCuttingDetails&device_id="+sessid+"&user_id="+usernm+"";
            try {

                // Number of photo files sent; with three files listed attachcount is 3, and with
                // no folder it is 0.
                int attachcount;
                if (listFile == null)
                    attachcount = 0;
                else
                    attachcount = listFile.length;

                JSONObject jsonParamlog = new JSONObject();
                jsonParamlog.put("request_date", reqdate);
                jsonParamlog.put("zone_number", zone);
                jsonParamlog.put("ward_number", ward);
                jsonParamlog.put("building_name", adbuilding);
                jsonParamlog.put("street_name", adstreet);
                jsonParamlog.put("locality", adlocality);
                jsonParamlog.put("landmark", adlandmark);
                jsonParamlog.put("latitude", trlat);
                jsonParamlog.put("longitude", trlon);
                // Only the scientific and English names are sent; the Marathi and Hindi names read
                // in saveData are not part of this body.
                jsonParamlog.put("scientific_name", scname);
                jsonParamlog.put("common_name", cmename);
                jsonParamlog.put("itc_comments", comments);
                // Every new request is sent with this fixed status.
                jsonParamlog.put("status", "Submitted To Garden Admin");
                jsonParamlog.put("user_id",usernm);
                jsonParamlog.put("u_name", usernm);
                jsonParamlog.put("requestType", "Illegal_Tree_Cutting_Request");
                jsonParamlog.put("attachcount", attachcount);


                MultipartUtility multipart = new MultipartUtility(urlpath, "UTF-8");
                // The JSON goes as one form field named JSONData and each photo as a file part
                // named by its own file name.
                multipart.addFormField("JSONData", jsonParamlog.toString());
                if (listFile != null) {
                    for (int j = 0; j < listFile.length; j++) {
                        multipart.addFilePart(listFile[j].getName(),listFile[j]);
                    }
                }

                // The string returned by finish is treated as the server's reply.
                json_string = multipart.finish();

                // An empty reply, or one containing "Exception" or "error", is logged; it is still
                // returned, and onPostExecute then shows the server error toast since it lacks
                // SUCCESS.
                if (TextUtils.isEmpty(json_string)||json_string.contains("Exception")||json_string.contains("error")) {

                    cf.addErrorMessage("IllegalCuttingRequest",json_string);

                }

            } catch (SocketTimeoutException e) {
                // On a timeout json_string is still null, so a null message is logged.
                cf.addErrorMessage("IllegalCuttingRequest",json_string);
            } catch (Exception e) {
                cf.addErrorMessage("IllegalCuttingRequest",json_string);
                e.printStackTrace();
            }

            finally {
                // Runs on every path, so the dialog closes on success, on error and on timeout.
                treeProgressDialog.dismiss();
            }

            return json_string;
        }


        @Override
        protected void onPostExecute(String response) {
            try {

                if (!TextUtils.isEmpty(response)) {
                    if (response.contains("SUCCESS")) {
                        Toast.makeText(getApplicationContext(), R.string.request_send, Toast.LENGTH_SHORT).show();
                        if(listFile != null ) {
                            for (int i = 0; i < listFile.length; i++) {
                                listFile[i].delete();
                            }
                        }
                        Intent intentn = new Intent(getApplicationContext(), CaptureDataMapTreeCuttingIllegalActivity.class);
                        startActivity(intentn);
                    }else{

                        Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();

                    }


                } else {
                    Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
