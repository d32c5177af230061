/*
 * Screen for looking up a tree species by class, family, scientific name or a common name in
 * English, Marathi or Hindi, where each field is an AutoCompleteTextView whose suggestions come
 * from a DBController query. On start the class list and unfiltered lists for family and every
 * name field are loaded. Picking a class narrows the family and name lists to that class, and
 * picking a family narrows the name lists to that family and the stored class. Picking any name
 * looks up its linked names, family and class, fills the other fields, and stores the family and
 * class in treefamily and treeclass, which later family picks read. The search button needs class,
 * family and scientific name filled, turns the scientific name into an id, and opens
 * TreeLibraryDetailed with it.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

import java.util.List;

public class TreeLibraryMain extends AppCompatActivity {
    Button btnSearch;
    //Fields to be populated
    AutoCompleteTextView spCommEng;
    AutoCompleteTextView spCommMar;
    AutoCompleteTextView spCommHin;
    AutoCompleteTextView spScient;
    AutoCompleteTextView spTreeclass;
    AutoCompleteTextView spTreefamily;

    /**
     * Each adapter is replaced, not updated, whenever its list is reloaded, and the name listeners
     * call getPosition on whichever adapter the field holds at that moment. loadclassify and
     * loadcommonnameALL in onCreate set all six, so none is null by the time a pick can happen.
     */
    ArrayAdapter<String> ClassdataAdapter, ComEngdataAdapter,ComMardataAdapter, ComHindataAdapter,ScidataAdapter,FamilydataAdapter ;
    DBController db;
    /**
     * Class text last chosen in the class field or filled in by a name pick. It is null until
     * then, and the family listener passes it as the class filter.
     */
    String treeclass;
    /**
     * Family text last chosen or filled in by a name pick, compared in the family listener to
     * decide whether to reload the name lists.
     */
    String treefamily;
    CommonFunctions cf = CommonFunctions.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            // Any exception from initialising the shared helper is swallowed, so the screen still
            // opens if that step fails.
            CommonFunctions.getInstance().Initialize(getApplicationContext());
      } catch (Exception ignored) {}

        // Created before the loaders below, which all query it.
        db = new DBController(getApplicationContext());

        //This code is to make the activity to use only in Portrait Mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The layout must be set before the findViewById calls, and the views must be bound before
        // loadclassify and loadcommonnameALL attach adapters to them.
        setContentView(R.layout.activity_tree_library_main);
        getSupportActionBar().setTitle(R.string.digital_library);

        //Button creation and Spinner binding
        btnSearch = findViewById(R.id.search_button);
        spTreeclass = findViewById(R.id.TL_tree_class);
        spScient = findViewById(R.id.TL_scient_name);
        spCommEng = findViewById(R.id.TL_common_name_eng);
        spCommMar = findViewById(R.id.TL_common_name_mar);
        spCommHin = findViewById(R.id.TL_common_name_hin);
        spTreefamily = findViewById(R.id.TL_tree_family);

        // Both loaders run before any listener can fire, so every adapter field exists by then;
        // loadcommonnameALL also loads the family list without any class filter.
        loadclassify();
        loadcommonnameALL();          //Its loads commonnames of all language and scientific name

        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){

                // Checks run class, then family, then scientific name, and only the first empty
                // one is reported by its toast; the English, Marathi and Hindi fields are not
                // checked at all.
                if(!spTreeclass.getText().toString().equals("")) {
                    if (!spTreefamily.getText().toString().equals("")) {

                        String scientname = spScient.getText().toString();
                        if (!spScient.getText().toString().equals("")) {
                           // fetchTreesid maps the typed scientific name to a species id; an empty
                           // result is treated as no match and gets the same toast as an empty
                           // scientific name field.
                           String sid = db.fetchTreesid(scientname);
                           if(sid.equals(""))
                            {
                                Toast.makeText(getApplicationContext(), R.string.treespecies, Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Intent intentlogin = new Intent(getApplicationContext(), TreeLibraryDetailed.class);
                                // TreeLibraryDetailed receives the id under the extra key "sid".
                                intentlogin.putExtra("sid", sid);
                                startActivity(intentlogin);
                           }
                        }
                          else {
                            Toast.makeText(getApplicationContext(), R.string.treespecies, Toast.LENGTH_SHORT).show();
                        }
                      } else {
                        Toast.makeText(getApplicationContext(), R.string.treefamily, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.treeclass, Toast.LENGTH_SHORT).show();
                }
            }
        });

        spTreefamily.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // treefamily holds the last chosen family text, so the four lists are reloaded and
                // the fields cleared only when a different family is picked. Picking the same
                // family again leaves any typed names in place.
                String tempval = parentView.getItemAtPosition(position).toString();
                // treefamily is null until a family or a name is first chosen, so it starts as ""
                // to let equals() run.
                if (treefamily == null) treefamily = "";
                if(!treefamily.equals(tempval)) {
                    treefamily = parentView.getItemAtPosition(position).toString();
                    // The stored family and treeclass both filter these lists; treeclass is still
                    // null here if no class or name has been picked yet, since only those
                    // listeners set it.
                    loadcommonnameEng(treefamily,treeclass);
                    loadcommonnameMar(treefamily,treeclass);
                    loadcommonnameHin(treefamily,treeclass);
                    loadscientname(treefamily,treeclass);
                    // Clearing the four name fields after the reload leaves no text from the
                    // previous family in them.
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
                // treeclass holds the class text chosen here, and loadfamily and the four "1"
                // loaders all filter by it. The family listener later passes it back as the class
                // argument.
                treeclass = parentView.getItemAtPosition(position).toString();
                spTreefamily.setEnabled(true);
                spScient.setEnabled(true);
                spCommHin.setEnabled(true);
                spCommEng.setEnabled(true);
                spCommMar.setEnabled(true);


                // Loading runs before the fields are cleared below, so the cleared fields already
                // hold the class-filtered suggestion lists.
                loadfamily(treeclass);       //Its loads families, common names of all language and Scientific name based on class
                loadcommonnameEng1(treeclass);
                loadcommonnameMar1(treeclass);
                loadcommonnameHin1(treeclass);
                loadscientname1(treeclass);

                //By loading family these field to be empty
                spCommEng.setText("");
                spCommHin.setText("");
                spCommMar.setText("");
                spScient.setText("");
                // The family text is cleared, but treefamily keeps its old value, so the family
                // listener still compares a new pick against the previous family.
                spTreefamily.setText("");
            }

        });

        spCommEng.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The picked English name is looked up with the "Eng" tag and the returned list is
                // read by position: 0 fills the scientific field, 1 Marathi, 2 Hindi, 3 family and
                // 4 class, so the list must hold at least five entries.
                String tname = parentView.getItemAtPosition(position).toString();
                List<String> Treename = db.linkTreeName2(tname, "Eng");
                String scinm = Treename.get(0).toString();
                String cmarnm = Treename.get(1).toString();
                String chinnm = Treename.get(2).toString();
                String tfaml = Treename.get(3).toString();
                String tclas = Treename.get(4).toString();

                int pscid = ScidataAdapter.getPosition(scinm);
                // Each linked value that comes back empty is shown as "NA" rather than leaving the
                // field blank.
                if(scinm.equals(""))
                {
                    spScient.setText("NA");
                }
                else {
                    spScient.setText(scinm);
                }
                int mcid = ComMardataAdapter.getPosition(cmarnm);
                if(cmarnm.equals(""))
                {
                    spCommMar.setText("NA");
                }
                else {
                    spCommMar.setText(cmarnm);
                }
                int hcid = ComHindataAdapter.getPosition(chinnm);
                if(chinnm.equals(""))
                {
                    spCommHin.setText("NA");
                }
                else {
                    spCommHin.setText(chinnm);
                }
                int pid = FamilydataAdapter.getPosition(tfaml);
                if(tfaml.equals(""))
                {
                    // When the family comes back empty, "NA" is shown but treefamily keeps its
                    // previous value, because only the else branch stores it.
                    spTreefamily.setText("NA");
                }
                else {
                    spTreefamily.setText(tfaml);
                    // The family shown here is copied into treefamily. A later family pick of the
                    // same value then does not reload or clear the fields.
                    treefamily = spTreefamily.getText().toString();
                }
                int idx = ClassdataAdapter.getPosition(tclas);
                if(tclas.equals(""))
                {
                    // Likewise, an empty class shows "NA" and leaves treeclass unchanged.
                    spTreeclass.setText("NA");
                }
                else {
                    spTreeclass.setText(tclas);
                    // The class shown here is copied into treeclass, so a later family pick
                    // filters by this class.
                    treeclass = spTreeclass.getText().toString();

                }
            }

        });

        spCommMar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // With the "Mar" tag, position 1 fills the English field and 2 the Hindi field; 0,
                // 3 and 4 fill scientific, family and class as in the English listener.
                String tname = parentView.getItemAtPosition(position).toString();
                List<String> Treename = db.linkTreeName2(tname, "Mar");
                String scinm = Treename.get(0).toString();
                String cengnm = Treename.get(1).toString();
                String chinnm = Treename.get(2).toString();
                String tfaml = Treename.get(3).toString();
                String tclas = Treename.get(4).toString();

                int pscid = ScidataAdapter.getPosition(scinm);
                if(scinm.equals(""))
                {
                    spScient.setText("NA");
                }
                else {
                    spScient.setText(scinm);
                }
                int mcid = ComEngdataAdapter.getPosition(cengnm);
                if(cengnm.equals(""))
                {
                    spCommEng.setText("NA");
                }
                else {
                    spCommEng.setText(cengnm);
                }
                int hcid = ComHindataAdapter.getPosition(chinnm);
                if(chinnm.equals(""))
                {
                    spCommHin.setText("NA");
                }
                else {
                    spCommHin.setText(chinnm);
                }
                int pid = FamilydataAdapter.getPosition(tfaml);
                if(tfaml.equals(""))
                {
                    spTreefamily.setText("NA");
                }
                else {
                    spTreefamily.setText(tfaml);
                    // Stored so a later family pick of the same value does not reload or clear the
                    // fields.
                    treefamily = spTreefamily.getText().toString();
                }
                int idx = ClassdataAdapter.getPosition(tclas);
                if(tclas.equals(""))
                {
                    spTreeclass.setText("NA");
                }
                else {
                    spTreeclass.setText(tclas);
                    // Stored so a later family pick filters by this class.
                    treeclass = spTreeclass.getText().toString();

                }

            }

        });

        spCommHin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String tname = parentView.getItemAtPosition(position).toString();
                // With the "Hin" tag, position 1 fills the English field and 2 the Marathi field;
                // 0, 3 and 4 fill scientific, family and class as in the other name listeners.
                List<String> Treename = db.linkTreeName2(tname, "Hin");
                String scinm = Treename.get(0).toString();
                String cmarnm = Treename.get(2).toString();
                String cengnm = Treename.get(1).toString();
                String tfaml = Treename.get(3).toString();
                String tclas = Treename.get(4).toString();

                int pscid = ScidataAdapter.getPosition(scinm);
                if(scinm.equals(""))
                {
                    spScient.setText("NA");
                }
                else {
                    spScient.setText(scinm);
                }
                int mcid = ComMardataAdapter.getPosition(cmarnm);
                if(cmarnm.equals(""))
                {
                    spCommMar.setText("NA");
                }
                else {
                    spCommMar.setText(cmarnm);
                }
                int hcid = ComEngdataAdapter.getPosition(cengnm);
                if(cengnm.equals(""))
                {
                    spCommEng.setText("NA");
                }
                else {
                    spCommEng.setText(cengnm);
                }
                int pid = FamilydataAdapter.getPosition(tfaml);
                if(tfaml.equals(""))
                {
                    spTreefamily.setText("NA");
                }
                else {
                    spTreefamily.setText(tfaml);
                    treefamily = spTreefamily.getText().toString();
                }
                int idx = ClassdataAdapter.getPosition(tclas);
                if(tclas.equals(""))
                {
                    spTreeclass.setText("NA");
                }
                else {
                    spTreeclass.setText(tclas);
                    treeclass = spTreeclass.getText().toString();

                }

            }

        });

        spScient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String tname = parentView.getItemAtPosition(position).toString();
                // With the "Sci" tag, position 0 fills the English field rather than the
                // scientific one, then 1 Marathi and 2 Hindi, with family and class at 3 and 4.
                List<String> Treename = db.linkTreeName2(tname, "Sci");
                String cengnm = Treename.get(0).toString();
                String cmarnm = Treename.get(1).toString();
                String chinnm = Treename.get(2).toString();
                String tfaml = Treename.get(3).toString();
                String tclas = Treename.get(4).toString();

                int hcp = ComEngdataAdapter.getPosition(cengnm);
                if(cengnm.equals(""))
                {
                    spCommEng.setText("NA");
                }
                else {
                    spCommEng.setText(cengnm);
                }
                int mcid = ComMardataAdapter.getPosition(cmarnm);
                if(cmarnm.equals(""))
                {
                    spCommMar.setText("NA");
                }
                else {
                    spCommMar.setText(cmarnm);
                }
                int hcid = ComHindataAdapter.getPosition(chinnm);
                if(chinnm.equals(""))
                {
                    spCommHin.setText("NA");
                }
                else {
                    spCommHin.setText(chinnm);
                }
                int pid = FamilydataAdapter.getPosition(tfaml);
                if(tfaml.equals(""))
                {
                    spTreefamily.setText("NA");
                }
                else {
                    spTreefamily.setText(tfaml);
                    treefamily = spTreefamily.getText().toString();
                }
                int idx = ClassdataAdapter.getPosition(tclas);
                if(tclas.equals(""))
                {
                    spTreeclass.setText("NA");
                }
                else {
                    spTreeclass.setText(tclas);
                    treeclass = spTreeclass.getText().toString();

                }

            }
        });

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Android calls this before onCreate, so the context the whole activity uses is the one
        // LocaleHelper.onAttach returns for "en".
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }

    /**
     * Sets the class list once; no other method assigns ClassdataAdapter, so class suggestions
     * always stay unfiltered.
     */
    public void loadclassify(){
        List<String> treeclass = db.fetchTreeClass();
        ClassdataAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,treeclass);
        spTreeclass.setThreshold(1);//will start working from first character
        spTreeclass.setAdapter(ClassdataAdapter);
    }

    /**
     * Replaces the family list with the families fetchTreeFamily returns for the given class; it
     * is called only from the class listener.
     */
    public void loadfamily(String treeClass){
        List<String> treefamily = db.fetchTreeFamily(treeClass);
        FamilydataAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,treefamily);
        spTreefamily.setThreshold(1);//will start working from first character
        spTreefamily.setAdapter(FamilydataAdapter);
    }

    /**
     * The two-argument loaders share one pattern: query by family and class, wrap the result in a
     * new adapter, and swap it onto the field, dropping the previous suggestion list. They are
     * called only from the family listener.
     */
    public void loadcommonnameEng(String family, String treeClass){
        List<String> treecommonname = db.fetchCommonnameEng(family, treeClass);
        ComEngdataAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,treecommonname);
        spCommEng.setThreshold(1);//will start working from first character
        spCommEng.setAdapter(ComEngdataAdapter);
    }

    public void loadcommonnameMar(String family, String treeClass){
        List<String> treecommonname = db.fetchCommonnameMar(family, treeClass);
        ComMardataAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,treecommonname);
        spCommMar.setThreshold(1);//will start working from first character
        spCommMar.setAdapter(ComMardataAdapter);
    }

    public void loadcommonnameHin(String family, String treeClass){
        List<String> treecommonname = db.fetchCommonnameHin(family, treeClass);
        ComHindataAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,treecommonname);
        spCommHin.setThreshold(1);//will start working from first character
        spCommHin.setAdapter(ComHindataAdapter);
    }

    /**
     * Keeps ScidataAdapter in step with the scientific field's list, since the name listeners call
     * getPosition on this adapter.
     */
    public void loadscientname(String family, String treeClass){
        List<String> treescientname = db.fetchScientficname(family, treeClass);
        ScidataAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,treescientname);
        spScient.setThreshold(1);//will start working from first character
        spScient.setAdapter(ScidataAdapter);
    }

    /**
     * The "1" loaders filter by class alone and are called only from the class listener, so after
     * a class pick the name suggestions span every family of that class until a family is picked.
     */
    public void loadcommonnameEng1(String treeClass){
        List<String> treecommonname = db.fetchCommonnameEng1(treeClass);
        ComEngdataAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,treecommonname);
        spCommEng.setThreshold(1);//will start working from first character
        spCommEng.setAdapter(ComEngdataAdapter);
    }

    public void loadcommonnameMar1(String treeClass){
        List<String> treecommonname = db.fetchCommonnameMar1(treeClass);
        ComMardataAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,treecommonname);
        spCommMar.setThreshold(1);//will start working from first character
        spCommMar.setAdapter(ComMardataAdapter);
    }

    public void loadcommonnameHin1(String treeClass){
        List<String> treecommonname = db.fetchCommonnameHin1(treeClass);
        ComHindataAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,treecommonname);
        spCommHin.setThreshold(1);//will start working from first character
        spCommHin.setAdapter(ComHindataAdapter);
    }

    public void loadscientname1(String treeClass){
        List<String> treescientname = db.fetchScientficname1(treeClass);
        ScidataAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,treescientname);
        spScient.setThreshold(1);//will start working from first character
        spScient.setAdapter(ScidataAdapter);
    }

    /**
     * Loads every list except class with no filter. It is called once from onCreate; later class
     * and family picks replace these adapters, and nothing reloads the full lists afterwards.
     */
    public void loadcommonnameALL(){
        List<String> treecommonname1 = db.fetchCommonnameEngALL();
        ComEngdataAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,treecommonname1);
        spCommEng.setThreshold(1);//will start working from first character
        spCommEng.setAdapter(ComEngdataAdapter);

        List<String> treecommonname2 = db.fetchCommonnameMarALL();
        ComMardataAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,treecommonname2);
        spCommMar.setThreshold(1);//will start working from first character
        spCommMar.setAdapter(ComMardataAdapter);

        List<String> treecommonname3 = db.fetchCommonnameHinALL();
        ComHindataAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,treecommonname3);
        spCommHin.setThreshold(1);//will start working from first character
        spCommHin.setAdapter(ComHindataAdapter);

        List<String> treescientname = db.fetchScientficnameALL();
        ScidataAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,treescientname);
        spScient.setThreshold(1);//will start working from first character
        spScient.setAdapter(ScidataAdapter);

        // The unfiltered family list lets a family be picked before any class, in which case
        // treeclass is still null when the family listener reloads the name lists.
        List<String> treefamily = db.fetchTreeFamilyALL();
        FamilydataAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,treefamily);
        spTreefamily.setThreshold(1);//will start working from first character
        spTreefamily.setAdapter(FamilydataAdapter);

    }


}
