/*
 * Registers a new external user through a two-step flow that checks the phone number by one-time
 * password. Tapping the send-OTP text checks the phone number, enables the OTP field and register
 * button, and posts a send request on a background task. Tapping register reads every field and
 * checks each one in a fixed order. Only when all checks pass does a second task post the full
 * registration with the typed OTP. Both tasks read the activity's String fields, which the click
 * handlers fill first, and both decide the outcome by looking for marker words in the response
 * text.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.domain.User;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Register extends AppCompatActivity{
    EditText etusername;
    EditText etfname;
    EditText etlname;
    EditText etpass;
    EditText etphone;
    EditText etemail;
    EditText etaddress;
    EditText etotpval;
    TextView tvsendotp;
    Pattern pattern;
    RadioGroup rbgender;
    Button btregister;
    /**
     * Filled by the click handlers on the UI thread and read later by the tasks' doInBackground to
     * build the request JSON. Each task sends the values captured at the most recent click, not
     * the values currently on screen.
     */
    String password, userName, firstname, lastname,email, phone, address, otpval,gender;
    /**
     * Used only for the network connectivity check before registering.
     */
    CommonFunctions cf=new CommonFunctions();
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Locking the activity to portrait avoids the rotation change that would recreate it and
        // rebuild the layout mid-registration.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_register);
        getSupportActionBar().setTitle(R.string.registeruser);
        etusername=findViewById(R.id.username);
        etfname=findViewById(R.id.firstname);
        etlname=findViewById(R.id.lastname);
        etpass=findViewById(R.id.password);
        etphone=findViewById(R.id.phone);
        etemail=findViewById(R.id.email);
        etaddress=findViewById(R.id.address);
        etotpval=findViewById(R.id.otpval);
        tvsendotp=findViewById(R.id.sendotp);
        rbgender=findViewById(R.id.gender);
        btregister=findViewById(R.id.btn_register);
        // Register stays disabled until send-OTP is tapped with a valid phone number, so a user
        // cannot register before requesting an OTP.
        btregister.setEnabled(false);
        etotpval.setEnabled(false);
        btregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {//to get selected selected option
                // getCheckedRadioButtonId returns -1 when no option is checked, so that case
                // leaves gender empty and later fails the fill-details check.
                int genderid=rbgender.getCheckedRadioButtonId();
                if (genderid >= 0)
                {//if any option is selected
                    RadioButton radioButton=(RadioButton)findViewById(genderid);
                    gender=radioButton.getText().toString();//get gender
                }else{
                    gender="";
                }
                userName=etusername.getText().toString();
                password=etpass.getText().toString();
                firstname=etfname.getText().toString();
                lastname=etlname.getText().toString();
                phone = etphone.getText().toString();
                email = etemail.getText().toString();
                address=etaddress.getText().toString();
                otpval=etotpval.getText().toString();
                // The radio label is localized, so it is compared with the male string resource
                // and mapped to a fixed English value. For example, with male checked gender
                // becomes "Male"; any other checked option becomes "Female"; an empty gender stays
                // empty.
                if(gender.equals(getResources().getString(R.string.male)))
                {//if male selected
                    gender="Male";//gender
                }else if(!gender.equals("")){
                    gender="Female";//gender
                }
                String emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
                // Exactly ten digits with no plus sign, spaces or country code, so "9876543210"
                // passes and "+919876543210" fails.
                String MobilePattern = "[0-9]{10}";
                // The lookaheads need at least one lowercase letter, one uppercase letter, one
                // digit and one of $@!%*?&, and the whole password must be 8 or more characters
                // from that set. "Abcdef1!" passes; "abcdef1!" fails for lack of an uppercase
                // letter; "Abcdef1#" fails because # is not allowed.
                String Passwordvalid ="^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[$@$!%*?&])[A-Za-z\\d$@$!%*?&]{8,}";
                // Usernames are 3 to 15 letters, digits, underscores or hyphens, so "ab" fails and
                // "john_doe" passes.
                String uservalid="^[a-zA-Z0-9_-]{3,15}$";
                // Checks run in this order: all fields filled, email, phone, username, password,
                // connectivity, OTP present. The first one that fails shows its own toast and
                // stops, so only one problem is reported per tap.
                if(!(userName.equals("")||gender.equals("")||password.equals("")||firstname.equals("")||lastname.equals("")||phone.equals("")||email.equals("")||address.equals("")))
                {
                    if(email.matches(emailPattern)) {
                        if (phone.matches(MobilePattern)) {
                            if (userName.matches(uservalid)) {
                                if (password.matches(Passwordvalid)) {
                                    // Perform action on click
                                    if (cf.getConnectivityStatus()) {
                                        // The client checks only that some OTP was typed; the
                                        // server decides whether it is right and answers
                                        // INVALID_OTP when it is not.
                                        if (otpval.equals("")) {
                                            Toast.makeText(getApplicationContext(), R.string.entervalidotp, Toast.LENGTH_SHORT).show();
                                        } else {
                                            User newUser = new User();
                                            new RegisterUser().execute(newUser);
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.internet_connect, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.reg_validpass, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.reg_validuser, Toast.LENGTH_SHORT).show();
                            }
                        }else
                        {
                            Toast.makeText(getApplicationContext(), R.string.reg_validphone, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.reg_validemail, Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(getApplicationContext(), R.string.filldetails, Toast.LENGTH_SHORT).show();
                }
            }
        });

        tvsendotp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                userName=etusername.getText().toString();
                phone = etphone.getText().toString();
                email = etemail.getText().toString();
                String MobilePattern = "[0-9]{10}";

                // Only the phone number is checked here, so the OTP request may go out with an
                // empty username or email. The button and field are enabled before the request
                // returns, so they stay enabled even if sending fails.
                if(phone.matches(MobilePattern)){
                    btregister.setEnabled(true);
                    etotpval.setEnabled(true);
                    User newUser = new User();
                    new SendOTP().execute(newUser);
                }else
                {
                    Toast.makeText(getApplicationContext(), R.string.reg_validphone, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private class SendOTP extends AsyncTask<User, Integer, String>
    {

        protected String doInBackground(User... user)
        {
            // Stays null on a timeout or any other exception, and onPostExecute then shows
            // nothing.
            String json_string = null;
            String requestUrl="";
            URL url;
            InputStream is=null;
            try
            {
                // The endpoint is built from the shared server address; the query name inside the
                // body selects the send-and-save OTP action.
                requestUrl ="http://"+CommonFunctions.SERVER_IP+"/Handlers/OTPFormHandler.ashx";
                HttpURLConnection conn = null;
                url = new URL(requestUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept","application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                JSONObject jsonParamlog = new JSONObject();
                jsonParamlog.put("username",userName);
                jsonParamlog.put("phone_num",phone);
                jsonParamlog.put("email_id",email);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("query","sendAndSave_otp");
                jsonParam.put("ifupdate","false");
                // The inner object goes in as a JSON string, not a nested object, so the server
                // receives data as quoted text that it must parse again.
                jsonParam.put("data",jsonParamlog.toString());
                Log.d("sendotp",""+jsonParam.toString());
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.flush();
                // Closing the stream finishes the request body before getResponseCode sends the
                // request and waits for the status.
                os.close();
                int response=conn.getResponseCode();
                // Every HTTP status is above 1, so the body is read whenever a status arrives. For
                // error statuses HttpURLConnection.getInputStream throws, and the catch below
                // leaves json_string null.
                if (response > 1)
                {
                    is = conn.getInputStream();
                    // Convert the InputStream into a string
                    json_string = CommonFunctions.getStringFromInputStream(is);
                }
            }
            catch (SocketTimeoutException e) {}
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Closes the response stream on every path, including after an exception; a
                // failure while closing is ignored so it cannot replace the result.
                if(is!=null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
            return json_string;
        }

        protected void onPostExecute(String response)
        {
            try
            {
                // TextUtils.isEmpty is true for null as well as "", so a failed request produces
                // no toast at all.
                if(!TextUtils.isEmpty(response))
                {
                    // These are substring tests on the raw response text. Any response containing
                    // SUCCESS counts as sent, and the button label changes to resend.
                    if(response.contains("SUCCESS"))
                    {
                        Toast.makeText(getApplicationContext(), R.string.otpsuccess, Toast.LENGTH_SHORT).show();
                        tvsendotp.setText(getResources().getString(R.string.resendotp));
                    }
                    else if(response.contains("PHONEEXIST"))
                    {
                        Toast.makeText(getApplicationContext(), R.string.reg_phoneexist, Toast.LENGTH_SHORT).show();
                    } else
                    {
                        Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private class RegisterUser extends AsyncTask<User, Integer, String>
    {

        protected String doInBackground(User... user)
        {
            String json_string = null;
            String requestUrl="";
            URL url;
            InputStream is=null;
            try
            {
                // Registration posts to a different handler than the OTP request, with the query
                // name registerUserFromMobileApp.
                requestUrl ="http://"+CommonFunctions.SERVER_IP+"/Handlers/AndroidLoginServiceHandler.ashx";
                HttpURLConnection conn = null;
                url = new URL(requestUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept","application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                JSONObject jsonParamlog = new JSONObject();
                jsonParamlog.put("username",userName);
                jsonParamlog.put("fname",firstname);
                jsonParamlog.put("lname",lastname);
                jsonParamlog.put("password",password);
                jsonParamlog.put("gender",gender);
                jsonParamlog.put("phone",phone);
                jsonParamlog.put("emailaddress",email);
                jsonParamlog.put("address",address);
                jsonParamlog.put("otp",otpval);
                // Every account made from this screen is sent with the fixed user type EXTERNAL.
                jsonParamlog.put("user_type","EXTERNAL");

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("query","registerUserFromMobileApp");
                jsonParam.put("data",jsonParamlog.toString());

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.flush();
                os.close();
                int response=conn.getResponseCode();
                if (response > 1)
                {
                    is = conn.getInputStream();
                    // Convert the InputStream into a string
                    json_string = CommonFunctions.getStringFromInputStream(is);
                }
            }
            catch (SocketTimeoutException e) {}
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if(is!=null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
            return json_string;
        }

        protected void onPostExecute(String response)
        {
            try
            {
                if(!TextUtils.isEmpty(response))
                {
                    // The order of these branches matters because each one is a substring test.
                    // SUCCESS wins first, then INVALID_OTP.
                    if(response.contains("SUCCESS"))
                    {
                        Toast.makeText(getApplicationContext(), R.string.registersuccess, Toast.LENGTH_SHORT).show();
                        Intent intentn = new Intent(getApplicationContext(), MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
                        // the main screen does not return to the finished registration form.
                        intentn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intentn);
                    } else if (response.contains("INVALID_OTP"))
                    {
                        Toast.makeText(getApplicationContext(), R.string.entervalidotp, Toast.LENGTH_SHORT).show();
                    }
                    else if (response.contains("EXIST") && !response.contains("EMAIL") && !response.contains("PHONE"))
                    {
                        Toast.makeText(getApplicationContext(), R.string.reg_userexist, Toast.LENGTH_SHORT).show();
                    }
                    else if(response.contains("EMAIL"))
                    {
                        Toast.makeText(getApplicationContext(), R.string.reg_emailexist, Toast.LENGTH_SHORT).show();
                    }
                    else if(response.contains("PHONE"))
                    {
                        Toast.makeText(getApplicationContext(), R.string.reg_phoneexist, Toast.LENGTH_SHORT).show();
                    }
                    else if (response.contains("USERNAME"))
                    {
                        Toast.makeText(getApplicationContext(), R.string.reg_userexist, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }
}
