/*
 * Android screen for entering a new tree plantation record or editing a stored one, tied to a map
 * feature id. In "create" mode, location, date, zone and ward come from the launching intent; in
 * any other mode they are read back from the database. Autocomplete boxes for class, family,
 * scientific and common names are filled from DBController: picking a class narrows the other
 * lists, and picking any name fills in the names linked to it. Save validates the form, copies
 * every field into one Attribute and writes it with savePlantationAttributeData. Photos are taken
 * with the camera app into a folder per tree and recorded as Media rows. Leaving before the
 * feature is saved deletes the files in that folder.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Attribute;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Media;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * State is kept in fields because the many listeners created in onCreate read and write the same
 * values: the selections, the tree id and the pending photo path.
 */
public class TreePlantationInformation extends AppCompatActivity {
	final Context context = this;

	Button btnSave;
	Button btnBack;
	Button btcapture;
	Button btview;
	AutoCompleteTextView spTreeclass;
	AutoCompleteTextView spTreefamily;
	AutoCompleteTextView spCommEng;
	AutoCompleteTextView spCommMar;
	AutoCompleteTextView spCommHin;
	AutoCompleteTextView spScient;
	Spinner spLandOwnership;
	EditText etcomments;
	EditText ettreeid;
	EditText etzoneno;
	EditText etwardno;
	EditText etlatit;
	EditText etlongi;
	EditText etsurveydate;
	EditText etsurveyno;
	EditText etplotarea;
	EditText etscopeplant;


	/**
	 * Set from the intent only in create mode; the capture result reads them as strings.
	 */
	double tlat;
	double tlong;
	/**
	 * Creation date of the record: taken from the intent in create mode or from the stored row in
	 * edit mode, then saved unchanged as the current date.
	 */
	String tdate;
	String zone;
	String ward;
	CommonFunctions cf = CommonFunctions.getInstance();
	/**
	 * Last family and class taken from a pick or a name link. The family listener compares against
	 * treefamily, and both are passed as filters when the name lists are reloaded.
	 */
	String treefamily;
	String treeclass;
	String FieldValue;
	int groupId=0;
	/**
	 * Built as zone_ward_userid_featureid. For example, zone "A", ward "12", user id "7" and
	 * feature 42 give "A_12_7_42". It names the photo folder and is stored as the tree id.
	 */
	String utreeid;
	String userid;
	String usernm;
	/**
	 * Read with Bundle.getLong, which yields 0 when the extra is missing.
	 */
	Long featureid;

	ArrayAdapter<String> dataAdapterLand;
	ArrayAdapter<String> ClassdataAdapter;
	ArrayAdapter<String> FamilydataAdapter;
	ArrayAdapter<String> ComEngdataAdapter;
	ArrayAdapter<String> ComMardataAdapter;
	ArrayAdapter<String> ComHindataAdapter;
	ArrayAdapter<String> ScidataAdapter;

	List<Attribute> attbfetch;

	/**
	 * saveData puts attrb at index 0 of this list on each call and hands the whole list to the
	 * database write.
	 */
	List<Attribute> attribList = new ArrayList<Attribute>();
	Attribute attrb = new Attribute();

	/**
	 * Links photos to the record: a fresh UUID in create mode, the stored value in edit mode.
	 */
	String photoid;
	/**
	 * Path the camera app was told to write to. It is kept across activity recreation so the
	 * capture result can still find the file.
	 */
	String pictureImagePath;

	/**
	 * Holds the chosen survey date and gives the date picker its starting day.
	 */
	Calendar myCalendar = Calendar.getInstance();
	/**
	 * "create" starts a new record; any other value loads the stored one for featureid.
	 */
	String tftype;
	DBController db;

