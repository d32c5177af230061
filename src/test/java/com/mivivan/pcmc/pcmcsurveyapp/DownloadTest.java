/*
 * Checks the ward download screen and its service. The census user opens Download from the landing
 * page, and the zone and ward spinners follow the mocked location. The download button starts
 * DownloadService, which runService executes by hand before idling the main looper so that the
 * result toast appears. Assertions then read the local SQLite tables through DBController,
 * covering census rows across pages, the ward boundary, plantation and species data, and the
 * refusal and retry paths.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.Spinner;

import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.service.DownloadService;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.mivivan.pcmc.pcmcsurveyapp.util.MultipartUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends ServerTest {
    private Download openDownload() throws Exception {
        login("census", "Pcmc@1234");
        Robolectric.buildActivity(LandingPageActivity.class).setup().get().findViewById(R.id.layout_downloadData).performClick();
        // Opening Download must follow the tile click, because the inherited start helper builds
        // the activity that the click started.
        return start(Download.class);
    }

    /** Runs the service the button started, as the system would, and returns the toast it leads to. */
    private static String runService(Download download) {
        // Robolectric only records started services. The recorded intent is replayed into a built
        // IntentService, and handleIntent runs its work on the test thread.
        Intent service = shadowOf(download).getNextStartedService();
        Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
        // Idling the main looper runs the callbacks the service posted, which is when the toast is
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String selected(Download d, int spinner) {
        Object item = ((Spinner) d.findViewById(spinner)).getSelectedItem();
        // Returns null while the spinner has no selection, so the waits above can poll it safely.
        return item == null ? null : item.toString();
    }

    @Test
    public void wardOfCurrentPlaceDownloadsWithAllPagesIntoSqlite() throws Exception {
        setLocation(18.65, 73.79);
        Download download = openDownload();
        waitFor(() -> "3".equals(selected(download, R.id.wardno)));
        assertEquals("B", selected(download, R.id.zoneno));
        DBController db = new DBController(download);
        // Before the download, no ward is stored locally.
        assertFalse(db.checkWardAvailability());
        // The logged user's session id is sent as device_id on each census upload below.
        String sid = db.getLoggedUser().getSessionid();
        // Uploads 21 census trees with ids B_3_101_10 to B_3_101_30; the other two of the 23
        // counted later are already on the server.
        for (int i = 10; i < 31; i++) {  // 23 trees in B/3: more than one page of 20
            MultipartUtility upload = new MultipartUtility("http://" + CommonFunctions.SERVER_IP
                    + "/Handlers/TreeCuttingPermissionHandler.ashx?action=uploadCensusData&device_id=" + sid + "&user_id=census", "UTF-8");
            upload.addFormField("data", new JSONObject().put("tree_id", "B_3_101_" + i).put("zone_no", "B").put("ward_no", "3")
                    .put("latitude", "18.65").put("longitude", "73.79").put("address", "InPremise").toString());
            // Each upload must answer with a body containing SUCCESS, or the later counts would
            // not hold.
            assertTrue(upload.finish().contains("SUCCESS"));
        }
        download.findViewById(R.id.download_button).performClick();
        assertEquals(download.getString(R.string.DataDownloadCompleted), runService(download));

        assertTrue(db.checkSpecificWardAvailability("B", "3"));
        // Each boundary is stored as zone-ward- followed by longitude-latitude pairs; here the
        // ring is closed, because its first and last points are equal.
        assertTrue(db.fetchZoneboundary().contains("B-3-73.78 18.64,73.80 18.64,73.80 18.66,73.78 18.66,73.78 18.64"));
        assertEquals(23, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "CENSUS", "zone_no='B' AND ward_no='3'"));
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "CENSUS", "audit_data=1"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "PLANTATION", "tree_id='B_3_104_3'"));
        String peepal = DatabaseUtils.stringForQuery(db.getReadableDatabase(), "SELECT featureid FROM CENSUS WHERE tree_id='B_3_103_2'", null);
        // The census row's featureid links it to its survey attributes, where the species must be
        // the one recorded on the server.
        assertEquals("Ficus religiosa", db.fetchSurveyAttributeData(Long.valueOf(peepal)).get(0).getScientName());

        // A second press with the ward already stored shows the data_already_download dialog
        // instead of starting the service again.
        download.findViewById(R.id.download_button).performClick();
        assertEquals(download.getString(R.string.data_already_download), dialogMessage());
    }

    @Test
    public void aFailedWardBoundaryDownloadIsReportedAsAnError() throws Exception {
        setLocation(18.65, 73.79);
        Download download = openDownload();
        waitFor(() -> "3".equals(selected(download, R.id.wardno)));
        server.add("wards", new JSONObject().put("ward_no", "9"));  // a record without its zone: the boundary query fails
        download.findViewById(R.id.download_button).performClick();
        assertEquals(download.getString(R.string.ErrorInDownloadingData), runService(download));
    }

    @Test
    public void buttonRefusesUnselectedWardAndFailedDownloadCanBeRetried() throws Exception {
        Download download = openDownload();
        // With no location set, opening the screen shows noLocationFound.
        assertEquals(download.getString(R.string.noLocationFound), ShadowToast.getTextOfLatestToast());
        ((Spinner) download.findViewById(R.id.zoneno)).setSelection(1);
        // Idling after choosing a zone lets the ward spinner refill before a ward is picked; ward
        // position 0 is then refused with validzone.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) download.findViewById(R.id.wardno)).setSelection(0);
        download.findViewById(R.id.download_button).performClick();
        assertEquals(download.getString(R.string.validzone), ShadowToast.getTextOfLatestToast());

        DBController db = new DBController(download);
        // An invalid session id makes the service fail, and it must report ErrorInDownloadingData.
        db.getWritableDatabase().execSQL("UPDATE USER SET SESSION_ID='expired'");
        ((Spinner) download.findViewById(R.id.wardno)).setSelection(2);
        download.findViewById(R.id.download_button).performClick();
        assertEquals(download.getString(R.string.ErrorInDownloadingData), runService(download));
        // A failed download stores no ward, so the next press starts the service again, with the
        // ward chosen now.
        assertFalse(db.checkWardAvailability());
        download.findViewById(R.id.download_button).performClick();
        assertEquals("2", shadowOf(download).getNextStartedService().getStringExtra("wardno"));
    }
}
