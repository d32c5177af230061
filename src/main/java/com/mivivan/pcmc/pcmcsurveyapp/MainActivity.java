/*
 * Runs the login screen of the survey app. It requests runtime permissions, then either restores a
 * user saved in the local database or checks typed credentials against the server, and then opens
 * the dashboard. For a server login it stores the user's profile, per-function flags, land-owner
 * names and tree library rows in SQLite first. Control flows from attemptLogin to
 * validateUserOnline to the validateUser task, whose onPostExecute either finishes at once or
 * starts a chain of validateUserBatch tasks that each launch the next one. The tasks share
 * activity fields: userName and password feed the first request, GlobalUserId and GlobalSessionId
 * taken from its reply feed later requests, and values and valueList serve as reusable row
 * buffers. Both server success paths fire a ResponseValidUser request and then call loginAction.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.User;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    Context context=this;
    /**
     * Non-null means a login is under way or a user was restored from the database. attemptLogin
     * then skips the server and goes straight to the dashboard. Every failure path sets it back to
     * null, so the next tap reads the text fields again.
     */
    User user=null;
    /**
     * Scratch row shared by both task classes. The code fills it, adds it to valueList, hands the
     * list to DBController and clears the list, so each insert call gets exactly one row.
     */
    ContentValues values=new ContentValues();
    List<ContentValues> valueList = new ArrayList<ContentValues>();
    Button signInButton;
    ProgressDialog ringProgressDialog;
    private EditText mUsernameView, mPasswordView;
    String error_msg,userName,password;
    CommonFunctions cf = CommonFunctions.getInstance();
    /**
     * role is sent to the dashboard as the "role" extra and stored as ROLE_ID. role1 to role25 are
     * set to 1 or 0 from the server's functionality string and stored as ROLE1 to ROLE25.
     */
    int role=0,role1=0,role2=0,role3=0,role4=0,role5=0,role6=0,role7=0,role8=0,role9=0,role10=0,role11=0,role12=0,role13=0,role14=0,role15=0,role16=0,role17=0,role18=0,role19=0,role20=0,role21=0,role22=0,role23=0,role24=0,role25=0;
    String Uname;
    String Uaddress;
    /**
     * Scratch holder for the JSON object being read at the moment. validateUser reuses it first
     * for the user-id entry and then for each tree library entry.
     */
    JSONObject spatialdata;
    String Umob;
    /**
     * Both stay empty until a validateUser reply that contains user_id fills them.
     * validateUserBatch and ResponseValidUser read them afterwards.
     */
    String GlobalSessionId = "";String GlobalUserId = "";
    private String SERVER_IP = CommonFunctions.SERVER_IP;
    /**
     * Mode and status read from the latest server reply. They decide whether login finishes or
     * another batch request is started.
     */
    String datamode;String datastatus;
    private TextView register,forgotpass;
    RadioGroup languagechange;
    RadioButton languageeng, languagemar;
    String curr_lang;
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult acts only on results
     * that carry this code.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hands the application context to the CommonFunctions singleton before this activity
        // makes its other cf calls.
        CommonFunctions.getInstance().Initialize(getApplicationContext());
        cf.deleteFolderWardFile(context);
        cf.createLogfolder();

        // Android requires requestWindowFeature to run before setContentView; if the order is
        // swapped, the window feature call fails.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        mUsernameView = (EditText) findViewById(R.id.username);
        mPasswordView = (EditText) findViewById(R.id.password);

        register = (TextView) findViewById(R.id.register);
        forgotpass = (TextView) findViewById(R.id.forgotpass);
        languagechange=(RadioGroup)findViewById(R.id.langchange);
        languageeng=(RadioButton)findViewById(R.id.lan_eng);
        languagemar=(RadioButton)findViewById(R.id.lan_mar);


        // Reads the saved language so that the radio group matches the locale the screen was built
        // with.
        curr_lang = LocaleHelper.getLanguage(context);

        // The radio button is checked before the listener is attached further down. This initial
        // check therefore does not trigger updateViews and recreate, which would otherwise restart
        // the activity in a loop.
        if (curr_lang.equals("en")) {
            languageeng.setChecked(true);
        } else {
            languagemar.setChecked(true);
        }

        // The stored user is loaded only when every permission is already granted. Otherwise a
        // permission dialog appears, and its result handler recreates the activity, which runs
        // this check again.
        if (checkPermissions()) {
            getLoggedUserFromDB();
        }
        languagechange.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Each branch saves the chosen locale and recreates the activity so the layout is
                // inflated again with that language's strings. Any unexpected id falls back to
                // English.
                switch (checkedId)
                {
                    case R.id.lan_eng:
                        updateViews("en");
                        recreate();
                        break;
                    case R.id.lan_mar:
                        updateViews("mr");
                        recreate();
                        break;
                    default:
                        updateViews("en");
                        recreate();
                }
            }
        });


        signInButton = (Button) findViewById(R.id.sign_in_button);
        // Every tap goes through attemptLogin, which decides between restoring a stored user and
        // validating against the server.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Opens the Register activity on top of this one; the login screen stays in the back
        // stack.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentn = new Intent(getApplicationContext(),Register.class);
                startActivity(intentn);
            }
        });
        // Opens ForgotPass the same way, leaving the login screen underneath.
        forgotpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentn = new Intent(getApplicationContext(),ForgotPass.class);
                startActivity(intentn);
            }
        });
    }
    /**
     * The context given to super comes from LocaleHelper.onAttach, with "en" as its second
     * argument. As a result, resource lookups in this activity go through the locale that helper
     * applies, including after recreate.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }

    /**
     * The full set checked by checkPermissions. The result handler counts entries in the granted
     * array, not which permissions they belong to.
     */
    String[] permissions= new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Returns true only when all entries of permissions are already granted. Otherwise it requests
     * just the missing ones and returns false, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    private  boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            // Only missing permissions are requested, so grantResults later has between one and
            // five entries, one per requested permission.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Stores the new language through LocaleHelper. The caller recreates the activity so the
     * change reaches the views.
     */
    private void updateViews(String languageCode)
    {
        Context context = LocaleHelper.setLocale(this, languageCode);
        context.getResources();

    }
    /**
     * Handles the answer to the request made in checkPermissions. If all requested permissions are
     * granted, it recreates the activity so onCreate runs again with checkPermissions returning
     * true. If any is denied, the sign-in button is greyed out and disabled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS: {

                if (grantResults.length > 0) {
                    int permissionCount = grantResults.length;
                    // The branch is picked by how many permissions were requested. For example, if
                    // only camera and location were missing, grantResults has two entries and the
                    // permissionCount == 2 branch checks both.
                    if (permissionCount == 5) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[3] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[4] == PackageManager.PERMISSION_GRANTED) {
                            // After recreate, onCreate runs again, finds everything granted and
                            // loads the stored user.
                            recreate();

                        } else {
                            // Disabling the button blocks login until the activity is started
                            // again and permissions are asked for a second time.
                            signInButton.setEnabled(false);
                            signInButton.setBackgroundColor(getResources().getColor(R.color.light_gray));
                            Toast.makeText(context, R.string.permissiondenied, Toast.LENGTH_SHORT).show();
                        }
                    } else if (permissionCount == 4) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[3] == PackageManager.PERMISSION_GRANTED
                                ) {
                            recreate();

                        } else {
                            signInButton.setEnabled(false);
                            signInButton.setBackgroundColor(getResources().getColor(R.color.light_gray));
                            Toast.makeText(context, R.string.permissiondenied, Toast.LENGTH_SHORT).show();
                        }
                    } else if (permissionCount == 3) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                            recreate();

                        } else {
                            signInButton.setEnabled(false);
                            signInButton.setBackgroundColor(getResources().getColor(R.color.light_gray));
                            Toast.makeText(context, R.string.permissiondenied, Toast.LENGTH_SHORT).show();
                        }
                    } else if (permissionCount == 2) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            recreate();

                        } else {
                            signInButton.setEnabled(false);
                            signInButton.setBackgroundColor(getResources().getColor(R.color.light_gray));
                            Toast.makeText(context, R.string.permissiondenied, Toast.LENGTH_SHORT).show();
                        }
                    } else if (permissionCount == 1) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            recreate();

                        } else {
                            signInButton.setEnabled(false);
                            signInButton.setBackgroundColor(getResources().getColor(R.color.light_gray));
                            Toast.makeText(context, R.string.permissiondenied, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // An empty result array, which Android returns when the request is
                    // interrupted, is handled the same way as a denial.
                    String permissis = "";
                    for (String per : permissions) {
                        permissis += "\n" + per;
                    }
                    signInButton.setEnabled(false);
                    signInButton.setBackgroundColor(getResources().getColor(R.color.light_gray));
                    Toast.makeText(context, R.string.permissiondenied, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * With no user yet, it reads the fields and starts server validation. With a user already set,
     * for example one restored by getLoggedUserFromDB, it opens the dashboard at once using the
     * role loaded from the database.
     */
    private void attemptLogin() {
        if (user == null) {
            userName = mUsernameView.getText().toString();
            password = mPasswordView.getText().toString();

            // An empty user name or password stops the attempt with a warning, before any User is
            // created or network call made.
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                cf.showMessage(context,getResources().getString(R.string.warning),getResources().getString(R.string.enteruserandpass));
            } else {
                // user is set before the request runs. A second tap during validation therefore
                // takes the else branch and does not send the credentials again.
                user = new User();
                user.setUserName(userName);
                user.setPassword(password);
                validateUserOnline(user);
            }
        } else {
            loginAction(true, "");
        }
    }

    private void runapp()
    {
        // Starts a fresh MainActivity as the root of a new task; the clear-task flag removes this
        // instance and the rest of its task.
        Intent in = new Intent(context, MainActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);
    }

    /**
     * Fills the fields from the user the database reports as logged in and copies that user's role
     * id into role. When there is no stored user, it clears both fields.
     */
    private void getLoggedUserFromDB(){
        Toast.makeText(context, "", Toast.LENGTH_SHORT);
        DBController sqllite=new DBController(context);
        user = sqllite.getLoggedUser();
        if(user != null){
            mUsernameView.setText(user.getUserName());
            mPasswordView.setText(user.getPassword());
            // Integer.parseInt throws NumberFormatException if the stored role id is not a decimal
            // number.
            role=Integer.parseInt(user.getRoleId());
            // Locking both fields makes the restored account the one used on the next tap.
            mUsernameView.setEnabled(false);
            mPasswordView.setEnabled(false);

       }else{
        mUsernameView.setText("");
        mPasswordView.setText("");
      }
       // Closes the controller after the single read; the User object stays in the field.
       sqllite.close();
    }

    /**
     * With a connection, it shows a progress dialog the user cannot dismiss and runs validateUser.
     * Without one, it shows the internet settings alert and clears user so the next tap starts
     * over.
     */
    private void validateUserOnline(User newUser) {
        if (cf.getConnectivityStatus()) {
            // The ContextThemeWrapper gives the dialog the Holo theme regardless of the activity's
            // own theme.
            ringProgressDialog = ProgressDialog.show(new ContextThemeWrapper(context, android.R.style.Theme_Holo), null, getResources().getString(R.string.server_logging_msg), true);
            ringProgressDialog.setCancelable(false);
            ringProgressDialog.setCanceledOnTouchOutside(false);
            new validateUser().execute(newUser);
        } else {
            cf.showIntenetSettingsAlert(context);
            user=null;
        }
    }

    /**
     * Sends a "loginSuccessfully" notice with the user name, user id and session id. It runs after
     * a successful server login, at the same moment the dashboard is started.
     */
    private class ResponseValidUser extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            String json_string = null;
            InputStream inputStream = null;
            try {
                String requestUrl = "http://"+SERVER_IP+"/Handlers/AndroidLoginServiceHandler.ashx";
                URL url = new URL(requestUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");

                conn.setDoOutput(true);
                conn.setDoInput(true);

                // The inner object is converted to a string before it is placed under "data". The
                // server therefore receives a JSON string field, not a nested object.
                JSONObject jsonParamlog=new JSONObject();
                jsonParamlog.put("user_name",userName);
                jsonParamlog.put("user_id",GlobalUserId);
                jsonParamlog.put("session_id",GlobalSessionId);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("query", "loginSuccessfully");
                jsonParam.put("data",jsonParamlog.toString());

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                int response = conn.getResponseCode();

                // Every HTTP status code is greater than 1, so the body is read whenever the
                // server answers. For 4xx and 5xx replies, getInputStream throws an IOException,
                // which the general catch handles, leaving json_string null. A timeout also leaves
                // it null.
                if(response > 1){
                    inputStream = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(inputStream);
                }
            }catch(SocketTimeoutException e){

            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // The stream is closed in finally so it is released even when reading fails part
                // way; errors during close are ignored.
                if(inputStream != null){
                    try {
                        inputStream.close();
                    }catch (Exception e){}
                }
            }
            return json_string;
        }

        /**
         * Nothing is done with the reply, so the dashboard opens without waiting for this request.
         */
        @Override
        protected void onPostExecute(String response) {

        }
    }

    /**
     * Fetches one batch of tree library rows for the user and session obtained in validateUser.
     * While the server reports "inprogress", it stores the rows and starts another task of its own
     * type. On "completed", it sends the login notice and opens the dashboard.
     */
    private class validateUserBatch extends AsyncTask<User, Integer, String> {

        @Override
        protected String doInBackground(User... user) {

            String json_string = null;
            InputStream inputStream = null;
            try {
                // This request carries the device and user ids in the query string, unlike the
                // other two requests, which send all their data in the JSON body.
                String requestUrl = "http://"+SERVER_IP+"/Handlers/AndroidLoginServiceHandler.ashx?query=batch&device_id="+GlobalSessionId+"&user_id="+GlobalUserId;
                URL url = new URL(requestUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");

                conn.setDoOutput(true);
                conn.setDoInput(true);

                JSONObject jsonParam = new JSONObject();
                // The body holds the four-letter text "null" as the value of "data", not a JSON
                // null.
                jsonParam.put("data", "null");

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                int response = conn.getResponseCode();

                if(response > 1){
                    inputStream = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(inputStream);
                }
            }catch(SocketTimeoutException e){

            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // The progress dialog is closed as soon as the request ends, whatever its outcome,
                // before the reply is parsed.
                ringProgressDialog.dismiss();
                if(inputStream != null){
                    try {
                        inputStream.close();
                    }catch (Exception e){}
                }

            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String response) {
           // The shared buffers are reset because the previous task may have left a row in them.
           values=new ContentValues();
            valueList.clear();
            try {
                if (!TextUtils.isEmpty(response)) {
                    // Any reply that lacks "mode" or "status" makes getString throw JSONException,
                    // which sends control to the error branch at the end.
                    datamode=new JSONObject(response).getString("mode");
                    datastatus=new JSONObject(response).getString("status");
                    if(datamode.equals("batch")){
                        if(datastatus.equals("inprogress")){
                            // Each element of "data" is one tree library entry; a missing array
                            // throws JSONException.
                            JSONArray dataObj = new JSONObject(response).getJSONArray("data");
                            if (dataObj.equals(null)) {
                            }
                            else
                            {

                                values=new ContentValues();
                                valueList.clear();
                                // Each entry is written by its own InsertValues call. For example,
                                // a batch of three entries produces three calls, each with a
                                // one-row list.
                                for(int i=0; i<dataObj.length(); i++){

                                    // Every getString call needs its key to be present; a single
                                    // missing attribute aborts the rest of the batch through
                                    // JSONException.
                                    spatialdata = new JSONObject(dataObj.get(i).toString());

                                    values.put("sid", spatialdata.getInt("sid"));

                                    values.put("scientific_name", spatialdata.getString("scientific_name"));
                                    values.put("author_name", spatialdata.getString("author_name"));
                                    values.put("common_english_name", spatialdata.getString("common_english_name"));
                                    values.put("common_marathi_name", spatialdata.getString("common_marathi_name"));
                                    values.put("common_hindi_name", spatialdata.getString("common_hindi_name"));
                                    values.put("family", spatialdata.getString("family"));
                                    values.put("tree_class", spatialdata.getString("tree_class"));
                                    values.put("habit", spatialdata.getString("habit"));
                                    values.put("origin", spatialdata.getString("origin"));
                                    values.put("iucn_status", spatialdata.getString("iucn_status"));
                                    values.put("crown_cover", spatialdata.getString("crown_cover"));
                                    values.put("pollution_tolerance", spatialdata.getString("pollution_tolerance"));
                                    values.put("wood_density", spatialdata.getString("wood_density"));
                                    values.put("growth_rate", spatialdata.getString("growth_rate"));
                                    values.put("flowering_season", spatialdata.getString("flowering_season"));
                                    values.put("flower_color", spatialdata.getString("flower_color"));
                                    values.put("tree_type", spatialdata.getString("tree_type"));
                                    values.put("use_of_wood", spatialdata.getString("use_of_wood"));
                                    values.put("commercial_use", spatialdata.getString("commercial_use"));
                                    values.put("medicinal_use", spatialdata.getString("medicinal_use"));
                                    values.put("edible_use", spatialdata.getString("edible_use"));

                                    // The same ContentValues object is reused for every entry.
                                    // That works here because all keys are overwritten on each
                                    // pass and the list is cleared after each insert.
                                    valueList.add(values);

                                    String tableNamen="TREELIBRARY";
                                    DBController prop = new DBController(getApplicationContext());
                                    prop.InsertValues(valueList,tableNamen);
                                    valueList.clear();
                                }
                            }

                            // Keep fetching batches until the server reports completion
                            User BatchUser = new User();
                            // The new task sends the same query string built from GlobalSessionId
                            // and GlobalUserId. The chain therefore continues only as long as the
                            // server keeps answering "inprogress".
                            new MainActivity.validateUserBatch().execute(BatchUser);


                        }else if(datastatus.equals("completed")){

                            String emptyParam="";
                            // The notice is sent in parallel with the dashboard start; its reply
                            // is not waited for.
                            new MainActivity.ResponseValidUser().execute(emptyParam);
                            loginAction(true, "Success");
                        }
                    }


                } else {
                    // An empty or missing reply, including one after a timeout or an HTTP error,
                    // is reported as a login failure and clears user so the next tap retries.
                    error_msg=getResources().getString(R.string.login_error);
                    loginAction(false, error_msg);
                    user=null;
                }

            } catch (JSONException e) {
                // Parsing errors are shown as a failed login. The dialog is dismissed here too,
                // although a dismissal has already happened in doInBackground.
                user=null;
                ringProgressDialog.dismiss();
                error_msg=getResources().getString(R.string.login_error);
                loginAction(false, error_msg);
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the typed credentials under the "validateUserFromMobileAppLogin" query. On success it
     * stores the user's profile, function flags, sequence seed, land-owner names and, if the table
     * is empty, the tree library. It then finishes login or starts the batch chain, depending on
     * the mode and status in the reply.
     */
    private class validateUser extends AsyncTask<User, Integer, String> {

        @Override
        protected String doInBackground(User... user) {

            String json_string = null;
            InputStream inputStream = null;
            try {
                String requestUrl = "http://"+SERVER_IP+"/Handlers/AndroidLoginServiceHandler.ashx";
                URL url = new URL(requestUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");

                conn.setDoOutput(true);
                conn.setDoInput(true);

                JSONObject jsonParamlog=new JSONObject();
                // The values come from the userName and password fields set by attemptLogin, not
                // from the User passed to execute.
                jsonParamlog.put("u_name",userName);
                jsonParamlog.put("u_password",password);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("query", "validateUserFromMobileAppLogin");
                jsonParam.put("data",jsonParamlog.toString());

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                int response = conn.getResponseCode();

                if(response > 1){
                    inputStream = conn.getInputStream();
                    json_string = CommonFunctions.getStringFromInputStream(inputStream);
                }
            }catch(SocketTimeoutException e){

            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // The dialog closes once the request ends, so errors found while parsing are shown
                // without the spinner.
                ringProgressDialog.dismiss();
                if(inputStream != null){
                    try {
                        inputStream.close();
                    }catch (Exception e){}
                }

            }
            return json_string;
        }

        @Override
        protected void onPostExecute(String response) {
            // One object for each fixed position in the reply's "data" array; filled in below.
            JSONObject ObjName = null;
            JSONObject ObjMobile = null;
            JSONObject ObjAddress = null;
            JSONObject ObjRole = null;
            JSONObject ObjSeq = null;
            JSONObject ObjFunc = null;
            JSONObject ObjSession=null;
            JSONObject ObjLandOwner = null;

           // Fresh buffers so the USER row does not carry keys left over from an earlier task.
           values=new ContentValues();
            valueList.clear();

            try {
                if (!TextUtils.isEmpty(response)) {

                    // The raw text is searched for these server markers before any JSON parsing.
                    // Replies that contain one of them show the matching message and never reach
                    // the parsing below.
                    if(response.contains("User allready logged in")){
                        user=null;
                        error_msg=getResources().getString(R.string.alreadyloggedIn);
                        loginAction(false, error_msg);
                    }else if(response.contains("noroleassigned")){
                        user=null;
                        error_msg=getResources().getString(R.string.roleassign);
                        loginAction(false, error_msg);
                    }else if(response.contains("namepasswordnotmatched")){
                        user=null;
                        error_msg=getResources().getString(R.string.login_error_msg);
                        loginAction(false, error_msg);
                    }

                    else if(response.contains("blockeduser")){
                        user=null;
                        error_msg=getResources().getString(R.string.login_block_msg);
                        loginAction(false, error_msg);

                    }else{

                        // A reply without a "data" array throws JSONException and is reported as a
                        // login failure.
                        JSONArray dataObj = new JSONObject(response).getJSONArray("data");

                        if (dataObj.equals(null)) {
                            user=null;
                            error_msg=getResources().getString(R.string.login_error_msg);
                            loginAction(false, error_msg);
                        } else {

                            // The array is read by position. Entries 0 to 9 hold user id, name,
                            // mobile, email, address, role, sequence, functionality, session and
                            // land ownership, in that order. A shorter array makes get throw
                            // JSONException.
                            spatialdata = new JSONObject(dataObj.get(0).toString());
                            ObjName = new JSONObject(dataObj.get(1).toString());
                            ObjMobile = new JSONObject(dataObj.get(2).toString());
                            JSONObject ObjEmail= new JSONObject(dataObj.get(3).toString());
                            ObjAddress = new JSONObject(dataObj.get(4).toString());
                            ObjRole = new JSONObject(dataObj.get(5).toString());
                            ObjSeq = new JSONObject(dataObj.get(6).toString());
                            ObjFunc = new JSONObject(dataObj.get(7).toString());
                            ObjSession=new JSONObject(dataObj.get(8).toString());
                            ObjLandOwner = new JSONObject(dataObj.get(9).toString());

                        }
                        // All further storing and navigation happen only when entry 0 has a
                        // user_id. Otherwise the method ends without a message and without opening
                        // the dashboard.
                        if(spatialdata.has("user_id")){
                            // These ids are kept in fields so that validateUserBatch and
                            // ResponseValidUser can send them later.
                            GlobalUserId = spatialdata.getString("user_id");
                            GlobalSessionId=ObjSession.getString("session_id");
                            Uname = ObjName.getString("fullname");
                            Umob = ObjMobile.getString("telephone_number");
                            Uaddress = ObjAddress.getString("address");
                            if(ObjRole.getString("role_id").equals("EXTERNAL")){
                                role=1;
                            }else{
                                role=1;
                            }

                            // Each flag is 1 when the single functionality_name string contains
                            // the given phrase, so one string can switch on several flags at once.
                            if(ObjFunc.getString("functionality_name").contains("Digital Library")){
                                role1=1;
                            }else{
                                role1=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Tree Census Survey")){
                                role2=1;
                            }else{
                                role2=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Tree Plantation")){
                                role3=1;
                            }else{
                                role3=0;
                            }

                            // The Flex phrase is removed first because "Tree Cutting Request Form"
                            // is contained in "Tree Cutting Request Form For Flex". For example, a
                            // value of only "Tree Cutting Request Form For Flex" becomes empty
                            // after the replace, so role4 is 0 while role5 below is 1.
                            if(ObjFunc.getString("functionality_name").replace("Tree Cutting Request Form For Flex", "").contains("Tree Cutting Request Form")){
                                role4=1;
                            }else{
                                role4=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Tree Cutting Request Form For Flex")){
                                role5=1;
                            }else{
                                role5=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Illegal Cutting Request Form")){
                                role6=1;
                            }else{
                                role6=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Tree Compliance Form")){
                                role7=1;
                            }else{
                                role7=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Tree Cutting User List")){
                                role8=1;
                            }else{
                                role8=0;
                            }

                            // "Tree Cutting User List" is not part of "Tree Cutting Flex User
                            // List", so these two flags are set independently without any
                            // stripping.
                            if(ObjFunc.getString("functionality_name").contains("Tree Cutting Flex User List")){
                                role9=1;
                            }else{
                                role9=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Illegal Cutting User List")){
                                role10=1;
                            }else{
                                role10=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Tree Compliance User List")){
                                role11=1;
                            }else{
                                role11=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Tree Cutting Garden Admin List")){
                                role12=1;
                            }else{
                                role12=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Tree Cutting Flex Garden Admin List")){
                                role13=1;
                            }else{
                                role13=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Illegal Cutting Garden Admin List")){
                                role14=1;
                            }else{
                                role14=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Tree Compliance Garden Admin List")){
                                role15=1;
                            }else{
                                role15=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Tree Cutting Surveyor List")){
                                role16=1;
                            }else{
                                role16=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Tree Cutting Flex Surveyor List")){
                                role17=1;
                            }else{
                                role17=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Illegal Cutting Surveyor List")){
                                role18=1;
                            }else{
                                role18=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Tree Compliance Surveyor List")){
                                role19=1;
                            }else{
                                role19=0;
                            }

                            // "Tree Cutting Admin List" is not contained in "Tree Cutting Garden
                            // Admin List" or "Tree Cutting Flex Admin List", so unlike role4 no
                            // text needs removing before this check.
                            if(ObjFunc.getString("functionality_name").contains("Tree Cutting Admin List")){
                                role20=1;
                            }else{
                                role20=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Tree Cutting Flex Admin List")){
                                role21=1;
                            }else{
                                role21=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Illegal Cutting Admin List")){
                                role22=1;
                            }else{
                                role22=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Tree Compliance Admin List")){
                                role23=1;
                            }else{
                                role23=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Census Audit User List")){
                                role24=1;
                            }else{
                                role24=0;
                            }

                            if(ObjFunc.getString("functionality_name").contains("Census Audit Surveyor List")){
                                role25=1;
                            }else{
                                role25=0;
                            }

                            // Builds the single USER row: identity, numeric role, role name from
                            // the server, session id, the twenty-five flags and the contact
                            // details.
                            values.put("USER_NAME",userName);
                            values.put("PASSWORD","");
                            values.put("USER_ID", spatialdata.getString("user_id"));
                            values.put("ROLE_ID", role);
                            values.put("ROLE_NAME", ObjRole.getString("role_id"));
                            values.put("SESSION_ID", ObjSession.getString("session_id"));
                            values.put("ROLE1",role1);
                            values.put("ROLE2",role2);
                            values.put("ROLE3",role3);
                            values.put("ROLE4",role4);
                            values.put("ROLE5",role5);
                            values.put("ROLE6",role6);
                            values.put("ROLE7",role7);
                            values.put("ROLE8",role8);
                            values.put("ROLE9",role9);
                            values.put("ROLE10",role10);
                            values.put("ROLE11",role11);
                            values.put("ROLE12",role12);
                            values.put("ROLE13",role13);
                            values.put("ROLE14",role14);
                            values.put("ROLE15",role15);
                            values.put("ROLE16",role16);
                            values.put("ROLE17",role17);
                            values.put("ROLE18",role18);
                            values.put("ROLE19",role19);
                            values.put("ROLE20",role20);
                            values.put("ROLE21",role21);
                            values.put("ROLE22",role22);
                            values.put("ROLE23",role23);
                            values.put("ROLE24",role24);
                            values.put("ROLE25",role25);

                            values.put("UNAME",Uname);
                            values.put("UMOBILE",Umob);
                            values.put("UADDRESS",Uaddress);
                            valueList.add(values);

                            String tableName="USER";
                            DBController prop = new DBController(getApplicationContext());
                            // The list holds exactly one row here.
                            prop.InsertUserVal(valueList,tableName);
                            // The buffers are replaced right away because the library loop below
                            // reuses values and valueList.
                            values=new ContentValues();
                            valueList.clear();

                            // sqlite_sequence is SQLite's internal table of AUTOINCREMENT
                            // counters. A row named SEQ_COUNT with the server's seq_number sets
                            // where the ids of a table with that name continue from.
                            ContentValues valuesForUpdate=new ContentValues();
                            valuesForUpdate.put("name","SEQ_COUNT");
                            valuesForUpdate.put("seq",ObjSeq.getString("seq_number"));

                            SQLiteDatabase db=new DBController(getApplicationContext()).getWritableDatabase();
                            db.insert("sqlite_sequence",null,valuesForUpdate);

                            // The land ownership value is split on commas, and each piece becomes
                            // one LANDOWNER row. For example, "A,B,C" gives three rows, and a
                            // value without commas gives one row. String.split drops trailing
                            // empty pieces, so "A,B," gives two rows.
                            String Landownerdetail=ObjLandOwner.get("land_ownership_details").toString();
                            String Landownname[]= Landownerdetail.split(",");
                            for(int k=0;k<Landownname.length;k++)
                            {
                                ContentValues valuesland = new ContentValues();
                                valuesland.put("name", Landownname[k]);
                                SQLiteDatabase dbland=new DBController(getApplicationContext()).getWritableDatabase();
                                dbland.insert("LANDOWNER",null,valuesland);
                            }

                            //Library
                            DBController dblibraryAttrVale =new DBController(getApplicationContext());
                            // The tree library in the login reply is stored only when this check
                            // returns false; otherwise the entries from position 10 on are
                            // skipped.
                            boolean IsLibraryAttrValue=dblibraryAttrVale.IsLibraryAttributeValue();
                            if(IsLibraryAttrValue == true){

                            }else{
                                // Library entries start at position 10, after the ten fixed user
                                // entries; an array of exactly ten entries inserts nothing.
                                for(int i=10; i<dataObj.length(); i++){

                                    spatialdata = new JSONObject(dataObj.get(i).toString());

                                    // This path stores sid and sixteen text attributes. The batch
                                    // path stores five more: habit, use_of_wood, commercial_use,
                                    // medicinal_use and edible_use.
                                    values.put("sid", spatialdata.getInt("sid"));

                                    values.put("scientific_name", spatialdata.getString("scientific_name"));
                                    values.put("author_name", spatialdata.getString("author_name"));
                                    values.put("common_english_name", spatialdata.getString("common_english_name"));
                                    values.put("common_marathi_name", spatialdata.getString("common_marathi_name"));
                                    values.put("common_hindi_name", spatialdata.getString("common_hindi_name"));
                                    values.put("family", spatialdata.getString("family"));
                                    values.put("tree_class", spatialdata.getString("tree_class"));
                                    values.put("origin", spatialdata.getString("origin"));
                                    values.put("iucn_status", spatialdata.getString("iucn_status"));
                                    values.put("crown_cover", spatialdata.getString("crown_cover"));
                                    values.put("pollution_tolerance", spatialdata.getString("pollution_tolerance"));
                                    values.put("wood_density", spatialdata.getString("wood_density"));
                                    values.put("growth_rate", spatialdata.getString("growth_rate"));
                                    values.put("flowering_season", spatialdata.getString("flowering_season"));
                                    values.put("flower_color", spatialdata.getString("flower_color"));
                                    values.put("tree_type", spatialdata.getString("tree_type"));

                                    valueList.add(values);

                                    String tableNamen="TREELIBRARY";
                                    DBController prop1 = new DBController(getApplicationContext());
                                    prop1.InsertValues(valueList,tableNamen);
                                    valueList.clear();
                                }
                            }


                            // The top-level mode and status decide how login ends. Any other
                            // combination stores the data but neither opens the dashboard nor
                            // shows a message.
                            datamode=new JSONObject(response).getString("mode");
                            datastatus=new JSONObject(response).getString("status");
                            // With "single" and "completed", everything arrived in this reply, so
                            // the login notice is sent and the dashboard opens at once.
                            if(datamode.equals("single")){
                                if(datastatus.equals("completed")){
                                    String emptyParam="";
                                    new MainActivity.ResponseValidUser().execute(emptyParam);
                                    loginAction(true, "Success");

                                }
                            }else if(datamode.equals("batch")){
                                // With "batch" and "inprogress", the dashboard is opened later by
                                // validateUserBatch once the server reports "completed".
                                if(datastatus.equals("inprogress")){
                                    User BatchUser = new User();
                                    new MainActivity.validateUserBatch().execute(BatchUser);
                                }
                            }
                        }
                    }
                }else{
                    // An empty or missing reply, for example after a timeout or an HTTP error
                    // status, counts as a failed login and clears user.
                    error_msg=getResources().getString(R.string.login_error);
                    loginAction(false, error_msg);
                    user=null;
                }

            } catch (JSONException e) {
                // Any missing key or short array anywhere above ends here. Rows already written
                // before the exception stay in the database.
                user=null;
                ringProgressDialog.dismiss();
                error_msg=getResources().getString(R.string.login_error);
                loginAction(false, error_msg);
                e.printStackTrace();
            }
        }
    }


    /**
     * Common end point for every login attempt. On success it starts DashboardActivity with role
     * as the "role" extra; on failure it shows msg under the login-failed title.
     */
    private void loginAction(boolean loginSuccess, String msg) {
        // The check is needed because a login restored from the database calls this method without
        // ever creating the progress dialog.
        if (ringProgressDialog != null) {
            ringProgressDialog.dismiss();
        }
        if (loginSuccess) {
            // This activity stays in the back stack, so pressing back from the dashboard returns
            // to the login screen.
            Intent intentlogin = new Intent(getApplicationContext(), DashboardActivity.class);
            intentlogin.putExtra("role",role);
            startActivity(intentlogin);
        } else {
            cf.showMessage(context, getResources().getString(R.string.loginfail), msg);
        }
    }
}