	/**
	 * Order matters: restore the photo path, bind the views, read the extras, wire the listeners,
	 * then fill the lists for the mode. Those loaders need the bound views and the extras.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The camera app may outlive this screen; the photo it writes is still found on return
			pictureImagePath = savedInstanceState.getString("pictureImagePath");
		}
		try {
			// A failure here is swallowed and the screen still opens.
			CommonFunctions.getInstance().Initialize(getApplicationContext());
		} catch (Exception e) {
		}

		db=new DBController(getApplicationContext());
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_tree_plantation_information);
		getSupportActionBar().setTitle(R.string.app_plant);
		final Bundle extras = getIntent().getExtras();

		// Edit mode needs only the feature id from the intent; zone, ward and the rest come from
		// the stored row in loadeditdata.
		if (extras != null) {
			tftype = extras.getString("tftype");
			if (tftype.equals("create")) {
				tdate=extras.getString("tdate");
				tlat = extras.getDouble("tlat");
				tlong = extras.getDouble("tlon");
				zone = extras.getString("tzone");
				ward = extras.getString("tward");
				featureid = extras.getLong("tfeatureid");
			} else {
				featureid = extras.getLong("tfeatureid");
			}
		}
		btnSave = (Button) findViewById(R.id.btn_save);
		btnBack = (Button) findViewById(R.id.btn_cancel);
		btcapture=(Button)findViewById(R.id.capture);
		btview=(Button)findViewById(R.id.pview);
		spTreeclass = (AutoCompleteTextView) findViewById(R.id.TL_tree_class);
		spScient = (AutoCompleteTextView) findViewById(R.id.TL_scient_name);
		spCommEng = (AutoCompleteTextView) findViewById(R.id.TL_common_name_eng);
		spCommMar = (AutoCompleteTextView) findViewById(R.id.TL_common_name_mar);
		spCommHin = (AutoCompleteTextView) findViewById(R.id.TL_common_name_hin);
		spTreefamily = (AutoCompleteTextView) findViewById(R.id.TL_tree_family);

		spLandOwnership = (Spinner) findViewById(R.id.landownership);

		ettreeid = (EditText) findViewById(R.id.uniqueTreeID);
		etzoneno = (EditText) findViewById(R.id.zoneNumber);
		etwardno = (EditText) findViewById(R.id.wardNumber);
		etlatit = (EditText) findViewById(R.id.latitude);
		etlongi = (EditText) findViewById(R.id.longitude);
		etcomments = (EditText) findViewById(R.id.comments);
		etsurveydate = (EditText) findViewById(R.id.surveydate);
		etsurveyno = (EditText) findViewById(R.id.surveyno);
		etplotarea = (EditText) findViewById(R.id.plotarea);
		etscopeplant = (EditText) findViewById(R.id.scopeofplant);

		spLandOwnership.setFocusable(true);
		spLandOwnership.requestFocus();

		// Copies the picked year, month and day into myCalendar, then shows the date in the box.
		final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
								  int dayOfMonth) {
				myCalendar.set(Calendar.YEAR, year);
				myCalendar.set(Calendar.MONTH, monthOfYear);
				myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				updateLabel();
			}

		};
		etsurveydate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DatePickerDialog pickerDialog = new DatePickerDialog(TreePlantationInformation.this, date,
						myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
						myCalendar.get(Calendar.DAY_OF_MONTH));
				// The upper limit is the current moment, so a survey date in the future cannot be
				// picked.
				pickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
				pickerDialog.show();
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen closes only when saveData returns true; otherwise it stays open with
				// the validation or error toasts shown.
				boolean chkSave=saveData();
				if (chkSave) {
					finish();
				}
			}

		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If no plantation row exists yet for this feature, the photos taken during this
				// visit are deleted so no files are left without a record. The folder itself is
				// left in place, and a saved record keeps its photos.
				boolean chkfeature=db.checkFeatureExistP(featureid);
				if(!chkfeature){
					File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/PCMC/ImgPlant/"+utreeid);
					if (dir.isDirectory())
					{
						String[] children = dir.list();
						for (int i = 0; i < children.length; i++)
						{
							new File(dir, children[i]).delete();
						}
					}
				}
				finish();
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
			public void onClick(View v) {
				// The gallery is given the feature id, the tree id and the type "plant", so it can
				// find this tree's photo folder and rows.
				Intent myIntent = new Intent(context, GridImageGallery.class);
				myIntent.putExtra("tfeatureid", featureid);
				myIntent.putExtra("tuid", utreeid);
				myIntent.putExtra("stype", "plant");
				startActivity(myIntent);
			}

		});

		// Both branches load the lists in the same order. loadlandowner must run before
		// loadeditdata, which selects the stored owner through dataAdapterLand.
		if (tftype.equals("create")) {
			loadclassify();
			loadcommonnameALL();
			loadlandowner();
			loadZONEWARD();
			// Each new record gets its own random photo id.
			photoid=UUID.randomUUID().toString();
			// Six decimals with an English locale keep "." as the decimal mark whatever the device
			// language: 18.6298 becomes "18.629800".
			etlatit.setText(String.format(Locale.ENGLISH, "%.6f", tlat));
			etlatit.setEnabled(false);
			etlongi.setText(String.format(Locale.ENGLISH, "%.6f", tlong));
			etlongi.setEnabled(false);
			// Defaults that pass validation unless the user clears them.
			etsurveyno.setText("NA");
			etplotarea.setText("0");

		}

		else {
			loadclassify();
			loadcommonnameALL();
			loadlandowner();
			loadZONEWARD();
			loadeditdata();
		}
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		// The family box's selection is held in treefamily and the class box's selection in
		// treeclass. The list reloads only when the choice actually
		// changes, and the dependent name boxes are cleared so no stale pairing survives.
		spTreefamily.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				String tempval=parentView.getItemAtPosition(position).toString();
				if(treefamily==null){
					treefamily="";
				}
				if(!treefamily.equals(tempval)) {
					treefamily = parentView.getItemAtPosition(position).toString();
					// The lists are filtered by the new family and by whatever treeclass holds,
					// which is still null if no class has been picked.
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

		spTreeclass.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// A new class enables the dependent boxes and reloads family and name lists
				// filtered by class alone. All dependent text is cleared, family included, because
				// an earlier family may not belong to this class.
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

		spCommEng.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				String tname = parentView.getItemAtPosition(position).toString();
				// linkTreeName2 returns the names linked to the chosen English name, read here as
				// 0 scientific, 1 Marathi, 2 Hindi, 3 family, 4 class. The list must hold at least
				// five entries, or get throws.
				List<String> Treename =db.linkTreeName2(tname, "Eng");
				String scinm = Treename.get(0).toString();
				String cmarnm = Treename.get(1).toString();
				String chinnm = Treename.get(2).toString();
				String tfaml = Treename.get(3).toString();
				String tclas = Treename.get(4).toString();

				int posscin = ScidataAdapter.getPosition(scinm);
				// An empty linked value is shown as "NA". That text is not empty, so validate
				// treats the box as filled.
				if (scinm.equals("")) {
					spScient.setText("NA");
				} else {
					spScient.setText(scinm);
				}

				int poscmar = ComMardataAdapter.getPosition(cmarnm);
				if (cmarnm.equals("")) {
					spCommMar.setText("NA");
				} else {
					spCommMar.setText(cmarnm);
				}

				int poschin = ComHindataAdapter.getPosition(chinnm);
				if (chinnm.equals("")) {
					spCommHin.setText("NA");
				} else {
					spCommHin.setText(chinnm);
				}

				int posfl = FamilydataAdapter.getPosition(tfaml);
				if (tfaml.equals("")) {
					spTreefamily.setText("NA");
				} else {
					spTreefamily.setText(tfaml);
					// Keeps treefamily in step with the listeners above, so a later family pick
					// compares against this value.
					treefamily=spTreefamily.getText().toString();
				}

				int poscls = ClassdataAdapter.getPosition(tclas);
				// When the linked class is empty, the box shows "NA" but treeclass keeps its
				// earlier value.
				if (tclas.equals("")) {
					spTreeclass.setText("NA");
				} else {
					spTreeclass.setText(tclas);
					treeclass=spTreeclass.getText().toString();
				}
			}

		});

		spCommMar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				String tname = parentView.getItemAtPosition(position).toString();
				// For a Marathi pick, index 1 is the English name and index 2 the Hindi one.
				List<String> Treename =db.linkTreeName2(tname, "Mar");
				String scinm = Treename.get(0).toString();
				String cengnm = Treename.get(1).toString();
				String chinnm = Treename.get(2).toString();
				String tfaml = Treename.get(3).toString();
				String tclas = Treename.get(4).toString();
				int posscin = ScidataAdapter.getPosition(scinm);
				if (scinm.equals("")) {
					spScient.setText("NA");

				} else {
					spScient.setText(scinm);
				}

				int poscmar = ComEngdataAdapter.getPosition(cengnm);
				if (cengnm.equals("")) {
					spCommEng.setText("NA");

				} else {
					spCommEng.setText(cengnm);
				}

				int poschin = ComHindataAdapter.getPosition(chinnm);
				if (chinnm.equals("")) {
					spCommHin.setText("NA");

				} else {
					spCommHin.setText(chinnm);
				}

				int posfl = FamilydataAdapter.getPosition(tfaml);
				if (tfaml.equals("")) {
					spTreefamily.setText("NA");

				} else {
					spTreefamily.setText(tfaml);
					treefamily=spTreefamily.getText().toString();
				}

				int poscls = ClassdataAdapter.getPosition(tclas);
				if (tclas.equals("")) {
					spTreeclass.setText("NA");

				} else {
					spTreeclass.setText(tclas);
					treeclass=spTreeclass.getText().toString();
				}
			}

		});

		spCommHin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				String tname = parentView.getItemAtPosition(position).toString();
				// For a Hindi pick, index 1 is the English name and index 2 the Marathi one; they
				// are read here out of index order.
				List<String> Treename =db.linkTreeName2(tname, "Hin");
				String scinm = Treename.get(0).toString();
				String cmarnm = Treename.get(2).toString();
				String cengnm = Treename.get(1).toString();
				String tfaml = Treename.get(3).toString();
				String tclas = Treename.get(4).toString();

				int posscin = ScidataAdapter.getPosition(scinm);
				if (scinm.equals("")) {
					spScient.setText("NA");

				} else {
					spScient.setText(scinm);
				}

				int poscmar = ComMardataAdapter.getPosition(cmarnm);
				if (cmarnm.equals("")) {
					spCommMar.setText("NA");

				} else {
					spCommMar.setText(cmarnm);
				}

				int poschin = ComEngdataAdapter.getPosition(cengnm);
				if (cengnm.equals("")) {
					spCommEng.setText("NA");

				} else {
					spCommEng.setText(cengnm);
				}

				int posfl = FamilydataAdapter.getPosition(tfaml);
				if (tfaml.equals("")) {
					spTreefamily.setText("NA");

				} else {
					spTreefamily.setText(tfaml);
					treefamily=spTreefamily.getText().toString();
				}

				int poscls = ClassdataAdapter.getPosition(tclas);
				if (tclas.equals("")) {
					spTreeclass.setText("NA");

				} else {
					spTreeclass.setText(tclas);
					treeclass=spTreeclass.getText().toString();
				}
			}

		});

		spScient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				String tname = parentView.getItemAtPosition(position).toString();
				// For a scientific pick, the list starts with the common names: 0 English, 1
				// Marathi, 2 Hindi.
				List<String> Treename =db.linkTreeName2(tname, "Sci");
				String cengnm = Treename.get(0).toString();
				String cmarnm = Treename.get(1).toString();
				String chinnm = Treename.get(2).toString();
				String tfaml = Treename.get(3).toString();
				String tclas = Treename.get(4).toString();


				int posscin = ComEngdataAdapter.getPosition(cengnm);
				if (cengnm.equals("")) {
					spCommEng.setText("NA");

				} else {
					spCommEng.setText(cengnm);
				}

				int poscmar = ComMardataAdapter.getPosition(cmarnm);
				if (cmarnm.equals("")) {
					spCommMar.setText("NA");

				} else {
					spCommMar.setText(cmarnm);
				}

				int poschin = ComHindataAdapter.getPosition(chinnm);
				if (chinnm.equals("")) {
					spCommHin.setText("NA");

				} else {
					spCommHin.setText(chinnm);
				}

				int posfl = FamilydataAdapter.getPosition(tfaml);
				if (tfaml.equals("")) {
					spTreefamily.setText("NA");

				} else {
					spTreefamily.setText(tfaml);
					treefamily=spTreefamily.getText().toString();
				}

				int poscls = ClassdataAdapter.getPosition(tclas);
				if (tclas.equals("")) {
					spTreeclass.setText("NA");
				} else {
					spTreeclass.setText(tclas);
					treeclass=spTreeclass.getText().toString();
				}
			}

		});
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("pictureImagePath", pictureImagePath);
	}
	@Override
	public void onBackPressed(){
		boolean chkfeature=db.checkFeatureExistP(featureid);
		if(!chkfeature){
			File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/PCMC/ImgPlant/"+utreeid);
			if (dir.isDirectory())
			{
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++)
				{
					new File(dir, children[i]).delete();
				}
			}
		}
		finish();
	}

	/**
	 * Writes the survey date as MM-dd-yyyy, with month and day padded to two digits, using US
	 * locale digits.
	 */
	private void updateLabel() {
		String myFormat = "MM-dd-yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

		etsurveydate.setText(sdf.format(myCalendar.getTime()));
	}

