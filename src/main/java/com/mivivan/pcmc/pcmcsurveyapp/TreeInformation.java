/*
 * Provides the form for recording one tree's survey attributes, either creating a new record or
 * editing the one keyed by featureid, with the "tftype" extra choosing the mode. onCreate binds
 * the views, fills the dropdowns and suggestion lists from DBController, then prefills the form
 * through loadZONEWARD (create) or loadeditdata (edit). Photos are taken with the camera app into
 * a per-tree folder on external storage and recorded as Media rows in onActivityResult. Saving
 * validates the fields, copies them into the shared Attribute and writes it locally; a create that
 * came from a transplant then starts UploadService and, on its broadcast, posts a link request to
 * the server with TreeTransplantNewTree. The fields utreeid, featureid, zone, ward and photoid are
 * set while loading and then read by save, capture, photo cleanup and upload.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Attribute;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Media;
import com.mivivan.pcmc.pcmcsurveyapp.service.UploadService;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;
import com.mivivan.pcmc.pcmcsurveyapp.util.ServiceResultReceiver;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Single-screen survey form; nearly every field is a view bound in onCreate or a piece of state
 * that the load methods set and the save, capture and upload steps read back.
 */
public class TreeInformation extends AppCompatActivity {
    /**
     * Dropdowns filled from the database, except sppictype, which gets a fixed list; saveData
     * reads condition, ownership and remarks from here and stores empty text for capacity,
     * category and use.
     */
    Spinner spremarks, spcategory, spownership, sppictype, spcondition, spcapacity, spuse;
    LinearLayout layout_photo;
    /**
     * Free-text fields with suggestion lists; the four name fields also fill one another through
     * their item-click listeners, and the building, street and locality fields fill later address
     * parts when they lose focus.
     */
    AutoCompleteTextView spCommEng, spCommMar, spCommHin, spScient, spTreeclass, spTreefamily, etplotarea, etbuilding, etstreet, etlocality;
    EditText etzoneno, etwardno, etofficer, ettreeid, etlandmark, etgirth,
            etheight, etdiameter, etlatit, etlongi, etcomments, etsurveydate, etcatother, etownerother, etsurveyno, etscopeplant;
    RadioButton rbinprm, rboutprm;

