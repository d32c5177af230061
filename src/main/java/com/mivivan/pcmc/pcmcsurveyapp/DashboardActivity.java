/*
 * Shows the main dashboard for the logged-in user. It reads the user's role flags from the local
 * database, enables or dims six module tiles to match them, and routes taps to each module's
 * screen. When the network is up and external storage is mounted, it downloads and unpacks a
 * library-image archive in the background if its folder is missing. The logout menu is refused
 * while local records await sync. Otherwise, after confirmation it posts a logout request, and it
 * clears the local user when the server reply confirms the logout or reports an invalid session.
 * The newUser field is filled in onCreate and read by both background tasks, so neither may start
 * before onCreate has run.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.TreeCompliance.LandingPageTreeComplianceActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCutting.LandingPageTreeCuttingActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingFlex.LandingPageTreeCuttingFlexActivity;
import com.mivivan.pcmc.pcmcsurveyapp.TreeCuttingIllegal.LandingPageTreeCuttingIllegalActivity;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.domain.User;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.LocaleHelper;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity{

	TableLayout tbl_layout=null;
	/**
	 * Replaced in onCreate by the logged user read from the database; both background tasks read
	 * this field rather than their execute arguments.
	 */
	User newUser = new User();
	String roleid;
	/**
	 * The numeric role id, passed as the "role" extra to the four tree-cutting and compliance
	 * landing pages.
	 */
	int role=0;
	/**
	 * Each flag holds the parsed value of the matching getRoleN column; a flag counts as granted
	 * only when it equals exactly 1.
	 */
	int role1=0;
	int role2=0;
	int role3=0;
	int role4=0;
	int role5=0;
	int role6=0;
	int role7=0;
	int role8=0;
	int role9=0;
	int role10=0;
	int role11=0;
	int role12=0;
	int role13=0;
	int role14=0;
	int role15=0;
	int role16=0;
	int role17=0;
	int role18=0;
	int role19=0;
	int role20=0;
	int role21=0;
	int role22=0;
	int role23=0;
	int role24=0;
	int role25=0;

	/**
	 * Kept as a field so the anonymous listeners and inner AsyncTasks can reach the activity
	 * without qualifying this.
	 */
	Context context = this;
	CommonFunctions cf = CommonFunctions.getInstance();
	private static final String PREFS_NAME = "FolderDeletionPrefs";
	/**
	 * onOptionsItemSelected writes this key, in the preferences file above, as false just before a
	 * logout request is sent.
	 */
	private static final String PREF_KEY_DELETED = "isSpatialDataDeleted";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_dashboard);
		getSupportActionBar().setTitle(R.string.app_name);
		DBController sqllite1 = new DBController(context);

		// Integer.parseInt throws NumberFormatException if a stored role value is not a plain
		// integer, which would stop onCreate here.
		roleid=sqllite1.getLoggedUser().getRoleId().toString();
		role=Integer.parseInt(roleid);
		
		role1=Integer.parseInt(sqllite1.getLoggedUser().getRole1().toString());
		role2=Integer.parseInt(sqllite1.getLoggedUser().getRole2().toString());
		role3=Integer.parseInt(sqllite1.getLoggedUser().getRole3().toString());
		role4=Integer.parseInt(sqllite1.getLoggedUser().getRole4().toString());
		role5=Integer.parseInt(sqllite1.getLoggedUser().getRole5().toString());
		role6=Integer.parseInt(sqllite1.getLoggedUser().getRole6().toString());
		role7=Integer.parseInt(sqllite1.getLoggedUser().getRole7().toString());
		role8=Integer.parseInt(sqllite1.getLoggedUser().getRole8().toString());
		role9=Integer.parseInt(sqllite1.getLoggedUser().getRole9().toString());
		role10=Integer.parseInt(sqllite1.getLoggedUser().getRole10().toString());
		role11=Integer.parseInt(sqllite1.getLoggedUser().getRole11().toString());
		role12=Integer.parseInt(sqllite1.getLoggedUser().getRole12().toString());
		role13=Integer.parseInt(sqllite1.getLoggedUser().getRole13().toString());
		role14=Integer.parseInt(sqllite1.getLoggedUser().getRole14().toString());
		role15=Integer.parseInt(sqllite1.getLoggedUser().getRole15().toString());
		role16=Integer.parseInt(sqllite1.getLoggedUser().getRole16().toString());
		role17=Integer.parseInt(sqllite1.getLoggedUser().getRole17().toString());
		role18=Integer.parseInt(sqllite1.getLoggedUser().getRole18().toString());
		role19=Integer.parseInt(sqllite1.getLoggedUser().getRole19().toString());
		role20=Integer.parseInt(sqllite1.getLoggedUser().getRole20().toString());
		role21=Integer.parseInt(sqllite1.getLoggedUser().getRole21().toString());
		role22=Integer.parseInt(sqllite1.getLoggedUser().getRole22().toString());
		role23=Integer.parseInt(sqllite1.getLoggedUser().getRole23().toString());
		role24=Integer.parseInt(sqllite1.getLoggedUser().getRole24().toString());
		role25=Integer.parseInt(sqllite1.getLoggedUser().getRole25().toString());

		tbl_layout = (TableLayout)findViewById(R.id.tableLayout1);
		final LinearLayout image_census = (LinearLayout) findViewById(R.id.layout_survey_census);
		final LinearLayout image_cutting_permission = (LinearLayout) findViewById(R.id.layout_cutting_permission);
		final LinearLayout image_cutting_flex = (LinearLayout) findViewById(R.id.layout_cutting_flex);
		final LinearLayout image_illegal_cutting = (LinearLayout) findViewById(R.id.layout_illegal_cutting);
		final LinearLayout image_compliance = (LinearLayout) findViewById(R.id.layout_compliance);
		final LinearLayout image_digital_library = (LinearLayout) findViewById(R.id.layout_digital_library);

		final TableRow t1 = (TableRow) findViewById(R.id.tableRow1);
		final TableRow t2 = (TableRow) findViewById(R.id.tableRow2);
		final TableRow t3 = (TableRow) findViewById(R.id.tableRow3);
		final TableRow t4 = (TableRow) findViewById(R.id.tableRow4);
		final TableRow t5 = (TableRow) findViewById(R.id.tableRow5);
		final TableRow t6 = (TableRow) findViewById(R.id.tableRow6);

		// Each tile is enabled when any of its flags is 1; for example a user with only role17=1
		// gets the census and cutting-flex tiles, because 17 appears in both conditions, and every
		// other tile is dimmed.
		if(role1==1)
		{
			image_digital_library.setEnabled(true);
		}
		else {
			image_digital_library.setEnabled(false);
			// Alpha 90 out of 255 leaves roughly a third of the background opacity, marking the
			// tile as unavailable; listeners are still attached below, but a disabled view does
			// not deliver clicks.
			image_digital_library.getBackground().setAlpha(90);
		}

		// Census is the only tile that has four flags of its own (2, 3, 24, 25) and also shares 16
		// to 19 with the other modules.
		if(role2==1 || role3==1 || role24==1 || role25==1 || role16==1 || role17==1 || role18==1 || role19==1)
		{
			image_census.setEnabled(true);
		} else {
			image_census.setEnabled(false);
			image_census.getBackground().setAlpha(90);
		}

		if(role4==1  ||  role8==1  ||  role12==1 || role16==1 || role20==1)
		{
			image_cutting_permission.setEnabled(true);
		}
		else {
			image_cutting_permission.setEnabled(false);
			image_cutting_permission.getBackground().setAlpha(90);
		}

		if(role5==1 || role9==1 || role13==1 || role17==1 || role21==1)
		{
			image_cutting_flex.setEnabled(true);
		}
		else {
			image_cutting_flex.setEnabled(false);
			image_cutting_flex.getBackground().setAlpha(90);
		}

		if(role6==1|| role10==1|| role14==1|| role18==1 || role22==1)
		{
			image_illegal_cutting.setEnabled(true);
		}
		else {
			image_illegal_cutting.setEnabled(false);
			image_illegal_cutting.getBackground().setAlpha(90);
		}

		if(role7==1 || role11==1 || role15==1 || role19==1 || role23==1)
		{
			image_compliance.setEnabled(true);
		}
		else {
			image_compliance.setEnabled(false);
			image_compliance.getBackground().setAlpha(90);
		}

		// A second controller reloads the logged user into newUser, which the logout and download
		// tasks read later.
		DBController sqllite=new DBController(context);
		newUser = sqllite.getLoggedUser();

		// The connectivity check only gates the image download and the settings prompt; the tiles
		// work whether or not the device is online.
		if (cf.getConnectivityStatus())
		{
		/*       sdcard status check   */
			String state;
			state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state))
			{
				Toast.makeText(this,R.string.Nosdcard,Toast.LENGTH_LONG).show();
			}

			else
			{
			/*       download library images if the folder is missing on sdcard         */
				File libImageFolder = new File(Environment.getExternalStorageDirectory()+ File.separator + "PCMC" + File.separator + "libimage");

				// The download runs only when the libimage folder is absent, so once it exists
				// later starts skip the network entirely.
				if(!libImageFolder.isDirectory())
				{
					new DownloadLibImage().execute(newUser);
				}
			}
		}
		else
		{
			cf.showIntenetSettingsAlert(context);
		}

		image_census.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Census and the digital library are opened without the role extra, unlike the
				// four landing pages below.
				Intent i = new Intent(getApplicationContext(), LandingPageActivity.class);
				startActivity(i);
			}
		});

		image_cutting_permission.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), LandingPageTreeCuttingActivity.class);
				i.putExtra("role", role);
				startActivity(i);
			}
		});

		image_cutting_flex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), LandingPageTreeCuttingFlexActivity.class);
				i.putExtra("role", role);
				startActivity(i);
			}
		});

		image_illegal_cutting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), LandingPageTreeCuttingIllegalActivity.class);
				i.putExtra("role", role);
				startActivity(i);
			}
		});

		image_compliance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), LandingPageTreeComplianceActivity.class);
				i.putExtra("role", role);
				startActivity(i);
			}
		});

		image_digital_library.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), TreeLibraryMain.class);
				startActivity(i);
			}
		});
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The locale is fixed to English here regardless of the device setting, and it is applied
		// before any resources are loaded.
		String lang = "en";
		super.attachBaseContext(LocaleHelper.onAttach(newBase, lang));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.logout_menu,menu);
		// Returning true makes the inflated logout menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==R.id.logout)
		{
			DBController sqllite = new DBController(context);
			// Logout is blocked while draft or completed records are still waiting to sync, so
			// that they are not lost with the local user.
			boolean retmsg= sqllite.checkPendingDraftAndCompletedRecordsToSync();
			sqllite.close();
			if(retmsg==true)
			{
				String m = getResources().getString(R.string.sync_pending_records);
				String t = getResources().getString(R.string.warning);

				cf.showMessage(context, t, m);
			}
			else {
			/*logout operation implementation*/
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setMessage(R.string.logoutWarningMsg);

				// set positive button: Yes message
				alertDialogBuilder.setPositiveButton(R.string.continueTologout, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Connectivity is checked again at the moment of confirmation, because the
						// dialog may have stayed open after the network dropped.
						if (cf.getConnectivityStatus()) {
							// Update shared preference flag
							SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPref.edit();
							// The flag is reset to false before the request is sent, so it stays
							// false even if the server later refuses the logout.
							editor.putBoolean(PREF_KEY_DELETED, false);
							editor.apply();
							Log.d("SpatialdataFolder: ", "Update the shared preference flag false");
 							new LogoutUser().execute(newUser);
						} else {
							cf.showIntenetSettingsAlert(context);
						}

					}
				});
				// set negative button: No message
				alertDialogBuilder.setNegativeButton(R.string.btn_cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// cancel the alert box
						dialog.dismiss();
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		}
		// The super call runs for every item, including after the logout item has been handled
		// above.
		return super.onOptionsItemSelected(item);
	}


	//asyncktask to logout from the device
	private class LogoutUser extends AsyncTask<User, Integer, String> {
		@Override
		protected String doInBackground(User... user) {
			InputStream inputStream = null;
			HttpURLConnection conn = null;
			DataOutputStream os = null;

			String json_string = null;
			try {
				URL url = null;
				// Both values are URL-encoded, so a user name such as "a b&c" goes out as
				// "a+b%26c" and cannot split the query string.
				url = new URL("http://" + CommonFunctions.SERVER_IP + "/Handlers/AndroidLoginServiceHandler.ashx?" + "device_id=" + URLEncoder.encode(newUser.getSessionid().toString(), "UTF-8") + "&user_id=" + URLEncoder.encode(newUser.getUserName().toString(), "UTF-8"));

				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST"); // POST request
				conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				conn.setRequestProperty("Accept", "application/json"); // the response is accepted as JSON

				conn.setDoOutput(true);
				conn.setDoInput(true);

				JSONObject jsonParamlog = new JSONObject();
				jsonParamlog.put("user_id",newUser.getUserName());

				JSONObject jsonParam = new JSONObject();
				jsonParam.put("query", "logout");
				// The data member is a JSON string rather than a nested object, so the body reads
				// {"query":"logout","data":"{\"user_id\":\"...\"}"}.
				jsonParam.put("data", jsonParamlog.toString());

			/* send the request body to the server */
				os = new DataOutputStream(conn.getOutputStream());
				os.write(jsonParam.toString().getBytes("UTF-8"));

				os.flush();
				// The body must be fully written and the stream closed before getResponseCode,
				// which is what sends the request and waits for the reply.
				os.close();
				int response = conn.getResponseCode();
				// Any real HTTP status passes this test; for error statuses getInputStream throws,
				// the generic catch absorbs it, and json_string stays null.
				if (response > 1) {
					inputStream = conn.getInputStream();
					json_string = CommonFunctions.getStringFromInputStream(inputStream);
				}

			} catch (SocketTimeoutException e) {

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ignored) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (Exception ignored) {
					}
				}
				if (conn != null) conn.disconnect();
			}
			// A null return covers timeouts and every failure above, and onPostExecute then does
			// nothing, so the user stays logged in without a message.
			return json_string;
		}

		@Override
		protected void onPostExecute(String response) {
			try {
				if (!TextUtils.isEmpty(response)) {
					//if user removed successfully and redirect to the Login page.

					if (response.contains("logged out successfully")) {
						DBController sqllite = new DBController(context);
						sqllite.removeLoggedUser();

						Intent i = new Intent(context, MainActivity.class);
						// NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
						// the login screen cannot return to this dashboard.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
					} else if (response.contains("InvalidSession")) {
						//if user removed (Session invalid) and redirect to the Login page.
						DBController sqllite = new DBController(context);
						sqllite.removeLoggedUser();

						Intent i = new Intent(context, MainActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
					} else {
						//if user is not removed and showing the error message
						Toast.makeText(context, R.string.unable_logout, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//Asynctask to download libimages files
	private class DownloadLibImage extends AsyncTask<User, Integer, String> {

		protected String doInBackground(User... param) {
			InputStream inputStream = null;
			OutputStream output = null;

			String json_string = null;

			try {
				// SERVER_IP is static and is reached through the singleton instance here; it is
				// the same value the logout request uses.
				String htmlurl="http://"+cf.SERVER_IP+"/Data/libimage.zip";

				String destPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/PCMC/libimage.zip";

				File destFile = new File(destPath);
				// If libimage.zip is already present, the download is skipped and that existing
				// file goes straight to unpacking.
				if(!destFile.exists())
				{
					int count;

					URL url1 = new URL(htmlurl);
					URLConnection conexion = url1.openConnection();
					// The connect timeout is 300000 ms, which is five minutes.
					conexion.setConnectTimeout(300000);

					conexion.connect();

					// getContentLength returns -1 when the server sends no length; the value is
					// only logged and never used to check the copy.
					int lenghtOfFile = conexion.getContentLength();
					Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

					// download the file
					inputStream = new BufferedInputStream(url1.openStream());
					Log.i("DownloadService", "downloading file: LibImage");
					// written under a .part name, so that a broken download leaves no libimage.zip behind
					output = new FileOutputStream(destPath + ".part");

					byte data[] = new byte[1024];

					// read returns how many bytes it filled, and only those are written; a
					// 2500-byte file, for example, is copied in chunks of 1024, 1024 and 452.
					while ((count = inputStream.read(data)) != -1) {
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					inputStream.close();
					// The result of renameTo is not checked; if the rename fails, the unpack step
					// below operates on a destFile that does not exist.
					new File(destPath + ".part").renameTo(destFile);
				}

				// unpacked here, off the main thread, once the download has succeeded; a zip that fails to unpack
				// is not kept either, so that the next start downloads it again
				cf.unpackZip(destFile.getParentFile(), destFile);
				destFile.delete();
			} catch (SocketTimeoutException e) {

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ignored) {
					}
				}
				if (output != null) {
					try {
						output.close();
					} catch (Exception ignored) {
					}
				}
			}
			// json_string is never assigned in this task, so it always returns null, and no
			// onPostExecute reads the result.
			return json_string;
		}
	}
}
