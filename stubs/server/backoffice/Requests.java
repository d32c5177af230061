// Local stand-in for the PCMC back office (which we don't have): tree-cutting, flex, transplant, illegal, compliance, BPMS requests.
package backoffice;

import static backoffice.BackOffice.obj;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches back-office actions by name against bo's in-memory rows and file map. The list and
 * picker actions filter rows and hand them to bo.page. The save actions add rows with fresh ids
 * and status "Submitted To Garden Admin"; compliance saves check every survey number before saving
 * any row. The assign and window-update actions overwrite status, surveyer_Assigned and
 * official_remark on the first row whose id matches. Unknown actions give null.
 */
final class Requests {
    static String handle(BackOffice bo, BackOffice.Req r) throws JSONException {
        switch (r.action) {
            case "getTreeCuttingDetails": case "getIllegalTreeCuttingDetails": case "getComplianceData": case "getBPMSData":
                return bo.page(r, list(bo, r));
            case "getSurveyorList": return surveyors(bo, r);
            case "getImageData": return images(bo, r);
            case "saveTreeCuttingRequest":
                return submit(bo, r, obj("tcr_id", bo.newId(), "attachment_id", bo.newId(), "request_type", r.body.getString("request_type"),
                        "zone_number", r.body.optString("zone"), "ward_number", r.body.optString("ward"), "application_date", r.body.optString("request_date"),
                        "latitude", r.body.optString("latitude"), "longitude", r.body.optString("longitude")));
            case "saveIllegalTreeCuttingDetails": return saveIllegal(bo, r);
            case "saveComplianceFormData":
                JSONArray a = new JSONArray(r.body.getString("data"));
                for (int i = 0; i < a.length(); i++) if (!surveyNumberExists(bo, a.getJSONObject(i).optString("survey_number"))) return "Survey Number Does Not Exist";
                for (int i = 0; i < a.length(); i++) submit(bo, r, a.getJSONObject(i).put("tcf_id", bo.newId()).put("request_type", "Tree_Compliance_Request"));
                return "SUCCESS";
            case "assignComplianceSurveyor": case "updateComplianceWindowData": case "IllegalTC_assignSurveyor":
            case "updateIllegalTreeCuttingWindowData": case "assignTreeCuttingSurveyor": case "updateTreeCuttingWindowData":
                return update(bo, r.body);
            default: return null;
        }
    }

    // request_type from the body; userBasedResult = the caller's own requests; field_officer = requests assigned to him.
    // Transplant rows follow the creator and surveyor of their cutting request.
    private static List<JSONObject> list(BackOffice bo, BackOffice.Req r) throws JSONException {
        String type = r.body.optString("request_type"), officer = r.body.isNull("field_officer") ? null : r.body.getString("field_officer");
        boolean mine = "true".equals(r.q.get("userBasedResult")), transplant = type.equals("Tree_Cutting_Request_Transplant");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : bo.rows(transplant ? "transplants" : "requests")) {
            JSONObject req = transplant ? bo.find("requests", "tcr_id", row.getString("tcr_id")) : row;
            if (!type.equals(row.optString("request_type")) || req == null) continue;
            if (mine && !r.userName().equals(req.optString("user_id")) || officer != null && !officer.equals(req.optString("surveyer_Assigned"))) continue;
            out.add(row);
        }
        return out;
    }

    // Land survey numbers the back office knows: those of its census trees and plantations ("NA" = none).
    private static boolean surveyNumberExists(BackOffice bo, String no) throws JSONException {
        return !no.equals("NA") && (bo.find("census", "survey_no", no) != null || bo.find("plantations", "survey_no", no) != null);
    }

    private static String surveyors(BackOffice bo, BackOffice.Req r) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : bo.rows("users")) {
            for (String f : u.getString("functionality_name").split(",")) {
                if (f.trim().endsWith("Surveyor List") && !f.trim().startsWith("Census Audit")) {
                    out.add(obj("surveyor_name", u.getString("fullname"), "user_id", u.getString("user_name")));
                    break;
                }
            }
        }
        return bo.page(r, out);
    }

    private static String imageDir(JSONObject req) throws JSONException {
        return "Data/" + req.getString("request_type") + "/Images/" + req.getString("tcr_id") + "/" + req.getString("attachment_id") + "/";
    }

    private static String images(BackOffice bo, BackOffice.Req r) throws JSONException {
        JSONObject req = bo.find("requests", "attachment_id", r.body.optString("attachment_id"));
        List<JSONObject> out = new ArrayList<>();
        String dir = req == null ? null : imageDir(req);
        if (dir != null) for (String k : bo.files.keySet()) {
            if (k.startsWith(dir)) out.add(obj("attachment_type", "Images", "attachment_path", k.substring(dir.length())));
        }
        return bo.page(r, out);
    }

    // Part JSONData + photos named Image<n>$fuf_ITCP_Image<n>^!fstITCPUploadImage.jpg, kept as Image<n>$fuf_ITCP_Image<n>.jpg.
    private static String saveIllegal(BackOffice bo, BackOffice.Req r) throws JSONException {
        JSONObject req = new JSONObject(r.form("JSONData"));
        req.put("tcr_id", bo.newId()).put("attachment_id", bo.newId()).put("request_type", "Illegal_Tree_Cutting_Request");
        for (BackOffice.Part p : r.parts) if (p.file != null) bo.files.put(imageDir(req) + BackOffice.baseName(p.file).replaceAll("\\^![^.]*", ""), p.data);
        return submit(bo, r, req);
    }

    private static String submit(BackOffice bo, BackOffice.Req r, JSONObject req) throws JSONException {
        bo.add("requests", req.put("user_id", r.userName()).put("status", "Submitted To Garden Admin").put("official_remark", "").put("surveyer_Assigned", ""));
        return "SUCCESS";
    }

    // Assign (tcr_id, surveyer_Assigned, status) or window update (tcr_id / tcf_id, official_remark, status, user_id).
    private static String update(BackOffice bo, JSONObject b) throws JSONException {
        String id = b.has("tcf_id") ? b.getString("tcf_id") : b.optString("tcr_id");
        for (JSONObject req : bo.rows("requests")) {
            if (id.equals(req.optString("tcr_id", req.optString("tcf_id")))) {
                for (String k : new String[]{"status", "surveyer_Assigned", "official_remark"}) if (b.has(k)) req.put(k, b.get(k));
                return "SUCCESS";
            }
        }
        return "Request not found";
    }
}