	/**
	 * Returns true only when validation passes and the database write reports success. A false
	 * result or any exception shows the save-failed toast and returns false, which keeps the
	 * screen open.
	 */
	public boolean saveData() {
		boolean outval=false;
		if (validate()) {
			try {
				attrb.setTreeid(utreeid);
				// Zone and ward come from the fields set at load time, not from the disabled text
				// boxes.
				attrb.setZoneno(zone);
				attrb.setWardno(ward);
				attrb.setTreeclass(spTreeclass.getText().toString());
				attrb.setTreefamily(spTreefamily.getText().toString());
				attrb.setScientName(spScient.getText().toString());
				attrb.setCommonEng(spCommEng.getText().toString());
				attrb.setCommonMar(spCommMar.getText().toString());
				attrb.setCommonHin(spCommHin.getText().toString());
				attrb.setComments(etcomments.getText().toString());
				attrb.setLatitude(etlatit.getText().toString());
				attrb.setLongitude(etlongi.getText().toString());
				attrb.setSurveyDate(etsurveydate.getText().toString());
				attrb.setPlotArea(etplotarea.getText().toString());
				attrb.setSurveyNo(etsurveyno.getText().toString());
				attrb.setScopePlant(etscopeplant.getText().toString());
				attrb.setPhotoID(photoid);
				attrb.setLandowner(spLandOwnership.getSelectedItem().toString());
				attrb.setCurrentDate(tdate.toString());

				attribList.add(0, attrb);

				// A separate DBController is used for the write and closed right after it; db
				// stays open for lookups.
				DBController sqllite = new DBController(context);
				// save Plantation
				boolean saveResult = sqllite.savePlantationAttributeData(attribList,featureid);
				sqllite.close();
				if (saveResult) {
					outval = true;
				} else {
					Toast.makeText(context, R.string.unable_to_save_data,
							Toast.LENGTH_SHORT).show();
					outval = false;
				}
			} catch (Exception e) {
				cf.appLog("", e);
				e.printStackTrace();
				Toast.makeText(context, R.string.unable_to_save_data,
						Toast.LENGTH_SHORT).show();
				outval = false;
			}
		}
		return outval;
	}

