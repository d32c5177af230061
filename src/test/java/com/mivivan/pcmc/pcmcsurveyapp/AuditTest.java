/*
 * Robolectric tests of the audit workflow run against the harness server. An auditor views
 * server-held trees and plantations with their photos and edits comments; a surveyor re-surveys an
 * audited tree and replies; only a plantation reviewer may re-survey a plantation; and a broken
 * photo download is checked on its own. They use ServerTest helpers such as downloadWard, pick,
 * startSync, runUpload, fromLanding, fragment, popupItem and post. Comments reach the server
 * through the upload run and are read back with the getCensusAuditData action to prove they
 * arrived.
 */
package com.mivivan.pcmc.pcmcsurveyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivan.pcmc.pcmcsurveyapp.Fragments.DraftPlantFragment;
import com.mivivan.pcmc.pcmcsurveyapp.Fragments.DraftSurveyFragment;
import com.mivivan.pcmc.pcmcsurveyapp.db.DBController;
import com.mivivan.pcmc.pcmcsurveyapp.util.CommonFunctions;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AuditTest extends ServerTest {
    @Test
    public void auditorSeesServerPhotosAndSendsComments() throws Exception {
        login("auditor", "Pcmc@1234");
        // The coordinates choose which ward's audit data is downloaded.
        downloadWard(18.63, 73.79);
        ListView trees = openList(R.id.layout_audit);
        assertEquals(1, trees.getCount());
        assertEquals(str(R.string.tree_id) + " A_1_103_1 (Mango)", trees.getItemAtPosition(0));

        ViewDataTree view = Robolectric.buildActivity(ViewDataTree.class, pick(trees, 0)).setup().get();
        // The view button is enabled only once the photo download started by the screen has
        // finished in the background.
        waitFor(() -> view.findViewById(R.id.view).isEnabled());
        assertEquals(View.GONE, view.findViewById(R.id.edit).getVisibility());
        assertEquals("Mango", text(view, R.id.TL_common_name_eng));
        view.findViewById(R.id.view).performClick();
        GridImageGallery gallery = start(GridImageGallery.class);
        assertEquals(2, ((GridView) gallery.findViewById(R.id.gridview)).getAdapter().getCount());
        // Downloaded tree photos are stored under PCMC/Image/<tree id>/.
        assertTrue(photo("Image/A_1_103_1/02-06-2024-11-00-00_Whole Tree.jpg").length() > 0);

        AuditorCommentActivity comments = Robolectric.buildActivity(AuditorCommentActivity.class, pick(trees, 1)).setup().get();
        assertEquals("Girth looks smaller than recorded", text(comments, R.id.etauditcomm));
        assertEquals("", text(comments, R.id.etsurveycomm));
        assertEquals("Measure again", text(comments, R.id.etgencomment));
        assertFalse(comments.findViewById(R.id.etsurveycomm).isEnabled());
        // A whitespace-only comment is rejected with a toast and the screen stays open.
        type(comments, R.id.etauditcomm, " ");
        comments.findViewById(R.id.btn_save).performClick();
        assertEquals(str(R.string.valid_comments), ShadowToast.getTextOfLatestToast());
        type(comments, R.id.etauditcomm, "Girth is 1.2 m");
        comments.findViewById(R.id.btn_save).performClick();
        assertTrue(comments.isFinishing());

        // After the upload, the auditor comment is changed on the server and the general comment
        // keeps its earlier value.
        runUpload(startSync());
        JSONObject row = serverAudit("A_1_103_1");
        assertEquals("Girth is 1.2 m", row.getString("auditor_comment"));
        assertEquals("Measure again", row.getString("general_comment"));

        ListView plants = openList(R.id.layout_audit_plant);
        assertEquals(str(R.string.plant_tree_id) + " A_1_104_1 (Neem)", plants.getItemAtPosition(0));
        plants.performItemClick(null, 0, 0);
        ViewDataPlant plant = start(ViewDataPlant.class);
        waitFor(() -> plant.findViewById(R.id.view).isEnabled());
        assertTrue(photo("ImgPlant/A_1_104_1/01-07-2024-09-00-00_Whole Tree.jpg").length() > 0);
    }

    @Test
    public void surveyorRedoesAuditedTreeAndAnswers() throws Exception {
        login("surveyee", "Pcmc@1234");
        downloadWard(18.63, 73.79);
        DBController db = new DBController(context);
        ListView trees = openList(R.id.layout_audit);
        Intent open = pick(trees, 0);
        // For the surveyor the row opens in Edit mode, and the view button is hidden.
        assertEquals("Edit", open.getStringExtra("viewType"));
        ViewDataTree view = Robolectric.buildActivity(ViewDataTree.class, open).setup().get();
        assertEquals(View.GONE, view.findViewById(R.id.view).getVisibility());
        view.findViewById(R.id.edit).performClick();
        assertEquals(str(R.string.data_added), ShadowToast.getTextOfLatestToast());
        long featureid = open.getLongExtra("tfeatureid", 0);
        // Editing copies the tree into a local draft whose audit check returns "audit".
        assertEquals("audit", db.checkAudit(featureid));

        DraftSurveyFragment drafts = fragment(fromLanding(R.id.layout_reviewData, ReviewDataActivity.class), DraftSurveyFragment.class);
        ListView list = drafts.getView().findViewById(R.id.listview);
        View draft = list.getAdapter().getView(0, null, list);
        assertEquals(str(R.string.tree_id) + " A_1_103_1 (Mango)", ((TextView) draft.findViewById(R.id.surveyData)).getText().toString());
        popupItem(drafts, 0);
        TreeInformation form = start(TreeInformation.class);
        assertEquals("A_1_103_1", text(form, R.id.uniqueTreeID));
        // The form carries a new survey date rather than the server record's date.
        assertNotEquals("2024-06-02 11:00:00 AM", text(form, R.id.surveydate));
        type(form, R.id.girth, "1.2");
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), form.isFinishing());
        // Only the girth was retyped; survey number and plot area come over unchanged from the
        // audited record.
        assertEquals("1.2", db.fetchSurveyAttributeData(featureid).get(0).getGirth());
        assertEquals("45", db.fetchSurveyAttributeData(featureid).get(0).getSurveyNo());
        assertEquals("1200", db.fetchSurveyAttributeData(featureid).get(0).getPlotArea());

        AuditorCommentActivity comments = Robolectric.buildActivity(AuditorCommentActivity.class, pick(trees, 1)).setup().get();
        assertEquals("Girth looks smaller than recorded", text(comments, R.id.etauditcomm));
        // The surveyor can change only the surveyor comment; the auditor and general fields are
        // locked.
        assertFalse(comments.findViewById(R.id.etauditcomm).isEnabled());
        assertFalse(comments.findViewById(R.id.etgencomment).isEnabled());
        type(comments, R.id.etsurveycomm, "Measured again: 1.2 m");
        comments.findViewById(R.id.btn_save).performClick();
        assertEquals(str(R.string.data_sent_success), ShadowToast.getTextOfLatestToast());
        runUpload(startSync());
        assertEquals("Measured again: 1.2 m", serverAudit("A_1_103_1").getString("surveyor_comment"));
    }

    @Test
    public void onlyAPlantationReviewerReSurveysAPlantation() throws Exception {
        login("surveyee", "Pcmc@1234");
        downloadWard(18.63, 73.79);
        ViewDataPlant view = openPlant();
        waitFor(() -> view.findViewById(R.id.view).isEnabled());
        // The surveyee may view the plantation but gets no edit button.
        assertEquals(View.GONE, view.findViewById(R.id.edit).getVisibility());

        login("fieldstaff", "Pcmc@1234");
        downloadWard(18.63, 73.79);
        ViewDataPlant plant = openPlant();
        assertEquals(View.GONE, plant.findViewById(R.id.view).getVisibility());
        plant.findViewById(R.id.edit).performClick();
        assertEquals(str(R.string.data_added), ShadowToast.getTextOfLatestToast());
        DraftPlantFragment drafts = fragment(fromLanding(R.id.layout_reviewDataplant, ReviewDataPlantationActivity.class), DraftPlantFragment.class);
        assertEquals(1, ((ListView) drafts.getView().findViewById(R.id.listview)).getCount());
        // While its draft exists, the plantation no longer appears in the audit list.
        assertEquals(0, openList(R.id.layout_audit_plant).getCount());

        // Popup item 2 deletes the draft after confirmation, and the plantation can then be opened
        // and edited again.
        popupItem(drafts, 2);
        confirm();
        assertEquals(str(R.string.draft_deleted), ShadowToast.getTextOfLatestToast());
        ViewDataPlant again = openPlant();
        assertEquals("Neem", text(again, R.id.TL_common_name_eng));
        again.findViewById(R.id.edit).performClick();
        assertEquals(str(R.string.data_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBrokenOffPhotoIsNotKeptAndAFailedBatchEndsThePolling() throws Exception {
        login("auditor", "Pcmc@1234");
        downloadWard(18.63, 73.79);
        ListView trees = openList(R.id.layout_audit);
        ListView plants = openList(R.id.layout_audit_plant);
        HttpServer photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger batches = new AtomicInteger();
        // Paths under /Data/ send 10 bytes and then break the transfer. Every other request gets a
        // JSON reply listing one photo with an in-progress batch status. Requests whose query
        // starts with action=batch get status 500 and are counted.
        photos.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().startsWith("/Data/")) {
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(new byte[10]);
                ex.getResponseBody().flush();
                throw new IOException("connection dropped");  // the photo ends partway
            }
            boolean batch = ex.getRequestURI().getQuery().startsWith("action=batch");  // the batch request fails
            byte[] out = ("{\"mode\":\"batch\",\"status\":\"inprogress\",\"data\":"
                    + "[{\"photo_url\":\"Data/p.jpg\",\"photograph_name\":\"p.jpg\"}]}").getBytes("UTF-8");
            ex.sendResponseHeaders(batch ? 500 : 200, out.length);
            batches.addAndGet(batch ? 1 : 0);
            ex.getResponseBody().write(out);
            ex.close();
        });
        photos.start();
        CommonFunctions.SERVER_IP = "127.0.0.1:" + photos.getAddress().getPort();
        try {
            Robolectric.buildActivity(ViewDataTree.class, pick(trees, 0)).setup();
            waitFor(() -> batches.get() > 0);
            plants.performItemClick(null, 0, 0);
            start(ViewDataPlant.class);
            waitFor(() -> batches.get() > 1);
            // Keeps the main looper running for a while; a count of exactly 2 shows each screen
            // stopped polling after its single failed batch.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(2, batches.get());
            // The partly received photos must not be left on disk for either screen.
            assertFalse(photo("Image/A_1_103_1/p.jpg").exists());
            assertFalse(photo("ImgPlant/A_1_104_1/p.jpg").exists());
        } finally {
            photos.stop(0);
        }
    }

    private ViewDataPlant openPlant() {
        openList(R.id.layout_audit_plant).performItemClick(null, 0, 0);
        return start(ViewDataPlant.class);
    }

    /** Opens an audit tile's list screen and returns its list. */
    private ListView openList(int tile) {
        // The tree audit tile opens the tree map screen; any other tile opens the plantation one.
        Class<? extends Activity> type = tile == R.id.layout_audit ? CaptureDataAuditingMapActivity.class : CaptureDataAuditingPlantMapActivity.class;
        return fromLanding(tile, type).findViewById(R.id.listview);
    }

    /** The row a later audit download gets from the server for this tree. */
    private JSONObject serverAudit(String treeId) throws Exception {
        String sid = new DBController(context).getLoggedUser().getSessionid();
        // Asks the server for the audit rows of the logged-in user's session.
        JSONArray data = new JSONObject(post("IllegalTreeCuttingHandler.ashx?action=getCensusAuditData&device_id=" + sid, new JSONObject())).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (data.getJSONObject(i).getString("tree_id").equals(treeId)) {
                return data.getJSONObject(i);
            }
        }
        throw new AssertionError(treeId + " not on the server");
    }

    private static File photo(String path) {
        return new File(Environment.getExternalStorageDirectory(), "PCMC/" + path);
    }
}