    /**
     * Key of the survey row from the "tfeatureid" extra, used to save attributes, attach media
     * rows, test whether the row exists yet and look up audit status.
     */
    Long featureid;
    /**
     * Sequence number from getNewSeqId, set only in create mode; it forms the last part of utreeid
     * and is passed to updateSeqId after a successful create save.
     */
    Long seq_id;
    List<Attribute> attbfetch;
    RadioGroup rbaddress;
    Button btnSave, btnBack, btcapture, btview;
    /**
     * tftype equal to "create" selects create mode and any other value selects edit mode; zone and
     * ward come from extras in create mode and from the stored record in edit mode.
     */
    String treeclass, treefamily, tdate, tcr_id, sessid, tftype, zone, ward, chkaudit;
    /**
     * GPS position from the extras in create mode, shown with six decimals and sent in the link
     * request; edit mode reads coordinates from the stored record instead and leaves these at 0.0.
     */
    double tlat, tlong;
    final Context context = this;
    /**
     * Tree id: zone_ward_userid_seq in create mode or the stored id in edit mode; it also names
     * this tree's photo folder under /PCMC/Image.
     */
    String utreeid;
    CommonFunctions cf = CommonFunctions.getInstance();
    int groupId = 0;
    /**
     * Label text of the checked address radio button, null until one is checked, which validate
     * rejects.
     */
    String address, usernm, userid, photoid;
    DBController db;
    ArrayAdapter<String> dataAdapter1;
    ArrayAdapter<String> dataAdapter2;
    ArrayAdapter<String> dataAdapter3;
    ArrayAdapter<String> dataAdapter4;
    ArrayAdapter<String> dataAdapter5;
    ArrayAdapter<String> dataAdapter6;
    ArrayAdapter<String> dataAdapterpic;
    ArrayAdapter<String> ScidataAdapter;
    ArrayAdapter<String> ComEngdataAdapter;
    ArrayAdapter<String> ComHindataAdapter;
    ArrayAdapter<String> ComMardataAdapter;
    ArrayAdapter<String> ClassdataAdapter;
    ArrayAdapter<String> FamilydataAdapter;
    /**
     * Full path of the file the camera app is asked to write; onActivityResult reads the photo
     * from here, and it survives recreation through the saved instance state.
     */
    String pictureImagePath, receivedValue;
    String pictype;
    /**
     * saveData inserts attrb at index 0 of this list before handing the list to
     * saveSurveyAttributeData.
     */
    List<Attribute> attribList = new ArrayList<>();
    Attribute attrb = new Attribute();
    TextView tvaddress, tv_common_name_english, tv_common_name_marathi, tv_common_name_hindi, tv_condition_tree, tv_phototype, tv_remark, tv_ownership, tv_scientificName;
    View view1, view2;
    /**
     * Non-cancellable dialog shown while a transplant upload runs; the async task or the
     * no-connectivity branch dismisses it.
     */
    ProgressDialog treeProgressDialog;
    /**
     * Passed to UploadService as the "receiver" extra.
     */
    ServiceResultReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The camera app may outlive this screen; the photo it writes is still found on return
            pictureImagePath = savedInstanceState.getString("pictureImagePath");
        }
        // A failure here is swallowed so the form still opens; later cf calls rely on whatever
        // state this set up.
        try {
            CommonFunctions.getInstance().Initialize(getApplicationContext());
        } catch (Exception e) {
        }
        // One controller kept for the life of the screen and shared by the loaders and listeners.
        db = new DBController(getApplicationContext());
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_tree_information);
        getSupportActionBar().setTitle(R.string.app_name);
        // Create mode reads position, date, zone, ward and transplant link from the extras; edit
        // mode reads only the feature id and gets zone and ward later from the stored record.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            tftype = extras.getString("tftype");
            if (tftype.equals("create")) {
                // Defaults to "from_other", so only an explicit "from_tree_transplant" extra
                // routes a save into the upload path.
                receivedValue = extras.getString("tree_transplant", "from_other");
                tcr_id = extras.getString("tcrId", "");
                tdate = extras.getString("tdate");
                tlat = extras.getDouble("tlat");
                tlong = extras.getDouble("tlon");
                zone = extras.getString("tzone");
                ward = extras.getString("tward");
                featureid = extras.getLong("tfeatureid");
                cf.addErrorMessage("inside tree info", "done");
            } else {
                // Zone and ward stay null here until loadeditdata reads them from the stored
                // record.
                featureid = extras.getLong("tfeatureid");
            }
        }
        btnSave = (Button) findViewById(R.id.btn_save);
        btnBack = (Button) findViewById(R.id.btn_cancel);
        btcapture = (Button) findViewById(R.id.capture);
        btview = (Button) findViewById(R.id.pview);
        spTreeclass = (AutoCompleteTextView) findViewById(R.id.TL_tree_class);
        spScient = (AutoCompleteTextView) findViewById(R.id.TL_scient_name);
        spCommEng = (AutoCompleteTextView) findViewById(R.id.TL_common_name_eng);
        spCommMar = (AutoCompleteTextView) findViewById(R.id.TL_common_name_mar);
        spCommHin = (AutoCompleteTextView) findViewById(R.id.TL_common_name_hin);
        spTreefamily = (AutoCompleteTextView) findViewById(R.id.TL_tree_family);
        spremarks = (Spinner) findViewById(R.id.remarks);
        sppictype = (Spinner) findViewById(R.id.phototype);
        spcondition = (Spinner) findViewById(R.id.treeCondition);
        spcapacity = (Spinner) findViewById(R.id.treeCapacity);
        spuse = (Spinner) findViewById(R.id.treeUse);
        spcategory = (Spinner) findViewById(R.id.treeCategory);
        spownership = (Spinner) findViewById(R.id.ownership);
        rbaddress = (RadioGroup) findViewById(R.id.address);
        ettreeid = (EditText) findViewById(R.id.uniqueTreeID);
        etzoneno = (EditText) findViewById(R.id.zoneNumber);
        etwardno = (EditText) findViewById(R.id.wardNumber);
        etofficer = (EditText) findViewById(R.id.OfficerName);
        etbuilding = (AutoCompleteTextView) findViewById(R.id.buildingName);
        etstreet = (AutoCompleteTextView) findViewById(R.id.streetName);
        etlocality = (AutoCompleteTextView) findViewById(R.id.locality);
        etlandmark = (EditText) findViewById(R.id.landmarkName);
        etgirth = (EditText) findViewById(R.id.girth);
        etheight = (EditText) findViewById(R.id.height);
        etdiameter = (EditText) findViewById(R.id.diameter);
        etlatit = (EditText) findViewById(R.id.latitude);
        etlongi = (EditText) findViewById(R.id.longitude);
        etcomments = (EditText) findViewById(R.id.comments);
        etsurveydate = (EditText) findViewById(R.id.surveydate);
        etcatother = (EditText) findViewById(R.id.categoryothers);
        etownerother = (EditText) findViewById(R.id.ownerothers);
        etsurveyno = (EditText) findViewById(R.id.surveyno);
        etplotarea = (AutoCompleteTextView) findViewById(R.id.plotarea);
        etscopeplant = (EditText) findViewById(R.id.scopeofplant);
        rbinprm = (RadioButton) findViewById(R.id.inpremise);
        rboutprm = (RadioButton) findViewById(R.id.outpremise);
        tvaddress = (TextView) findViewById(R.id.tvaddress);
        tv_scientificName = (TextView) findViewById(R.id.tv_scientificName);
        tv_common_name_english = (TextView) findViewById(R.id.tv_common_name_english);
        tv_common_name_marathi = (TextView) findViewById(R.id.tv_common_name_marathi);
        tv_common_name_hindi = (TextView) findViewById(R.id.tv_common_name_hindi);
        tv_condition_tree = (TextView) findViewById(R.id.tv_condition_tree);
        tv_ownership = (TextView) findViewById(R.id.tv_ownership);
        tv_phototype = (TextView) findViewById(R.id.tv_phototype);
        layout_photo = (LinearLayout) findViewById(R.id.layout_photo);
        tv_remark = (TextView) findViewById(R.id.tv_remark);
        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);


        // Address choice: In premise shows building and locality, enables survey number and plot
        // area and restores the plot area last stored by cf.savePlotArea; Out premise hides them,
        // fixes plot area at "0" and disables both fields. Both set survey number to "NA", which
        // passes validate's non-empty check. The listener also fires when a load method checks a
        // button.
        rbaddress.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()

        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find which radio button is selected
                int selectedId = rbaddress.getCheckedRadioButtonId();

                // find the radiobutton by returned id
                RadioButton radioButton = (RadioButton) findViewById(selectedId);
                address = radioButton.getText().toString();

                // Compared with the string resource, which matches because attachBaseContext
                // forces the English locale on this screen.
                if (address.equals(getResources().getString(R.string.inpremise))) {
                    etbuilding.setVisibility(View.VISIBLE);
                    etlocality.setVisibility(View.VISIBLE);
                    etsurveyno.setText("NA");
                    etsurveyno.setEnabled(true);
                    etplotarea.setText(cf.getPlotArea().toString());
                    etplotarea.setEnabled(true);
                } else {
                    etbuilding.setVisibility(View.GONE);
                    etlocality.setVisibility(View.GONE);
                    etsurveyno.setText("NA");
                    etsurveyno.setEnabled(false);
                    etplotarea.setText("0");
                    etplotarea.setEnabled(false);
                }
            }
        });

        // A transplant save is not closed here; that path finishes from onPostExecute once the
        // server accepts the link.
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (saveData() && !"from_tree_transplant".equals(receivedValue)) {
                    finish();
                }
            }
        });
        // Leaving before any row exists for featureid deletes every file in this tree's photo
        // folder, so photos of an unsaved tree are not left on storage; once a row exists the
        // photos are kept.
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean chkfeature = db.checkFeatureExist(featureid);
                if (!chkfeature) {
                    final File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/PCMC/Image/" + utreeid);
                    if (dir.isDirectory()) {
                        String[] children = dir.list();
                        for (int i = 0; i < children.length; i++) {
                            new File(dir, children[i]).delete();
                        }
                    }
                }
                finish();

            }
        });

        // The selected photo type becomes part of the file name, which capture and view later
        // match on.
        btcapture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pictype = sppictype.getSelectedItem().toString();
                capturephotos(pictype);
            }
        });

        // Shows a dialog for each file in the tree's folder whose name contains the selected type;
        // since capture refuses a second photo of a type, this normally opens one dialog.
        btview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pictype = sppictype.getSelectedItem().toString();
                File storageDir = new File(Environment.getExternalStorageDirectory().getPath() + "/PCMC/Image/" + utreeid);
                // Creating the folder first matters because listFiles returns null for a path that
                // is not a directory, and the length checks below would then throw.
                if (!storageDir.exists()) {
                    storageDir.mkdirs();

                }

                if (storageDir.listFiles().length > 0) {
                    for (int i = 0; i < storageDir.listFiles().length; i++) {
                        if (storageDir.listFiles()[i].getName().contains(pictype)) {
                            final Dialog dialog = new Dialog(TreeInformation.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            dialog.setContentView(R.layout.activity_single_image_view);
                            ImageView imageview = (ImageView) dialog.findViewById(R.id.full_image_view);
                            Bitmap bmp = BitmapFactory.decodeFile(storageDir.listFiles()[i].getAbsolutePath());
                            // Halves both sides before display to cut bitmap memory, e.g. a
                            // 4000x3000 photo is shown as 2000x1500.
                            Bitmap resized = Bitmap.createScaledBitmap(bmp, (bmp.getWidth()) / 2, (bmp.getHeight()) / 2, true);
                            imageview.setImageBitmap(resized);
                            Button btdelete = (Button) dialog.findViewById(R.id.delete);
                            // Kept final so the delete listener can reach the path after this loop
                            // iteration ends.
                            final String filname = storageDir.listFiles()[i].getAbsolutePath();
                            btdelete.setOnClickListener(new View.OnClickListener() {

                                                            @Override
                                                            public void onClick(View arg0) {
                                                                // Deletes the file, then the media row keyed by
                                                                // "census", path and featureid; file.toString()
                                                                // gives the absolute path, the same form
                                                                // onActivityResult stored as the media path.
                                                                File file = new File(filname);
                                                                file.delete();
                                                                Toast.makeText(context, R.string.photodelete, Toast.LENGTH_SHORT).show();
                                                                db.DeleteMedia("census", file.toString(), featureid);
                                                                dialog.dismiss();
                                                            }
                                                        }
                            );
                            dialog.show();
                        }
                    }
                }
            }
        });


        // In create mode the dropdown loaders must run before loadZONEWARD, because it selects
        // saved values through dataAdapter1 to dataAdapter3; zone and ward already come from the
        // extras for loadBuilding.
        if (tftype.equals("create")) {
            loadclassify();
            loadcommonnameALL();
            loadRemarks();
            loadOwnerships();
            loadConditions();
            loadCategory();
            loadtreeuse();
            loadPicList();
            loadPlotArea();
            loadCapacity();
            loadZONEWARD();
            loadBuilding(zone, ward);
            // Fresh photo id for this survey; every photo captured while the form is open carries
            // it in its media row.
            photoid = UUID.randomUUID().toString();
            etlatit.setText(String.format(Locale.ENGLISH, "%.6f", tlat));
            etlatit.setEnabled(false);
            etlongi.setText(String.format(Locale.ENGLISH, "%.6f", tlong));
            etlongi.setEnabled(false);
            etsurveydate.setText(tdate);
            etsurveydate.setEnabled(false);
        } else {
            loadclassify();
            loadcommonnameALL();
            loadRemarks();
            loadOwnerships();
            loadConditions();
            loadCategory();
            loadPicList();
            loadPlotArea();
            loadtreeuse();
            loadCapacity();
            loadeditdata();
            loadBuilding(zone, ward);
        }


        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());


        // Picking a different family clears all four name fields so they cannot belong to the
        // previous family; treefamily is set to "" first so the comparison works before any pick.
        spTreefamily.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String tempval = parentView.getItemAtPosition(position).toString();
                if (treefamily == null) treefamily = "";
                if (!treefamily.equals(tempval)) {
                    treefamily = parentView.getItemAtPosition(position).toString();
                    spCommEng.setText("");
                    spCommHin.setText("");
                    spCommMar.setText("");
                    spScient.setText("");
                }
            }

        });

        // Picking a class enables the name and family fields and clears them, along with the
        // family text.
        spTreeclass.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                treeclass = parentView.getItemAtPosition(position).toString();

                spTreefamily.setEnabled(true);
                spScient.setEnabled(true);
                spCommHin.setEnabled(true);
                spCommEng.setEnabled(true);
                spCommMar.setEnabled(true);

                spCommEng.setText("");
                spCommHin.setText("");
                spCommMar.setText("");
                spScient.setText("");
                spTreefamily.setText("");

            }
        });

        // Selecting an English name looks up the linked names: positions 0 to 2 hold scientific,
        // Marathi and Hindi, 3 the family and 4 the class, so the list needs at least five
        // entries. Each empty name is shown as "NA". Family and class fields end up blank in both
        // branches and treefamily and treeclass become empty, so a later family pick always counts
        // as a change.
        spCommEng.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String scinm, cmarnm, chinnm, tfaml, tclas;
                String tname = parentView.getItemAtPosition(position).toString();
                List<String> Treename = db.linkTreeName2(tname, "Eng");
                scinm = Treename.get(0).toString();
                cmarnm = Treename.get(1).toString();
                chinnm = Treename.get(2).toString();
                tfaml = Treename.get(3).toString();
                tclas = Treename.get(4).toString();
                int sciselect = ScidataAdapter.getPosition(scinm);

                if (scinm.equals("")) spScient.setText("NA");
                else spScient.setText(scinm);
                int commarselect = ComMardataAdapter.getPosition(cmarnm);

                if (cmarnm.equals("")) spCommMar.setText("NA");
                else spCommMar.setText(cmarnm);
                int comhinselect = ComHindataAdapter.getPosition(chinnm);

                if (chinnm.equals("")) spCommHin.setText("NA");
                else spCommHin.setText(chinnm);
                int treefselect = FamilydataAdapter.getPosition(tfaml);

                if (tfaml.equals("")) spTreefamily.setText("");
                else {
                    spTreefamily.setText("");
                    treefamily = spTreefamily.getText().toString();

                }
                int treecselect = ClassdataAdapter.getPosition(tclas);
                if (tclas.equals("")) spTreeclass.setText("");
                else {
                    spTreeclass.setText("");
                    treeclass = spTreeclass.getText().toString();
                }
            }

        });

        spCommMar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String scinm, cengnm, chinnm, tfaml, tclas;
                String tname = parentView.getItemAtPosition(position).toString();
                // Same pattern for Marathi: positions 0 to 2 hold scientific, English and Hindi
                // names.
                List<String> Treename = db.linkTreeName2(tname, "Mar");
                scinm = Treename.get(0).toString();
                cengnm = Treename.get(1).toString();
                chinnm = Treename.get(2).toString();
                tfaml = Treename.get(3).toString();
                tclas = Treename.get(4).toString();
                int sciselect = ScidataAdapter.getPosition(scinm);

                if (scinm.equals("")) spScient.setText("NA");
                else spScient.setText(scinm);
                int commselect = ComEngdataAdapter.getPosition(cengnm);
                if (cengnm.equals("")) spCommEng.setText("NA");
                else spCommEng.setText(cengnm);
                int comhinselect = ComHindataAdapter.getPosition(chinnm);

                if (chinnm.equals("")) spCommHin.setText("NA");
                else spCommHin.setText(chinnm);
                int treefselect = FamilydataAdapter.getPosition(tfaml);

                if (tfaml.equals("")) spTreefamily.setText("");
                else {
                    spTreefamily.setText("");
                    treefamily = spTreefamily.getText().toString();

                }
                int treecselect = ClassdataAdapter.getPosition(tclas);
                if (tclas.equals("")) spTreeclass.setText("");
                else {
                    spTreeclass.setText("");
                    treeclass = spTreeclass.getText().toString();
                }
            }

        });

        spCommHin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String scinm, cmarnm, cengnm, tfaml, tclas;
                String tname = parentView.getItemAtPosition(position).toString();
                // For Hindi, position 1 is the English name and 2 the Marathi name, the reverse of
                // how the Marathi listener reads positions 1 and 2.
                List<String> Treename = db.linkTreeName2(tname, "Hin");
                scinm = Treename.get(0).toString();
                cmarnm = Treename.get(2).toString();
                cengnm = Treename.get(1).toString();
                tfaml = Treename.get(3).toString();
                tclas = Treename.get(4).toString();
                int sciselect = ScidataAdapter.getPosition(scinm);

                if (scinm.equals("")) spScient.setText("NA");
                else spScient.setText(scinm);
                int commselect = ComMardataAdapter.getPosition(cmarnm);
                if (cmarnm.equals("")) spCommMar.setText("NA");
                else spCommMar.setText(cmarnm);
                int comhinselect = ComEngdataAdapter.getPosition(cengnm);

                if (cengnm.equals("")) spCommEng.setText("NA");
                else spCommEng.setText(cengnm);
                int treefselect = FamilydataAdapter.getPosition(tfaml);

                if (tfaml.equals("")) spTreefamily.setText("");
                else {
                    spTreefamily.setText("");
                    treefamily = spTreefamily.getText().toString();

                }
                int treecselect = ClassdataAdapter.getPosition(tclas);
                if (tclas.equals("")) spTreeclass.setText("");
                else {
                    spTreeclass.setText("");
                    treeclass = spTreeclass.getText().toString();
                }
            }

        });

        spScient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String cengnm, cmarnm, chinnm, tfaml, tclas;
                String tname = parentView.getItemAtPosition(position).toString();
                // For a scientific name, positions 0 to 2 hold the English, Marathi and Hindi
                // names; missing ones are shown as "NA".
                List<String> Treename = db.linkTreeName2(tname, "Sci");
                cengnm = Treename.get(0).toString();
                cmarnm = Treename.get(1).toString();
                chinnm = Treename.get(2).toString();
                tfaml = Treename.get(3).toString();
                tclas = Treename.get(4).toString();
                int comenselect = ComEngdataAdapter.getPosition(cengnm);
                if (cengnm.equals("")) spCommEng.setText("NA");
                else spCommEng.setText(cengnm);
                int comhinselect = ComMardataAdapter.getPosition(cmarnm);
                if (cmarnm.equals("")) spCommMar.setText("NA");
                else spCommMar.setText(cmarnm);
                int comselect = ComHindataAdapter.getPosition(chinnm);
                if (chinnm.equals("")) spCommHin.setText("NA");
                else spCommHin.setText(chinnm);
                int treefselect = FamilydataAdapter.getPosition(tfaml);

                if (tfaml.equals("")) spTreefamily.setText("");
                else {
                    spTreefamily.setText("");
                    treefamily = spTreefamily.getText().toString();

                }
                int treecselect = ClassdataAdapter.getPosition(tclas);

                if (tclas.equals("")) spTreeclass.setText("");
                else {
                    spTreeclass.setText("");
                    treeclass = spTreeclass.getText().toString();
                }
            }

        });


        // Position 0 is skipped, so the selection made when the adapter is set leaves the extra
        // field's visibility unchanged; any entry containing "Others" shows the free-text field.
        spcategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position != 0) {
                    if (parentView.getItemAtPosition(position).toString().contains("Others")) {
                        etcatother.setVisibility(View.VISIBLE);
                    } else {
                        etcatother.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Same rule for ownership; saveData and validate also test for "Others" in the selected
        // text.
        spownership.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position != 0) {
                    if (parentView.getItemAtPosition(position).toString().contains("Others")) {
                        etownerother.setVisibility(View.VISIBLE);
                    } else {
                        etownerother.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // When the building field loses focus, the zone, ward and building are looked up; result
        // positions 0 to 2 are street, locality and landmark, and only non-empty parts overwrite
        // the fields. A blank building or no match clears all three.
        etbuilding.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String buildingnm = etbuilding.getText().toString();
                    String streenm, locnm, landnm;
                    List<String> Adddetail = new ArrayList<>();
                    if (buildingnm.toString().trim().equals("")) {

                        Adddetail.clear();

                    } else {
                        Adddetail = db.fetchBuildAddress(zone, ward, buildingnm);
                    }

                    if (Adddetail.size() == 0) {
                        etstreet.setText("");
                        etlocality.setText("");
                        etlandmark.setText("");
                    } else {
                        streenm = Adddetail.get(0).toString();
                        locnm = Adddetail.get(1).toString();
                        landnm = Adddetail.get(2).toString();
                        if (!streenm.equals("")) {
                            etstreet.setText(streenm);
                        }
                        if (!locnm.equals("")) {
                            etlocality.setText(locnm);
                        }
                        if (!landnm.equals("")) {
                            etlandmark.setText(landnm);
                        }
                    }

                }
            }
        });

        // Street lookup narrows by building and street; positions 0 and 1 are locality and
        // landmark, and no match clears both.
        etstreet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String buildingnm = etbuilding.getText().toString();
                    String streenm = etstreet.getText().toString();
                    String locnm, landnm;
                    List<String> Adddetail = db.fetchStreetAddress(zone, ward, buildingnm, streenm);

                    if (Adddetail.size() == 0) {
                        etlocality.setText("");
                        etlandmark.setText("");
                    } else {
                        locnm = Adddetail.get(0).toString();
                        landnm = Adddetail.get(1).toString();
                        if (!locnm.equals("")) {
                            etlocality.setText(locnm);
                        }
                        if (!landnm.equals("")) {
                            etlandmark.setText(landnm);
                        }
                    }

                }
            }
        });

        // Locality lookup narrows by building, street and locality; position 0 is the landmark,
        // and no match clears it.
        etlocality.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String buildingnm = etbuilding.getText().toString();
                    String streenm = etstreet.getText().toString();
                    String locnm = etlocality.getText().toString();
                    String landnm;
                    List<String> Adddetail = db.fetchLocAddress(zone, ward, buildingnm, streenm, locnm);

                    if (Adddetail.size() == 0) {
                        etlandmark.setText("");
                    } else {
                        landnm = Adddetail.get(0).toString();

                        if (!landnm.equals("")) {
                            etlandmark.setText(landnm);
                        }
                    }

                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Force the English locale
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
    }

    /**
     * Keeps the pending camera output path so onActivityResult can still find the photo if the
     * screen is recreated while the camera is open.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pictureImagePath", pictureImagePath);
    }

    /**
     * Same photo cleanup as the back button; the screen is finished directly without calling the
     * superclass handler.
     */
    @Override
    public void onBackPressed() {
        boolean chkfeature = db.checkFeatureExist(featureid);
        if (!chkfeature) {
            final File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/PCMC/Image/" + utreeid);
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        }
        finish();
    }

    /**
     * Returns true only when validation passes and the database save succeeds; a failed validation
     * returns false with validate's toasts shown, and any exception returns false with a failure
     * toast.
     */
    public boolean saveData() {
        boolean outval = false;
        String EngAddress;

        boolean validate = validate();

        try {

            if (validate) {
                // Stores a fixed English key instead of the button label; the load methods compare
                // against "InPremise" to restore the radio choice.
                if (address.equals(getResources().getString(R.string.inpremise))) {
                    EngAddress = "InPremise";
                } else {
                    EngAddress = "OutPremise";
                }


                attrb.setTreeid(utreeid);
                attrb.setZoneno(zone);
                attrb.setWardno(ward);
                // The officer name comes from the logged user read in the load methods, not from
                // the text field.
                attrb.setOfficername(usernm);
                attrb.setAddress(EngAddress);
                attrb.setBuilding(etbuilding.getText().toString());
                attrb.setStreet(etstreet.getText().toString());
                attrb.setLocality(etlocality.getText().toString());
                attrb.setLandmark(etlandmark.getText().toString());
                attrb.setTreeclass(spTreeclass.getText().toString());
                attrb.setTreefamily(spTreefamily.getText().toString());
                attrb.setScientName(spScient.getText().toString());
                attrb.setCommonEng(spCommEng.getText().toString());
                attrb.setCommonMar(spCommMar.getText().toString());
                attrb.setCommonHin(spCommHin.getText().toString());
                attrb.setPlotArea(etplotarea.getText().toString());
                attrb.setSurveyNo(etsurveyno.getText().toString());
                attrb.setScopePlant(etscopeplant.getText().toString());
                attrb.setGirth(etgirth.getText().toString());
                attrb.setHeight(etheight.getText().toString());
                attrb.setDiameter(etdiameter.getText().toString());
                attrb.setTCondition(spcondition.getSelectedItem().toString());
                // Stored as "Others-" plus the typed text; the load methods split on "-" to
                // restore it, e.g. "Others-Temple" selects "Others" and fills "Temple", while
                // "Others-A-B" restores only "A".
                if (spownership.getSelectedItem().toString().contains("Others")) {
                    attrb.setOwnership("Others-" + etownerother.getText().toString());
                } else {
                    attrb.setOwnership(spownership.getSelectedItem().toString());
                }
                attrb.setCapacity("");
                attrb.setCategory("");
                attrb.setTreeuse("");

                attrb.setRemark(spremarks.getSelectedItem().toString());
                attrb.setComments(etcomments.getText().toString());
                attrb.setLatitude(etlatit.getText().toString());
                attrb.setLongitude(etlongi.getText().toString());
                attrb.setSurveyDate(etsurveydate.getText().toString());
                attrb.setPhotoID(photoid);

                // Inserted at the front so index 0 of the list holds this form's values.
                attribList.add(0, attrb);

                DBController sqllite = new DBController(context);

                boolean saveResult = sqllite.saveSurveyAttributeData(attribList, featureid);
                sqllite.close();

                if (saveResult) {
                    // Remembered so the next In premise selection can refill the plot area.
                    cf.savePlotArea(etplotarea.getText().toString());
                    Toast.makeText(context, R.string.saveddatasuccess, Toast.LENGTH_SHORT).show();
                    if (tftype.equals("create")) {
                        // The sequence advances only for a create save, the only mode where
                        // loadZONEWARD consumed a new sequence id.
                        sqllite.updateSeqId(seq_id);
                        if (receivedValue.equals("from_tree_transplant")) {
                            // The transplant path marks the feature completed and then uploads at
                            // once.
                            sqllite.updateFeatureStatus("census", featureid, "completed");
                            treeProgressDialog = ProgressDialog.show(new ContextThemeWrapper(context, android.R.style.Theme_Holo), null, getResources().getString(R.string.processing), true);
                            // Here we set the dialog is "indeterminate"
                            treeProgressDialog.setCancelable(false);
                            treeProgressDialog.setCanceledOnTouchOutside(false);

                            sessid = db.getLoggedUser().getSessionid();
                            boolean connectionStatus = cf.getConnectivityStatus();
                            if (connectionStatus) {
                                String connectionMsg = getResources().getString(R.string.webserviceconnectMsg);
                                cf.showToast(connectionMsg, Toast.LENGTH_SHORT);
                                // UploadService gets the session id and user name of the logged
                                // user; the progress dialog stays up until the link request
                                // finishes.
                                Intent intent = new Intent(context, UploadService.class);
                                intent.putExtra("sessionid", db.getLoggedUser().getSessionid().toString());
                                intent.putExtra("userid", db.getLoggedUser().getUserName().toString());
                                intent.putExtra("receiver", mReceiver);
                                startService(intent);


                                // One-shot receiver: the first broadcast on this action starts the
                                // link request and unregisters the receiver, so later broadcasts
                                // do not send it again.
                                BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        new TreeTransplantNewTree().execute("");
                                        unregisterReceiver(this);
                                    }
                                };
                                registerReceiver(broadcastReceiver, new IntentFilter("com.mivivan.pcmc.pcmcsurveyapp"));
                            } else {
                                treeProgressDialog.dismiss();
                                cf.showIntenetSettingsAlert(context);
                            }
                        }
                    }
                    outval = true;
                } else {
                    Toast.makeText(context, R.string.unable_to_save_data, Toast.LENGTH_SHORT).show();
                    outval = false;
                }

            }
        } catch (Exception e) {
            cf.appLog("", e);
            e.printStackTrace();
            Toast.makeText(context, R.string.unable_to_save_data, Toast.LENGTH_SHORT).show();
            try {
                return false;
            } catch (Exception e1) {
            }
        }

        return outval;

    }


    /**
     * Runs every check and returns false if any fails, so several toasts can appear at once; only
     * the address checks and the condition, ownership and remarks checks stop at the first failure
     * in their group.
     */
    public boolean validate() {

        boolean isValid = true;

        // validate address
        if (address == null) {
            Toast.makeText(context, R.string.valid_address, Toast.LENGTH_SHORT).show();
            isValid = false;
        } else if (address.equals(getResources().getString(R.string.inpremise))) {
            // In premise needs building, street and locality; Out premise needs only street,
            // because its building and locality fields are hidden.
            if (etbuilding.getText().toString().trim().equals("")) {
                Toast.makeText(context, R.string.valid_building, Toast.LENGTH_SHORT).show();
                isValid = false;
            } else if (etstreet.getText().toString().trim().equals("")) {
                Toast.makeText(context, R.string.valid_street, Toast.LENGTH_SHORT).show();
                isValid = false;
            } else if (etlocality.getText().toString().trim().equals("")) {
                Toast.makeText(context, R.string.valid_locality, Toast.LENGTH_SHORT).show();
                isValid = false;
            }
        } else if (address.equals(getResources().getString(R.string.outpremise))) {
            if (etstreet.getText().toString().trim().equals("")) {
                Toast.makeText(context, R.string.valid_street, Toast.LENGTH_SHORT).show();
                isValid = false;
            }
        }

        // Only an empty scientific name fails; the "NA" the name listeners fill in passes.
        if (spScient.getText().toString().equals("")) {
            Toast.makeText(context, R.string.valid_scient_name, Toast.LENGTH_SHORT).show();
            isValid = false;
        }


        // Refuses the literal "--Select--" entry, which the database lists are expected to
        // contain.
        if (spcondition.getSelectedItem().toString().equals("--Select--")) {
            Toast.makeText(context, R.string.valid_tree_condition, Toast.LENGTH_SHORT).show();
            isValid = false;
        } else if (spownership.getSelectedItem().toString().equals("--Select--")) {
            Toast.makeText(context, R.string.valid_ownership, Toast.LENGTH_SHORT).show();
            isValid = false;
        } else if (spremarks.getSelectedItem().toString().equals("--Select--")) {
            Toast.makeText(context, R.string.valid_remarks, Toast.LENGTH_SHORT).show();
            isValid = false;
        }
        if (etsurveyno.getText().toString().trim().equals("")) {
            Toast.makeText(context, R.string.valid_survyno, Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        if (etgirth.getText().toString().trim().equals("")) {
            Toast.makeText(context, R.string.valid_girth, Toast.LENGTH_SHORT).show();
            isValid = false;
        } else if (number(etgirth.getText().toString()) < 0.1) {
            Toast.makeText(context, R.string.validation_girth, Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        if (etheight.getText().toString().trim().equals("")) {
            Toast.makeText(context, R.string.valid_height, Toast.LENGTH_SHORT).show();
            isValid = false;
        } else if (number(etheight.getText().toString()) < 3) {
            Toast.makeText(context, R.string.validation_height, Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        // Diameter only has to be non-empty; no numeric check is made.
        if (etdiameter.getText().toString().trim().equals("")) {
            Toast.makeText(context, R.string.valid_diameter, Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        // An "Others" ownership needs its free text; the error reuses the missing-ownership
        // message.
        if (spownership.getSelectedItem().toString().contains("Others")) {
            if (etownerother.getText().toString().trim().equals("")) {
                Toast.makeText(context, R.string.valid_ownership, Toast.LENGTH_SHORT).show();
                isValid = false;
            }
        }
        // Plot area only has to be non-empty; the "0" that Out premise sets passes.
        if (etplotarea.getText().toString().trim().equals("")) {
            Toast.makeText(context, R.string.valid_plot_area, Toast.LENGTH_SHORT).show();
            isValid = false;
        }
        return isValid;
    }

    /** The typed measure, or 0 when it is no number (a lone decimal point), so the minimum check refuses it. */
    private static float number(String value) {
        // parseFloat also accepts surrounding spaces and exponent forms, e.g. " 3 " gives 3 and
        // "1e1" gives 10.
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Suggestions appear after one typed character, as for every suggestion field here.
     */
    public void loadclassify() {
        List<String> treeclass = db.fetchTreeClass();
        ClassdataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treeclass);
        spTreeclass.setThreshold(1);
        spTreeclass.setAdapter(ClassdataAdapter);
    }

    public void loadfamily(String treeClass) {
        List<String> treefamily = db.fetchTreeFamily(treeClass);
        FamilydataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treefamily);
        spTreefamily.setThreshold(1);
        spTreefamily.setAdapter(FamilydataAdapter);
    }

    public void loadcommonnameEng(String family, String treeClass) {
        List<String> treecommonname = db.fetchCommonnameEng(family, treeClass);
        ComEngdataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname);
        spCommEng.setThreshold(1);
        spCommEng.setAdapter(ComEngdataAdapter);
    }

    public void loadcommonnameMar(String family, String treeClass) {
        List<String> treecommonname = db.fetchCommonnameMar(family, treeClass);
        ComMardataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname);
        spCommMar.setThreshold(1);
        spCommMar.setAdapter(ComMardataAdapter);
    }

    public void loadcommonnameHin(String family, String treeClass) {
        List<String> treecommonname = db.fetchCommonnameHin(family, treeClass);
        ComHindataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname);
        spCommHin.setThreshold(1);
        spCommHin.setAdapter(ComHindataAdapter);
    }


    public void loadscientname(String family, String treeClass) {
        List<String> treescientname = db.fetchScientficname(family, treeClass);
        ScidataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treescientname);
        spScient.setThreshold(1);
        spScient.setAdapter(ScidataAdapter);
    }

    public void loadcommonnameEng1(String treeClass) {
        List<String> treecommonname = db.fetchCommonnameEng1(treeClass);
        ComEngdataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname);
        spCommEng.setThreshold(1);
        spCommEng.setAdapter(ComEngdataAdapter);
    }

    public void loadcommonnameMar1(String treeClass) {
        List<String> treecommonname = db.fetchCommonnameMar1(treeClass);
        ComMardataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname);
        spCommMar.setThreshold(1);
        spCommMar.setAdapter(ComMardataAdapter);
    }

    public void loadcommonnameHin1(String treeClass) {
        List<String> treecommonname = db.fetchCommonnameHin1(treeClass);
        ComHindataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname);
        spCommHin.setThreshold(1);
        spCommHin.setAdapter(ComHindataAdapter);
    }


    public void loadscientname1(String treeClass) {
        List<String> treescientname = db.fetchScientficname1(treeClass);
        ScidataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treescientname);
        spScient.setThreshold(1);
        spScient.setAdapter(ScidataAdapter);
    }

    /**
     * Loads every name and family without a class filter, so any name can be typed before a class
     * is picked; the adapters are kept in fields for the name listeners' lookups.
     */
    public void loadcommonnameALL() {


        List<String> treecommonname = db.fetchCommonnameEngALL();
        ComEngdataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname);
        spCommEng.setThreshold(1);
        spCommEng.setAdapter(ComEngdataAdapter);

        List<String> treecommonname1 = db.fetchCommonnameMarALL();
        ComMardataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname1);
        spCommMar.setThreshold(1);
        spCommMar.setAdapter(ComMardataAdapter);

        List<String> treecommonname2 = db.fetchCommonnameHinALL();
        ComHindataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, treecommonname2);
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

    public void loadPlotArea() {
        List<String> plot = db.fetchPlotArea();
        ArrayAdapter<String> arrayAdapterplot = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, plot);
        etplotarea.setThreshold(1);
        etplotarea.setAdapter(arrayAdapterplot);

    }

    /**
     * dataAdapter1 is kept because the load methods select the saved remark through it.
     */
    public void loadRemarks() {

        List<String> remarks = db.fetchRemarks();
        dataAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, remarks);
        dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spremarks.setAdapter(dataAdapter1);
    }

    /**
     * dataAdapter2 is kept for restoring the saved condition.
     */
    public void loadConditions() {

        List<String> conditions = db.fetchConditions();
        dataAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, conditions);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spcondition.setAdapter(dataAdapter2);
    }

    /**
     * Fixed photo types; capture and view match file names by substring, and none of these five
     * names contains another, so each type matches only its own file.
     */
    public void loadPicList() {

        List<String> piclist = new ArrayList<String>();
        piclist.add("Whole Tree");
        piclist.add("Stem");
        piclist.add("Leaf");
        piclist.add("Fruit");
        piclist.add("Flower");
        dataAdapterpic = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, piclist);
        dataAdapterpic.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sppictype.setAdapter(dataAdapterpic);
    }

    public void loadCategory() {

        List<String> category = db.fetchCategory();
        dataAdapter4 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, category);
        dataAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spcategory.setAdapter(dataAdapter4);
    }

    public void loadtreeuse() {

        List<String> treeuse = db.fetchtreeuse();
        dataAdapter5 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, treeuse);
        dataAdapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spuse.setAdapter(dataAdapter5);
    }

    public void loadCapacity() {

        List<String> capacity = db.fetchCapacity();
        dataAdapter6 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, capacity);
        dataAdapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spcapacity.setAdapter(dataAdapter6);
    }


    /**
     * dataAdapter3 is kept for restoring the saved ownership, including the "Others" case.
     */
    public void loadOwnerships() {

        List<String> ownershp = db.fetchOwnership();
        dataAdapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ownershp);
        dataAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spownership.setAdapter(dataAdapter3);
    }

    /**
     * Create-mode setup: takes a new sequence id, builds the tree id and prefills most fields from
     * the last saved survey.
     */
    public void loadZONEWARD() {
        seq_id = db.getNewSeqId();


        etsurveyno.setText("NA");

        List<String> username = db.fetchUserName();
        // fetchUserName must return the name at position 0 and the user id at position 1.
        usernm = username.get(0).toString();
        userid = username.get(1).toString();
        attbfetch = db.fetchSurveyAttributeLastData();

        etzoneno.setText(zone);
        etzoneno.setEnabled(false);
        etwardno.setText(ward);
        etwardno.setEnabled(false);

        etofficer.setText(usernm);
        etofficer.setEnabled(false);


        // e.g. zone "A", ward "12", user id "7" and sequence 35 give "A_12_7_35".
        utreeid = zone + "_" + ward + "_" + userid + "_" + seq_id;

        ettreeid.setText(utreeid);
        ettreeid.setEnabled(false);


        // With any earlier survey on the device its address, measures, names and choices are
        // copied in, while position and date stay from the extras.
        if (attbfetch.size() > 0) {

            etbuilding.setText(attbfetch.get(0).getBuilding());
            etstreet.setText(attbfetch.get(0).getStreet());
            etlocality.setText(attbfetch.get(0).getLocality());
            etlandmark.setText(attbfetch.get(0).getLandmark());

            etgirth.setText(attbfetch.get(0).getGirth());
            etheight.setText(attbfetch.get(0).getHeight());
            etdiameter.setText(attbfetch.get(0).getDiameter());
            etcomments.setText(attbfetch.get(0).getComments());
            etscopeplant.setText(attbfetch.get(0).getScopePlant());

            etplotarea.setText(attbfetch.get(0).getPlotArea());
            etsurveyno.setText(attbfetch.get(0).getSurveyNo());

            // Choices are selected by finding the saved text in adapters loaded earlier in
            // onCreate.
            spremarks.setSelection(dataAdapter1.getPosition(attbfetch.get(0).getRemark()));
            spcondition.setSelection(dataAdapter2.getPosition(attbfetch.get(0).getTCondition()));

            if (attbfetch.get(0).getOwnership().contains("Others")) {
                spownership.setSelection(dataAdapter3.getPosition(attbfetch.get(0).getOwnership().split("-")[0]));
                etownerother.setText(attbfetch.get(0).getOwnership().split("-")[1]);
                etownerother.setVisibility(View.VISIBLE);
            } else {
                spownership.setSelection(dataAdapter3.getPosition(attbfetch.get(0).getOwnership()));
            }


            spTreefamily.setEnabled(true);
            spScient.setEnabled(true);
            spCommHin.setEnabled(true);
            spCommEng.setEnabled(true);
            spCommMar.setEnabled(true);

            // Class and family are left blank while the four names are restored.
            spTreeclass.setText("");
            spTreefamily.setText("");
            spScient.setText(attbfetch.get(0).getScientName());
            spCommHin.setText(attbfetch.get(0).getCommonHin());
            spCommEng.setText(attbfetch.get(0).getCommonEng());
            spCommMar.setText(attbfetch.get(0).getCommonMar());

            // If this changes the checked button, the address listener fires and resets survey
            // number to "NA" and plot area to the stored or "0" value, replacing what was copied
            // above.
            if (attbfetch.get(0).getAddress().equals("InPremise")) {
                rbinprm.setChecked(true);

            } else {
                rboutprm.setChecked(true);
            }


        }
    }


    /**
     * Edit-mode setup: at least one stored row for featureid is required, since position 0 is read
     * without a size check.
     */
    public void loadeditdata() {


        List<String> username = db.fetchUserName();
        usernm = username.get(0).toString();
        userid = username.get(1).toString();
        attbfetch = db.fetchSurveyAttributeData(featureid);
        zone = attbfetch.get(0).getZoneno();
        ward = attbfetch.get(0).getWardno();
        etzoneno.setText(zone);
        etzoneno.setEnabled(false);
        etwardno.setText(ward);
        etwardno.setEnabled(false);

        etofficer.setText(usernm);
        etofficer.setEnabled(false);

        utreeid = attbfetch.get(0).getTreeid();
        ettreeid.setText(utreeid);
        ettreeid.setEnabled(false);

        etbuilding.setText(attbfetch.get(0).getBuilding());
        etstreet.setText(attbfetch.get(0).getStreet());
        etlocality.setText(attbfetch.get(0).getLocality());
        etlandmark.setText(attbfetch.get(0).getLandmark());

        etgirth.setText(attbfetch.get(0).getGirth());
        etheight.setText(attbfetch.get(0).getHeight());
        etdiameter.setText(attbfetch.get(0).getDiameter());
        etcomments.setText(attbfetch.get(0).getComments());
        etscopeplant.setText(attbfetch.get(0).getScopePlant());

        // Stored coordinates are reformatted to six decimals, e.g. "18.5" is shown as "18.500000".
        etlatit.setText(String.format(Locale.ENGLISH, "%.6f", Double.parseDouble(attbfetch.get(0).getLatitude())));
        etlatit.setEnabled(false);

        etlongi.setText(String.format(Locale.ENGLISH, "%.6f", Double.parseDouble(attbfetch.get(0).getLongitude())));
        etlongi.setEnabled(false);

        etsurveydate.setText(attbfetch.get(0).getSurveyDate());
        etsurveydate.setEnabled(false);

        spremarks.setSelection(dataAdapter1.getPosition(attbfetch.get(0).getRemark()));
        spcondition.setSelection(dataAdapter2.getPosition(attbfetch.get(0).getTCondition()));
        if (attbfetch.get(0).getOwnership().contains("Others")) {
            spownership.setSelection(dataAdapter3.getPosition(attbfetch.get(0).getOwnership().split("-")[0]));
            etownerother.setText(attbfetch.get(0).getOwnership().split("-")[1]);
            etownerother.setVisibility(View.VISIBLE);
        } else {
            spownership.setSelection(dataAdapter3.getPosition(attbfetch.get(0).getOwnership()));
        }


        spTreefamily.setEnabled(true);
        spScient.setEnabled(true);
        spCommHin.setEnabled(true);
        spCommEng.setEnabled(true);
        spCommMar.setEnabled(true);

        spTreeclass.setText("");
        spTreefamily.setText("");
        spScient.setText(attbfetch.get(0).getScientName());
        spCommHin.setText(attbfetch.get(0).getCommonHin());
        spCommEng.setText(attbfetch.get(0).getCommonEng());
        spCommMar.setText(attbfetch.get(0).getCommonMar());

        // Keeps the original photo id so new photos join the existing set, unless the audit branch
        // below replaces it.
        photoid = attbfetch.get(0).getPhotoID();

        // The radio check must precede the plot area and survey number lines below, because the
        // address listener it can fire overwrites those two fields.
        if (attbfetch.get(0).getAddress().equals("InPremise")) {
            rbinprm.setChecked(true);
        } else {
            rboutprm.setChecked(true);
        }
        etplotarea.setText(attbfetch.get(0).getPlotArea());
        etsurveyno.setText(attbfetch.get(0).getSurveyNo());

        chkaudit = db.checkAudit(featureid);

        // An audit re-survey gets its own photo id and the current time as survey date, on a
        // 12-hour clock with an AM/PM marker.
        if (chkaudit.equals("audit")) {
            photoid = UUID.randomUUID().toString();
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US).format(new Date());

            etsurveydate.setText(timeStamp);
        }
    }

    /**
     * Building, street and locality suggestions are scoped to the given zone and ward.
     */
    public void loadBuilding(String zonen, String wardn) {
        List<String> building = db.fetchBuilding(zonen, wardn);
        ArrayAdapter<String> arrayAdapter1 = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, building);
        etbuilding.setThreshold(1);
        etbuilding.setAdapter(arrayAdapter1);

        List<String> street = db.fetchStreet(zonen, wardn);
        ArrayAdapter<String> arrayAdapter2 = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, street);
        etstreet.setThreshold(1);
        etstreet.setAdapter(arrayAdapter2);

        List<String> locality = db.fetchLocality(zonen, wardn);
        ArrayAdapter<String> arrayAdapter3 = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, locality);
        etlocality.setThreshold(1);
        etlocality.setAdapter(arrayAdapter3);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Request code 4 is the one capturephotos uses; the result code is not checked, so what
        // counts is whether the file exists and decodes.
        if (requestCode == 4) {
            File imgFile = new File(pictureImagePath);
            if (imgFile.exists()) {

                // The full photo is decoded and then recompressed over the same file to shrink it
                // on storage.
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                if (myBitmap == null) {
                    // No picture in the file (e.g. left empty by a cancelled capture): no photo to record
                    imgFile.delete();
                    return;
                }
                createDirectoryAndSaveFile(myBitmap, imgFile);


                String images_path = pictureImagePath;
                String atlatit = Double.toString(tlat);
                String atlongi = Double.toString(tlong);


                // Links the photo to the feature, tree id and photo id; coordinates and date come
                // from the form fields.
                Media media = new Media();
                media.setMediaPath(images_path);
                media.setFeatureId(featureid);
                media.setMediaType("Image");
                media.setAttribid_1(etlatit.getText().toString());
                media.setAttribid_2(etlongi.getText().toString());
                media.setPhoto_id(photoid);
                media.setTree_id(utreeid);
                media.setUpload_date(etsurveydate.getText().toString());

                DBController db = new DBController(context);
                db.insertMedia(media);
                Toast.makeText(context, R.string.photosaved, Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Deletes any existing file and writes the bitmap as JPEG at quality 30 of 100; write errors
     * are only printed, so the media row is still inserted afterwards.
     */
    private void createDirectoryAndSaveFile(Bitmap imageToSave, File fileWithDirectory) {
        File direct = new File(pictureImagePath);

        if (!direct.exists()) {
            File wallpaperDirectory = new File(Environment.getExternalStorageDirectory() + pictureImagePath);
            wallpaperDirectory.mkdirs();
        }
        File file = fileWithDirectory;
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            imageToSave.compress(Bitmap.CompressFormat.JPEG, 30, out);

            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Refuses when a file of this type already exists or the folder holds five or more files;
     * otherwise sets pictureImagePath and launches the camera to write there.
     */
    public void capturephotos(String picname) {
        TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String timeStamp = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss").format(new Date());
        String imageFileName = utreeid;
        // File name is the capture time as day-month-year-hour-minute-second followed by "_" and
        // the type plus ".jpg", so the type is findable by substring.
        imageFileName = timeStamp + "_" + picname + ".jpg";
        boolean flag = false;
        File storageDir = new File(Environment.getExternalStorageDirectory().getPath() + "/PCMC/Image/" + utreeid);
        if (!storageDir.exists()) {
            storageDir.mkdirs();

        }
        if (storageDir.listFiles().length > 0) {
            for (int i = 0; i < storageDir.listFiles().length; i++) {
                if (storageDir.listFiles()[i].getName().contains(picname)) {
                    Toast.makeText(context, R.string.phototypeexist, Toast.LENGTH_SHORT).show();
                    flag = true;
                }
            }
        }

        if (flag == false) {
            // Five files at most, one per photo type in the fixed list.
            if (storageDir.listFiles().length >= 5) {
                Toast.makeText(context, R.string.max_5_photo, Toast.LENGTH_SHORT).show();
            } else {
                // Makes the folder writable for every user so the camera app can write the photo
                // into it.
                storageDir.setWritable(true, false);
                pictureImagePath = storageDir.getAbsolutePath() + "/" + imageFileName;
                File file = new File(pictureImagePath);

                Uri outputFileUri = Uri.fromFile(file);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                startActivityForResult(cameraIntent, 4);
            }
        }
    }



    /**
     * Sends the server a link between the transplant request id and the new tree id, then closes
     * the screen on a SUCCESS reply.
     */
    private class TreeTransplantNewTree extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... str) {
            String json_string = null;
            InputStream is = null;
            try {
                // The session id is sent as device_id and the user name as user_id in the query
                // string.
                String requestUrl = "http://" + CommonFunctions.SERVER_IP + "/Handlers/PaymentHandler.ashx?device_id=" + sessid + "&user_id=" + usernm;


                Log.d("requestUrl", requestUrl);
                URL url = new URL(requestUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // The inner object is serialized to text and nested under "data" beside query
                // "linknewtreeid", so the body's data value is a JSON string rather than an
                // object.
                JSONObject jsonParamlog = new JSONObject();
                jsonParamlog.put("tcr_id", tcr_id);
                jsonParamlog.put("newtree_id", utreeid);
                jsonParamlog.put("latitude", tlat);
                jsonParamlog.put("longitude", tlong);
                jsonParamlog.put("zone", zone);
                jsonParamlog.put("ward", ward);


                JSONObject jsonParam = new JSONObject();
                jsonParam.put("query", "linknewtreeid");
                jsonParam.put("data", jsonParamlog.toString());

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                Log.d("statusParam", jsonParam.toString());

                // Any status above 1 reads the body; HttpURLConnection throws for error statuses,
                // which lands in the catch below and yields null.
                if (conn.getResponseCode() > 1) {
                    // receive response as inputStream
                    is = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(is);
                }

                return json_string;
            } catch (SocketTimeoutException E) {
                // On failure the dialog is dismissed and null returned, so onPostExecute does
                // nothing more and the screen stays open.
                treeProgressDialog.dismiss();
            } catch (Exception e) {
                treeProgressDialog.dismiss();
                e.printStackTrace();
            } finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String response) {
            Log.d("statusResponse", String.valueOf(response));
            // Only a non-empty reply without "Exception" is handled: one containing "SUCCESS"
            // closes the screen, and any other shows the save-failure toast.
            if (!TextUtils.isEmpty(response) && !response.contains("Exception")) {

                if (response.contains("SUCCESS")) {
                    treeProgressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.request_send, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    treeProgressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.unable_to_save_data, Toast.LENGTH_SHORT).show();
                }

            }
        }
    }
}
