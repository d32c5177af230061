// Local stand-in for the PCMC back office (which we don't have): census / plantation uploads, photos, audits, transplant links.
package backoffice;

import static backoffice.BackOffice.obj;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches census, plantation and audit actions against bo's in-memory rows and file map. An
 * upload inserts a record, or merges it into the row with the same tree_id, and stores its photos
 * under a folder for that tree. Audit comments are created or updated per tree, and the listings
 * go through bo.page. Linking fills the first unlinked transplant row of a request, and unknown
 * actions give null.
 */
final class Survey {
    private static final String CENSUS_IMAGES = "Data/CensusImages/", PLANT_IMAGES = "Data/PlantImages/";

    static String handle(BackOffice bo, BackOffice.Req r) throws JSONException, UnsupportedEncodingException {
        switch (r.action) {
            case "uploadCensusData": return upload(bo, r, "census", CENSUS_IMAGES);
            case "uploadPlantationData": return upload(bo, r, "plantations", PLANT_IMAGES);
            case "uploadAuditComments": return auditComments(bo, r);
            case "getCensusAuditData": return audits(bo, r);
            case "getCensusImageData": return photos(bo, r, CENSUS_IMAGES);
            case "getPlantImageData": return photos(bo, r, PLANT_IMAGES);
            case "linknewtreeid": return linkNewTree(bo, r.data());
            default: return null;
        }
    }

    // Form field "data" = one record with the download row keys; file parts = its photos. Same tree_id updates the record.
    private static String upload(BackOffice bo, BackOffice.Req r, String list, String images) throws JSONException {
        JSONObject rec = new JSONObject(r.form("data"));
        String id = rec.getString("tree_id");
        JSONObject old = bo.find(list, "tree_id", id);
        if (old == null) bo.add(list, rec);
        else for (Iterator<String> it = rec.keys(); it.hasNext(); ) {
            String k = it.next();
            old.put(k, rec.get(k));
        }
        for (BackOffice.Part p : r.parts) if (p.file != null) bo.files.put(images + id + "/" + BackOffice.baseName(p.file), p.data);
        return "SUCCESS";
    }

    private static String auditComments(BackOffice bo, BackOffice.Req r) throws JSONException {
        JSONArray a = new JSONArray(r.form("data"));
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i), row = bo.find("audits", "tree_id", o.getString("tree_id"));
            if (row == null) {
                row = obj("tree_id", o.getString("tree_id"), "auditor", r.userName(), "auditor_comment", "", "surveyor_comment", "", "general_comment", "");
                bo.add("audits", row);
            }
            for (String k : new String[]{"auditor_comment", "surveyor_comment", "general_comment"}) if (o.has(k)) row.put(k, o.get(k));
        }
        return "SUCCESS";
    }

    // Rows = the audited census tree + its audit fields; auditor (userBasedResult) or field officer filter.
    private static String audits(BackOffice bo, BackOffice.Req r) throws JSONException {
        boolean mine = "true".equals(r.q.get("userBasedResult"));
        String officer = r.body.isNull("field_officer") ? null : r.body.getString("field_officer");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : bo.rows("audits")) {
            JSONObject t = bo.find("census", "tree_id", a.getString("tree_id"));
            if (t == null || mine && !a.optString("auditor").equals(r.userName()) || officer != null && !officer.equals(t.optString("officer_name"))) continue;
            JSONObject row = new JSONObject(t.toString());
            for (Iterator<String> it = a.keys(); it.hasNext(); ) {
                String k = it.next();
                row.put(k, a.get(k));
            }
            out.add(row);
        }
        return bo.page(r, out);
    }

    private static String photos(BackOffice bo, BackOffice.Req r, String images) throws UnsupportedEncodingException {
        String dir = images + r.body.optString("tree_id") + "/";
        List<JSONObject> out = new ArrayList<>();
        for (String k : bo.files.keySet()) {
            String name = k.substring(Math.min(dir.length(), k.length()));
            if (k.startsWith(dir) && !name.contains("/")) out.add(obj("photo_url", dir + URLEncoder.encode(name, "UTF-8").replace("+", "%20"), "photograph_name", name));
        }
        return bo.page(r, out);
    }

    // Marks the next not yet linked transplant row of the request with the new tree recorded by the surveyor.
    private static String linkNewTree(BackOffice bo, JSONObject d) throws JSONException {
        for (JSONObject t : bo.rows("transplants")) {
            if (t.getString("tcr_id").equals(d.optString("tcr_id")) && t.optString("newtree_id").isEmpty()) {
                t.put("newtree_id", d.getString("newtree_id")).put("new_latitude", d.optString("latitude")).put("new_longitude", d.optString("longitude"))
                        .put("new_zone", d.optString("zone")).put("new_ward", d.optString("ward")).put("status", "Transplanted");
                return "SUCCESS";
            }
        }
        return "Request not found";
    }
}
