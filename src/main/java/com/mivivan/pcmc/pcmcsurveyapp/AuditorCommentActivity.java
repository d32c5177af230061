/*
 * Shows and edits three comment texts (auditor, survey and general) for one feature, picked by the
 * featureid extra. onCreate sets up the shared helper, the database controller and the three
 * fields, then loaddata fills the fields from fetchAuditdata and locks some of them by the logged
 * user's role flags. The save button runs saveData, which first calls validate to require a
 * non-blank auditor comment. It then writes all three texts through updateFeature_audit and closes
 * the screen only when that returns true. Pressing back calls checkFeatureExist and finishes
 * without saving.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Attribute;
import com.mivivan.pcmc.pcmcsurveyapp.domain.User;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

public class AuditorCommentActivity extends AppCompatActivity{

    DBController db;

    /**
     * This stays null when the launching intent has no extras; if extras exist but lack the key,
     * getLong yields 0.
     */
    Long featureid;
    User user;
    EditText etaudcomm,etsurcomm,etcomm;

    final Context context = this;
    Button btnSave;

    CommonFunctions cf = CommonFunctions.getInstance();

    List<Attribute> attribList=new ArrayList<>();
    Attribute attrb=new Attribute();

    List<String> auddatalist;
    String audcmt,surcmt,gencmt,auddata,tftype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any initialization exception is swallowed, so onCreate carries on either way.
        try{
            CommonFunctions.getInstance().Initialize(getApplicationContext());
        }catch(Exception e){}
        db = new DBController(getApplicationContext());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_auditor_comment);
        getSupportActionBar().setTitle(R.string.app_name);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            featureid = extras.getLong("featureid");

        }

        btnSave=(Button) findViewById(R.id.btn_save);
        etaudcomm=(EditText)findViewById(R.id.etauditcomm);
        etsurcomm=(EditText)findViewById(R.id.etsurveycomm);
        etcomm=(EditText)findViewById(R.id.etgencomment);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (saveData()){
                    finish();
                }
            }
        });

        // This is called only after the EditText fields are bound, because loaddata writes into
        // them.
        loaddata();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the "en" locale before the activity loads any resources.
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));

    }

    @Override
    public void onBackPressed() {

        db.checkFeatureExist(featureid);
        finish();
    }


    public void loaddata(){

        // The list is read by position as auditor, survey and general, so it needs at least three
        // entries; a shorter list throws IndexOutOfBoundsException below.
        auddatalist = db.fetchAuditdata(featureid);

        // A null entry becomes an empty string, so setText below clears that field instead of
        // skipping it.
        if(auddatalist.get(0)==null){
            audcmt="";
        }else{
            audcmt=auddatalist.get(0).toString();
        }

        if(auddatalist.get(1)==null){
            surcmt="";
        }else{
            surcmt=auddatalist.get(1).toString();
        }

        if(auddatalist.get(2)==null){
            gencmt="";
        }else{
            gencmt=auddatalist.get(2).toString();
        }
        // A comment stored as the bare text "null" is treated as no comment, field by field.
        if(!audcmt.equals("null")){
            etaudcomm.setText(audcmt.toString());
        }
        if(!surcmt.equals("null")){
            etsurcomm.setText(surcmt.toString());
        }
        if(!gencmt.equals("null")){
            etcomm.setText(gencmt.toString());
        }

        // If getRole24 contains "1", only the survey comment is locked, even when role 25 also
        // holds; otherwise role 25 locks the auditor and general comments; a user with neither
        // role keeps all three editable.
        user=db.getLoggedUser();
        if(user.getRole24().contains("1")){
            etsurcomm.setEnabled(false);
        } else if(user.getRole25().contains("1")){
            etaudcomm.setEnabled(false);
            etcomm.setEnabled(false);
        }
    }

    public boolean saveData() {
        boolean outval=false;
        // When validation fails, nothing is written and false is returned; validate shows its own
        // toast.
        if (validate()) {
            try {
                 audcmt = etaudcomm.getText().toString();
                 surcmt = etsurcomm.getText().toString();
                 gencmt = etcomm.getText().toString();

                // A separate controller on the activity context is opened here and closed once
                // updateFeature_audit returns, leaving the db field open.
                DBController sqllite = new DBController(context);
                boolean saveResult = sqllite.updateFeature_audit(featureid,audcmt,surcmt,gencmt);

                sqllite.close();
                // A true result lets the click handler finish the activity; false keeps the screen
                // open so the user can try again.
                if (saveResult) {

                    Toast.makeText(context, R.string.data_sent_success, Toast.LENGTH_SHORT).show();
                    outval = true;

                } else {

                    Toast.makeText(context,  R.string.unable_to_save_data, Toast.LENGTH_SHORT).show();
                    outval = false;

                }

            } catch (Exception e) {
                cf.appLog("", e);
                e.printStackTrace();
                Toast.makeText(context, R.string.unable_to_save_data, Toast.LENGTH_SHORT).show();
                outval = false;
            }
        }

        return outval;
    }



    public boolean validate(){
        boolean isValid=true;

        // Only the auditor comment is required; for example "   " trims to "" and fails, while the
        // survey and general comments may be blank.
        if (etaudcomm.getText().toString().trim().equals("")) {
            Toast.makeText(context, R.string.valid_comments, Toast.LENGTH_SHORT).show();
            isValid=false;
        }
        return isValid;

    }

}
