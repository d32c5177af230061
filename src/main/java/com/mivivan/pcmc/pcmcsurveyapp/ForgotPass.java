/*
 * Resets a password in two steps through server handlers. The user first asks for an OTP by
 * username and phone number. Passing those checks enables the OTP field and reset button and posts
 * the OTP request. The reset button then validates all fields and posts the new password with the
 * OTP. Both steps go through `PostTask`, whose `reset` flag decides what a "SUCCESS" reply does:
 * return to the main screen after a reset, or change the link to a resend label after sending an
 * OTP.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

import org.json.JSONObject;

public class ForgotPass extends AppCompatActivity {
    EditText etusername, etphone, etotpval, etpass;
    TextView tvsendotp;
    Button btreset;
    String userName, phone, otpval, password;
    CommonFunctions cf = CommonFunctions.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_forgot_pass);
        getSupportActionBar().setTitle(R.string.fp_title);
        etusername = findViewById(R.id.username);
        etphone = findViewById(R.id.phone);
        etotpval = findViewById(R.id.otpval);
        etpass = findViewById(R.id.password);
        tvsendotp = findViewById(R.id.sendotp);
        btreset = findViewById(R.id.btn_reset);
        btreset.setEnabled(false);
        etotpval.setEnabled(false);

        tvsendotp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userName = etusername.getText().toString();
                phone = etphone.getText().toString();
                // The phone number must be exactly ten digits; "98765" or "98765 43210" fails.
                if (userName.equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.filldetails, Toast.LENGTH_SHORT).show();
                } else if (!phone.matches("[0-9]{10}")) {
                    Toast.makeText(getApplicationContext(), R.string.reg_validphone, Toast.LENGTH_SHORT).show();
                } else if (!cf.getConnectivityStatus()) {
                    Toast.makeText(getApplicationContext(), R.string.internet_connect, Toast.LENGTH_SHORT).show();
                } else {
                    // The reset controls are enabled as soon as validation passes, before the OTP
                    // request gets a reply.
                    btreset.setEnabled(true);
                    etotpval.setEnabled(true);
                    try {
                        JSONObject jsonParamlog = new JSONObject();
                        jsonParamlog.put("username", userName);
                        jsonParamlog.put("phone_num", phone);
                        // The email is always sent as an empty string; this flow uses only the
                        // phone number.
                        jsonParamlog.put("email_id", "");
                        JSONObject jsonParam = new JSONObject();
                        jsonParam.put("query", "sendAndSave_otp");
                        jsonParam.put("ifupdate", "true");
                        jsonParam.put("data", jsonParamlog.toString());
                        new PostTask(false).execute("OTPFormHandler.ashx", jsonParam.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btreset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userName = etusername.getText().toString();
                phone = etphone.getText().toString();
                otpval = etotpval.getText().toString();
                password = etpass.getText().toString();
                // At least 8 characters, with at least one lowercase letter, one uppercase letter,
                // one digit and one of $@!%*?&, and no other characters. "Abcdef1!" passes;
                // "abcdef1!" fails because it has no uppercase letter.
                String Passwordvalid = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[$@$!%*?&])[A-Za-z\\d$@$!%*?&]{8,}";
                // Checks run in order and only the first failure is shown. A missing OTP is
                // reported only after the password and connectivity checks pass.
                if (userName.equals("") || phone.equals("") || password.equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.filldetails, Toast.LENGTH_SHORT).show();
                } else if (!password.matches(Passwordvalid)) {
                    Toast.makeText(getApplicationContext(), R.string.reg_validpass, Toast.LENGTH_SHORT).show();
                } else if (!cf.getConnectivityStatus()) {
                    Toast.makeText(getApplicationContext(), R.string.internet_connect, Toast.LENGTH_SHORT).show();
                } else if (otpval.equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.entervalidotp, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject jsonParamlog = new JSONObject();
                        jsonParamlog.put("u_name", userName);
                        jsonParamlog.put("telephone_number", phone);
                        jsonParamlog.put("u_password", password);
                        jsonParamlog.put("otp", otpval);
                        JSONObject jsonParam = new JSONObject();
                        jsonParam.put("query", "resetPasswordFromMobileApp");
                        jsonParam.put("data", jsonParamlog.toString());
                        new PostTask(true).execute("AndroidLoginServiceHandler.ashx", jsonParam.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private class PostTask extends AsyncTask<String, Integer, String> {
        /**
         * Picks what a successful reply does: true for the password reset, false for sending the
         * OTP.
         */
        boolean reset;

        PostTask(boolean reset) {
            this.reset = reset;
        }

        protected String doInBackground(String... params) {
            // The first argument is the handler path under /Handlers/, and the second is the JSON
            // body.
            return CommonFunctions.postJson("http://" + CommonFunctions.SERVER_IP + "/Handlers/" + params[0], params[1]);
        }

        protected void onPostExecute(String response) {
            // A null or empty reply shows nothing at all, not even the server-error message.
            if (TextUtils.isEmpty(response)) {
                return;
            }
            int msg = R.string.server_error;
            // Replies are matched by substring in this order. Any reply containing "SUCCESS"
            // counts as success before the other markers are checked, and a reply matching none of
            // them shows the server-error message.
            if (response.contains("SUCCESS")) {
                if (reset) {
                    Toast.makeText(getApplicationContext(), R.string.fp_success, Toast.LENGTH_SHORT).show();
                    Intent intentn = new Intent(getApplicationContext(), MainActivity.class);
                    // Clearing the task removes this screen and the screens below it, so Back does
                    // not lead here again after a reset.
                    intentn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intentn);
                    return;
                }
                msg = R.string.otpsuccess;
                tvsendotp.setText(getResources().getString(R.string.resendotp));
            } else if (response.contains("INVALID_OTP")) {
                msg = R.string.entervalidotp;
            } else if (response.contains("usernotfound")) {
                msg = R.string.fp_usernotfound;
            }
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base, "en"));
    }
}