	/**
	 * Every rule is checked and each failure shows its own toast, so several messages can appear
	 * at once. Within the name rules, an empty class reports only the class; otherwise only the
	 * first missing one of family or scientific name is reported.
	 */
	public boolean validate() {
		boolean isValid = true;

		if (spTreeclass.getText().toString().equals("")) {
			Toast.makeText(context, R.string.valid_tree_class,
					Toast.LENGTH_SHORT).show();
			isValid = false;
		}else {
			if (!spTreeclass.getText().toString().equals("")) {
				if (spTreefamily.getText().toString().equals("")) {
					Toast.makeText(context, R.string.valid_tree_family,
							Toast.LENGTH_SHORT).show();
					isValid = false;
				} else if (spScient.getText().toString().equals("")) {
					Toast.makeText(context, R.string.valid_scient_name,
							Toast.LENGTH_SHORT).show();
					isValid = false;
				}
			}
		}

		// The owner list is expected to contain the exact placeholder text "--Select--"; keeping
		// it selected fails validation.
		if (spLandOwnership.getSelectedItem().toString().equals("--Select--")) {
			Toast.makeText(context, R.string.valid_land_owner,
					Toast.LENGTH_SHORT).show();
			isValid = false;
		}
		// Trimmed, so a value of only spaces counts as empty.
		if (etsurveyno.getText().toString().trim().equals("")) {
			Toast.makeText(context, R.string.valid_survyno,
					Toast.LENGTH_SHORT).show();
			isValid = false;
		}
		if (etplotarea.getText().toString().trim().equals("")) {
			Toast.makeText(context, R.string.valid_plot_area,
					Toast.LENGTH_SHORT).show();
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Threshold 1 makes suggestions appear after the first typed character; every loader below
	 * does the same.
	 */
	public void loadclassify(){
		List<String> treeclass =db.fetchTreeClass();
		ClassdataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, treeclass);
		spTreeclass.setThreshold(1);spTreeclass.setAdapter(ClassdataAdapter);
	}

	/**
	 * Each loader builds a new adapter from a fresh query and replaces the box's list. The family
	 * list depends on the class.
	 */
	public void loadfamily(String treeClass){
		List<String> treefamily =db.fetchTreeFamily(treeClass);
		FamilydataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, treefamily);
		spTreefamily.setThreshold(1);spTreefamily.setAdapter(FamilydataAdapter);
	}

