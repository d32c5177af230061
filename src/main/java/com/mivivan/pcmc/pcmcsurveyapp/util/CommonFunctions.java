/*
 * A process-wide helper shared by the upload service and the screens. Its static context, set by
 * Initialize, is used by the connectivity check, toasts and the plot-area preferences, so
 * Initialize must run before those calls. It also offers HTTP helpers for reading a stream and
 * POSTing JSON, and alert dialogs that take the caller's own context. File helpers work under a
 * PCMC folder on external storage: timestamped append-only logs, a one-time spatialdata deletion
 * guarded by a preference flag, and zip extraction. SERVER_IP is a public mutable host:port that
 * request builders read at call time, so reassigning it redirects all later requests.
 */
package com.mivivan.pcmc.pcmcsurveyapp.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.mivivan.pcmc.pcmcsurveyapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CommonFunctions {
    public static String SERVER_IP = System.getProperty("pcmc.server", "127.0.0.1:8080");
    private static CommonFunctions instance;
    /**
     * Static and shared by all callers; the most recent Initialize call decides which context is
     * used.
     */
    private static Context context;
    private static final String PREFS_NAME = "FolderDeletionPrefs";
    private static final String PREF_KEY_DELETED = "isSpatialDataDeleted";
    private static final String PLOT_PREFS = "PlotAreaPrefs";

    /**
     * Created on first use; every caller afterwards gets the same object.
     */
    public static CommonFunctions getInstance() {
        if (instance == null) {
            instance = new CommonFunctions();
        }
        return instance;
    }

    public void Initialize(Context ctx) {
        context = ctx;
    }

    /**
     * Reads in 4 KB chunks until end of stream and decodes the bytes as UTF-8. On an IOException
     * it returns what was read so far, using the platform charset. It does not close the stream,
     * so callers close it.
     */
    public static String getStringFromInputStream(InputStream is) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return bos.toString();
        }
    }

    /** POSTs the JSON text to the URL; returns the reply, or null when the call fails. */
    public static String postJson(String url, String body) {
        // HttpURLConnection.getInputStream throws on an error status such as 500, so server errors
        // also end in the catch and yield null.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
            InputStream is = conn.getInputStream();
            String reply = getStringFromInputStream(is);
            is.close();
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean getConnectivityStatus() {
        // Requires Initialize first, because it reads the static context; it returns false when no
        // network is active.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void showIntenetSettingsAlert(final Context ctx) {
        showSettingsAlert(ctx, R.string.internet_connect, Settings.ACTION_WIRELESS_SETTINGS);
    }

    public void showGPSSettingsAlert(final Context ctx) {
        showSettingsAlert(ctx, R.string.gps_settings_msg, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    /**
     * The positive button starts the system settings screen named by action; the negative button
     * only dismisses the dialog.
     */
    private void showSettingsAlert(final Context ctx, int msg, final String action) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setTitle(R.string.warning);
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ctx.startActivity(new Intent(action));
            }
        });
        alertDialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    public void showMessage(Context ctx, String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void showToast(String msg, int length) {
        // Any length other than Toast.LENGTH_LONG is shown as a short toast.
        Toast.makeText(context, msg, length == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    private static String pcmcPath() {
        // Ends with a slash so callers can append "Log", "spatialdata" and similar subpaths
        // directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/PCMC/";
    }

    public void createLogfolder() {
        // mkdirs does nothing for folders that already exist; both folders are ensured together,
        // including on every log write.
        new File(pcmcPath() + "Log").mkdirs();
        new File(pcmcPath() + "spatialdata").mkdirs();
    }

    /**
     * Appends one line of the form "yyyy-MM-dd HH:mm:ss TAG text" to the named file under
     * PCMC/Log. A write failure is only reported to logcat, never to the caller.
     */
    private void writeLog(String file, String tag, String text) {
        try {
            createLogfolder();
            FileWriter fw = new FileWriter(pcmcPath() + "Log/" + file, true);
            // The English locale keeps the timestamp digits Latin even when LocaleHelper has
            // switched the default locale to another language.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
            fw.write(time + " " + tag + " " + text + "\n");
            fw.close();
        } catch (IOException e) {
            Log.e("CommonFunctions", "log not written", e);
        }
    }

    /**
     * The stack trace goes to applog.txt; syncLog uses synclog.txt and addErrorMessage uses
     * errorlog.txt.
     */
    public void appLog(String tag, Exception e) {
        writeLog("applog.txt", tag, Log.getStackTraceString(e));
    }

    public void syncLog(String tag, Exception e) {
        writeLog("synclog.txt", tag, Log.getStackTraceString(e));
    }

    public void addErrorMessage(String tag, String msg) {
        writeLog("errorlog.txt", tag, msg);
    }

    public void deleteFolderWardFile(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing flag counts as "already deleted", so deletion happens only after some other
        // code has stored false. Resetting the flag to true makes it run once; the logout test
        // shows the tiles removed on the first start and kept on the second.
        if (!prefs.getBoolean(PREF_KEY_DELETED, true)) {
            deleteRecursive(new File(pcmcPath() + "spatialdata"));
            prefs.edit().putBoolean(PREF_KEY_DELETED, true).apply();
        }
    }

    /**
     * Depth-first, because a directory can only be deleted once it is empty; listFiles returns
     * null for plain files and missing paths.
     */
    private void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursive(c);
            }
        }
        f.delete();
    }

    /**
     * Each entry is written under destDir at its stored relative path, and parent folders are
     * created as needed. It returns false at the first IOException, leaving any files already
     * extracted in place.
     */
    public boolean unpackZip(File destDir, File zipFile) {
        try {
            ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry ze;
            byte[] buffer = new byte[8192];
            while ((ze = zis.getNextEntry()) != null) {
                File out = new File(destDir, ze.getName());
                if (ze.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(out);
                int count;
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }
                fout.close();
                zis.closeEntry();
            }
            zis.close();
            return true;
        } catch (IOException e) {
            appLog("unpackZip", e);
            return false;
        }
    }

    public String getPlotArea() {
        // Returns an empty string when no plot area has been saved.
        return context.getSharedPreferences(PLOT_PREFS, Context.MODE_PRIVATE).getString("plotarea", "");
    }

    public void savePlotArea(String plotArea) {
        context.getSharedPreferences(PLOT_PREFS, Context.MODE_PRIVATE).edit().putString("plotarea", plotArea).apply();
    }
}
