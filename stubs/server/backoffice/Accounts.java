// Local stand-in for the PCMC back office (which we don't have): AndroidLoginServiceHandler and OTPFormHandler.
package backoffice;

import static backoffice.BackOffice.obj;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();

    static String handle(BackOffice bo, BackOffice.Req r) throws JSONException {
        switch (r.action) {
            case "validateUserFromMobileAppLogin": return login(bo, r.data());
            case "loginSuccessfully": return bo.sessions.containsKey(r.data().optString("session_id")) ? "SUCCESS" : "InvalidSession";
            case "logout":
                bo.sessions.remove(r.sid);
                return "logged out successfully";
            case "sendAndSave_otp": return sendOtp(bo, r.data(), r.body.optString("ifupdate").equals("true"));
            case "registerUserFromMobileApp": return register(bo, r.data());
            case "resetPasswordFromMobileApp": return reset(bo, r.data());
            case "getZoneWardData": return zoneWard(bo, r.data());
            case "downloadWardBoundary": return bo.page(r, wardRows(bo, "wards", r.data()));
            case "downloadWardDataAndTile": return bo.page(r, wardRows(bo, "census", r.data()));
            case "downloadPlantationData": return bo.page(r, wardRows(bo, "plantations", r.data()));
            default: return null;
        }
    }

    // Reply data[0..9] as MainActivity reads them; the library follows in ?query=batch pages (all 22 keys).
    private static String login(BackOffice bo, JSONObject d) throws JSONException {
        JSONObject u = bo.find("users", "user_name", d.optString("u_name"));
        if (u == null || !u.getString("password").equals(d.optString("u_password"))) return "namepasswordnotmatched";
        if (u.optBoolean("blocked")) return "blockeduser";
        if (u.optBoolean("logged_in_elsewhere")) return "User allready logged in";
        if (u.optString("functionality_name").trim().isEmpty()) return "noroleassigned";
        bo.sessions.values().remove(u);
        String sid = UUID.randomUUID().toString().replace("-", "");
        bo.sessions.put(sid, u);
        List<JSONObject> user = Arrays.asList(obj("user_id", u.getString("user_id")), obj("fullname", u.getString("fullname")),
                obj("telephone_number", u.getString("telephone_number")), obj("email", u.getString("email")),
                obj("address", u.getString("address")), obj("role_id", u.getString("role_id")),
                obj("seq_number", String.valueOf(seq(bo, u))), obj("functionality_name", u.getString("functionality_name")),
                obj("session_id", sid), obj("land_ownership_details", bo.state.getString("land_ownership_details")));
        return bo.page(sid + "AndroidLoginServiceHandler", bo.rows("library"), BackOffice.LIBRARY_PAGE, user);
    }

    // Highest sequence in the user's census tree ids (zone_ward_userid_seq), so a reinstall does not reuse ids.
    private static int seq(BackOffice bo, JSONObject u) throws JSONException {
        int seq = Integer.parseInt(u.getString("seq_number"));
        for (JSONObject t : bo.rows("census")) {
            String[] p = t.getString("tree_id").split("_");
            if (p.length == 4 && p[2].equals(u.getString("user_id")) && p[3].matches("\\d{1,9}")) seq = Math.max(seq, Integer.parseInt(p[3]));
        }
        return seq;
    }

    private static String sendOtp(BackOffice bo, JSONObject d, boolean existingUser) throws JSONException {
        String phone = d.optString("phone_num");
        JSONObject u = bo.find("users", "telephone_number", phone);
        if (!existingUser && u != null) return "PHONEEXIST";
        if (existingUser && (u == null || !u.getString("user_name").equals(d.optString("username")))) return "usernotfound";
        String otp = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        bo.otps.put(phone, otp);
        System.out.println("OTP " + otp + " sent to " + phone);
        return "SUCCESS";
    }

    private static String register(BackOffice bo, JSONObject d) throws JSONException {
        String phone = d.optString("phone");
        if (!d.optString("otp").equals(bo.otps.get(phone))) return "INVALID_OTP";
        if (bo.find("users", "user_name", d.optString("username")) != null) return "USERNAME_EXIST";
        if (bo.find("users", "email", d.optString("emailaddress")) != null) return "EMAILEXIST";
        if (bo.find("users", "telephone_number", phone) != null) return "PHONEEXIST";
        bo.otps.remove(phone);
        int id = 0;
        for (JSONObject u : bo.rows("users")) id = Math.max(id, Integer.parseInt(u.getString("user_id")));
        bo.add("users", obj("user_id", String.valueOf(id + 1), "user_name", d.getString("username"), "password", d.getString("password"),
                "fullname", d.optString("fname") + " " + d.optString("lname"), "telephone_number", phone,
                "email", d.optString("emailaddress"), "address", d.optString("address"), "gender", d.optString("gender"),
                "role_id", "EXTERNAL", "seq_number", "0", "functionality_name", bo.state.getString("external_functionality")));
        return "SUCCESS";
    }

    private static String reset(BackOffice bo, JSONObject d) throws JSONException {
        JSONObject u = bo.find("users", "user_name", d.optString("u_name"));
        String phone = d.optString("telephone_number");
        if (u == null || !u.getString("telephone_number").equals(phone)) return "usernotfound";
        if (!d.optString("otp").equals(bo.otps.get(phone))) return "INVALID_OTP";
        bo.otps.remove(phone);
        u.put("password", d.getString("u_password"));
        return "SUCCESS";
    }

    private static String zoneWard(BackOffice bo, JSONObject d) throws JSONException {
        double lat = Double.parseDouble(d.getString("lat")), lon = Double.parseDouble(d.getString("lon"));
        JSONArray out = new JSONArray();
        for (JSONObject w : bo.rows("wards")) {
            if (inside(w.getString("boundary"), lon, lat)) {
                out.put(obj("zone_no", w.getString("zone_no"), "ward_no", w.getString("ward_no")));
                break;
            }
        }
        return obj("data", out).toString();
    }

    // Ray casting over a ring "lon lat,lon lat,...".
    static boolean inside(String ring, double x, double y) {
        String[] p = ring.split(",");
        boolean in = false;
        for (int i = 0, j = p.length - 1; i < p.length; j = i++) {
            String[] a = p[i].trim().split("\\s+"), b = p[j].trim().split("\\s+");
            double xi = Double.parseDouble(a[0]), yi = Double.parseDouble(a[1]), xj = Double.parseDouble(b[0]), yj = Double.parseDouble(b[1]);
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    private static List<JSONObject> wardRows(BackOffice bo, String name, JSONObject d) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : bo.rows(name)) {
            if (o.getString("zone_no").equals(d.optString("zone_no")) && o.getString("ward_no").equals(d.optString("ward_no"))) out.add(o);
        }
        return out;
    }
}