	/**
	 * These variants filter by both family and class, the "1" variants by class only, and
	 * loadcommonnameALL by nothing.
	 */
	public void loadcommonnameEng(String family, String treeClass){
		List<String> treecommonname =db.fetchCommonnameEng(family, treeClass);
		ComEngdataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, treecommonname);
		spCommEng.setThreshold(1);spCommEng.setAdapter(ComEngdataAdapter);
	}

	public void loadcommonnameMar(String family, String treeClass){
		List<String> treecommonname =db.fetchCommonnameMar(family, treeClass);
		ComMardataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, treecommonname);
		spCommMar.setThreshold(1);spCommMar.setAdapter(ComMardataAdapter);
	}

	public void loadcommonnameHin(String family, String treeClass){
		List<String> treecommonname =db.fetchCommonnameHin(family, treeClass);
		ComHindataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, treecommonname);
		spCommHin.setThreshold(1);spCommHin.setAdapter(ComHindataAdapter);
	}

	public void loadscientname(String family, String treeClass){
		List<String> treescientname =db.fetchScientficname(family, treeClass);
		ScidataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, treescientname);
		spScient.setThreshold(1);
		spScient.setAdapter(ScidataAdapter);
	}

	public void loadcommonnameEng1(String treeClass){
		List<String> treecommonname =db.fetchCommonnameEng1(treeClass);
		ComEngdataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, treecommonname);
		spCommEng.setThreshold(1);spCommEng.setAdapter(ComEngdataAdapter);
	}

	public void loadcommonnameMar1(String treeClass){
		List<String> treecommonname =db.fetchCommonnameMar1(treeClass);
		ComMardataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, treecommonname);
		spCommMar.setThreshold(1);spCommMar.setAdapter(ComMardataAdapter);
	}

	public void loadcommonnameHin1(String treeClass){
		List<String> treecommonname =db.fetchCommonnameHin1(treeClass);
		ComHindataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, treecommonname);
		spCommHin.setThreshold(1);spCommHin.setAdapter(ComHindataAdapter);
	}

	public void loadscientname1(String treeClass){
		List<String> treescientname =db.fetchScientficname1(treeClass);
		ScidataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, treescientname);
		spScient.setThreshold(1);spScient.setAdapter(ScidataAdapter);
	}

	/**
	 * The unfiltered lists let a name be picked before any class, so the name-link listeners can
	 * fill in class and family.
	 */
	public void loadcommonnameALL(){
		List<String> treecommonname1 =db.fetchCommonnameEngALL();
		ComEngdataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, treecommonname1);
		spCommEng.setThreshold(1);spCommEng.setAdapter(ComEngdataAdapter);

		List<String> treecommonname2 =db.fetchCommonnameMarALL();
		ComMardataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, treecommonname2);
		spCommMar.setThreshold(1);
		spCommMar.setAdapter(ComMardataAdapter);
		List<String> treecommonname3 =db.fetchCommonnameHinALL();

		ComHindataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, treecommonname3);
		spCommHin.setThreshold(1);
		spCommHin.setAdapter(ComHindataAdapter);
		List<String> treescientname =db.fetchScientficnameALL();

		ScidataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, treescientname);
		spScient.setThreshold(1);
		spScient.setAdapter(ScidataAdapter);
		List<String> treefamily =db.fetchTreeFamilyALL();

		FamilydataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, treefamily);
		spTreefamily.setThreshold(1);spTreefamily.setAdapter(FamilydataAdapter);
	}

	/**
	 * The order of this list gives the index that loadeditdata selects by stored owner text.
	 */
	public void loadlandowner(){
		final List<String> landownername =db.fetchLandowner();
		dataAdapterLand = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, landownername);
		dataAdapterLand.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spLandOwnership.setAdapter(dataAdapterLand);
	}

	/**
	 * fetchUserName is read as index 0 user name and index 1 user id, so it must return at least
	 * two entries. The tree id is built from the zone and ward given by the intent.
	 */
	public void loadZONEWARD(){
		//set zone, ward and uid
		List<String> username =db.fetchUserName();
		usernm=username.get(0).toString();
		userid=username.get(1).toString();
		etzoneno.setText(zone);
		etzoneno.setEnabled(false);
		etwardno.setText(ward);
		etwardno.setEnabled(false);
		utreeid=zone+"_"+ward+"_"+userid+"_"+featureid;
		ettreeid.setText(utreeid);
		ettreeid.setEnabled(false);
	}

	/**
	 * Loads the first stored row and fills the form from it, so at least one row must be returned.
	 * The class text is set first and the class-filtered lists are reloaded. Only then are family
	 * and names set, so the suggestions match the stored class.
	 */
	public void loadeditdata(){
		List<String> username =db.fetchUserName();
		usernm=username.get(0).toString();
		userid=username.get(1).toString();
		attbfetch=db.fetchPlantationAttributeData(utreeid,featureid);
		zone=attbfetch.get(0).getZoneno();
		ward=attbfetch.get(0).getWardno();
		etzoneno.setText(zone);
		etzoneno.setEnabled(false);
		etwardno.setText(ward);
		etwardno.setEnabled(false);
		// Rebuilt from the stored zone and ward, so an edited record keeps the same tree id and
		// photo folder as when it was created.
		utreeid=zone+"_"+ward+"_"+userid+"_"+featureid;
		ettreeid.setText(utreeid);
		ettreeid.setEnabled(false);
		etcomments.setText(attbfetch.get(0).getComments());
		etscopeplant.setText(attbfetch.get(0).getScopePlant());
		etplotarea.setText(attbfetch.get(0).getPlotArea());
		etsurveyno.setText(attbfetch.get(0).getSurveyNo());
		// The stored latitude is parsed and reformatted to six decimals; a stored value that is
		// not a number throws NumberFormatException.
		etlatit.setText(String.format(Locale.ENGLISH, "%.6f", Double.parseDouble(attbfetch.get(0).getLatitude())));
		etlatit.setEnabled(false);
		etlongi.setText(String.format(Locale.ENGLISH, "%.6f", Double.parseDouble(attbfetch.get(0).getLongitude())));
		etlongi.setEnabled(false);
		etsurveydate.setText(attbfetch.get(0).getSurveyDate());
		photoid=attbfetch.get(0).getPhotoID();
		// Keeping the stored creation date means a resave does not replace it.
		tdate=attbfetch.get(0).getCurrentDate();
		spTreefamily.setEnabled(true);
		spScient.setEnabled(true);
		spCommHin.setEnabled(true);
		spCommEng.setEnabled(true);
		spCommMar.setEnabled(true);
		spTreeclass.setText(attbfetch.get(0).getTreeclass());

		if(!spTreeclass.getText().toString().equals("")) {
			loadfamily(spTreeclass.getText().toString());
			loadcommonnameEng1(spTreeclass.getText().toString());
			loadcommonnameMar1(spTreeclass.getText().toString());
			loadcommonnameHin1(spTreeclass.getText().toString());
			loadscientname1(spTreeclass.getText().toString());
		}

		spTreefamily.setText(attbfetch.get(0).getTreefamily());
		spScient.setText(attbfetch.get(0).getScientName());
		spCommHin.setText(attbfetch.get(0).getCommonHin());
		spCommEng.setText(attbfetch.get(0).getCommonEng());
		spCommMar.setText(attbfetch.get(0).getCommonMar());

		// getPosition returns -1 when the stored owner text is not in the loaded list.
		spLandOwnership.setSelection(dataAdapterLand.getPosition(attbfetch.get(0).getLandowner()));
	}

	/**
	 * Request code 4 matches the camera launch in capturephotos. resultCode is not checked:
	 * whether a photo is recorded depends only on the file existing and decoding.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 4) {
			File imgFile = new  File(pictureImagePath);
			if(imgFile.exists()){
				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				if (myBitmap == null) {
					// No picture in the file (e.g. left empty by a cancelled capture): no photo to record
					imgFile.delete();
					return;
				}
				// Rewrites the camera's file as a JPEG at quality 30, so the stored photo is much
				// smaller than the original capture.
				createDirectoryAndSaveFile(myBitmap, imgFile);
				String images_path=pictureImagePath;
				String resultlat=Double.toString(tlat);
				String resultlong=Double.toString(tlong);
				// The Media row stores the coordinates as they appear in the disabled text boxes,
				// plus the photo id, tree id and survey date, so the gallery and later steps can
				// tie the image to this record.
				Media media = new Media();
				media.setMediaPath(images_path);
				media.setFeatureId(featureid);
				media.setMediaType("Image");
				media.setAttribid_1(etlatit.getText().toString());
				media.setAttribid_2(etlongi.getText().toString());
				media.setPhoto_id(photoid);
				media.setTree_id(utreeid);
				media.setUpload_date(etsurveydate.getText().toString());
				new DBController(context).insertMediaP(media);
				Toast.makeText(context,R.string.photosaved,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void createDirectoryAndSaveFile(Bitmap imageToSave, File fileWithDirectory) {
		// When the target file is absent, makes directories at the external storage root joined
		// with the full picture path.
		File direct = new File(pictureImagePath);
		if (!direct.exists()) {
			File wallpaperDirectory = new File(Environment.getExternalStorageDirectory() + pictureImagePath);
			wallpaperDirectory.mkdirs();
		}

		File file = fileWithDirectory;
		// The bitmap is already decoded in memory, so the old file can be deleted before the
		// compressed copy is written. Write errors are only printed, and the caller still records
		// the Media row.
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
	 * Each photo is named from the current time down to the second, so two captures in the same
	 * second would share a name. The limit counts every file already in the tree's folder.
	 */
	public void capturephotos(){
		String imgstamp;
		File storageDir;
		TelephonyManager Tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// No locale is given, so the default locale formats the timestamp digits.
		String timeStamp = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss").format(new Date());
		imgstamp=utreeid;
		String imageFileName = timeStamp + ".jpg";
		storageDir = new File(Environment.getExternalStorageDirectory().getPath() + "/PCMC/ImgPlant/"+utreeid);

		if(!storageDir.exists()){
			storageDir.mkdirs();
		}
		// at most five photos per tree
		if(storageDir.listFiles().length>=5){
			Toast.makeText(context,R.string.max_5_photo,
					Toast.LENGTH_SHORT).show();
		}else{
			// setWritable(true, false) opens the folder to writing by all users, so the separate
			// camera app process can save into it.
			storageDir.setWritable(true, false) ;
			pictureImagePath = storageDir.getAbsolutePath() + "/" + imageFileName;
			File file = new File(pictureImagePath);
			Uri outputFileUri = Uri.fromFile(file);
			Intent cameraIntent1 = new  Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent1.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

			// The camera writes to the path given in EXTRA_OUTPUT; onActivityResult then finds it
			// through pictureImagePath.
			startActivityForResult(cameraIntent1, 4);
		}

	}
}
