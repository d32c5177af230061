/*
 * CENSUS and PLANTATION each key their records by featureid and carry a status text such as draft,
 * completed, downloaded or uploaded. An stype of "census" selects the census tables and any other
 * value selects the plantation ones. saveRows merges server payloads by tree_id without
 * overwriting local draft or completed rows. editForAudit turns a downloaded or uploaded row into
 * a draft and keeps a JSON snapshot in original, which discardAuditDraft restores. Photos live in
 * two media tables linked by featureid, and the query helpers open the database per call, close
 * their cursors and turn SQL NULL into "".
 */
package com.mivivan.pcmc.pcmcsurveyapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.mivivan.pcmc.pcmcsurveyapp.domain.Attribute;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Feature;
import com.mivivan.pcmc.pcmcsurveyapp.domain.Media;
import com.mivivan.pcmc.pcmcsurveyapp.domain.ProjectSpatialDataDto;
import com.mivivan.pcmc.pcmcsurveyapp.domain.TreeLibrary;
import com.mivivan.pcmc.pcmcsurveyapp.domain.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's SQLite store: logged user, tree library, lookups, downloaded wards and the census,
 * plantation and audit records with their photos. Table layout: onCreate.
 */
public class DBController extends SQLiteOpenHelper {

    /**
     * Every DBController instance opens or creates this one database file.
     */
    private static final String DATABASE_NAME = "PCMC.db";
    /**
     * Raising it makes SQLiteOpenHelper call onUpgrade on existing installs, so every schema
     * change in onCreate also needs a matching onUpgrade step.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Put first in the dropdown lists from selectList; fetchLandowner also leaves out stored land
     * owners equal to it.
     */
    private static final String SELECT = "--Select--";

    /** Census columns, equal to the keys of the census rows the server sends and receives. */
    static final String[] CENSUS_KEYS = {"tree_id", "zone_no", "ward_no", "officer_name", "address", "building_name",
            "street_name", "locality", "landmark", "tree_class", "family", "scientific_name", "common_english_name",
            "common_marathi_name", "common_hindi_name", "girth", "height", "diameter", "plot_area", "survey_no",
            "scope_of_plantation", "tree_condition", "ownership", "category", "capacity", "tree_use", "remarks",
            "comments", "latitude", "longitude", "survey_date", "photo_id", "audit"};
    /**
     * Audit comment columns, present only in CENSUS; comment_status tracks whether local edits to
     * them still wait for upload.
     */
    static final String[] COMMENT_KEYS = {"auditor_comment", "surveyor_comment", "general_comment"};
    /** Plantation columns, equal to the keys of the plantation rows. */
    static final String[] PLANT_KEYS = {"tree_id", "zone_no", "ward_no", "tree_class", "family", "scientific_name",
            "common_english_name", "common_marathi_name", "common_hindi_name", "comments", "latitude", "longitude",
            "survey_date", "plot_area", "survey_no", "scope_of_plantation", "photo_id", "land_owner", "capture_date"};
    /**
     * Library columns after the sid key, all TEXT; fetchTreeLibData reads them back by name.
     */
    static final String[] LIBRARY_COLS = {"scientific_name", "author_name", "common_english_name", "common_marathi_name",
            "common_hindi_name", "family", "tree_class", "habit", "origin", "iucn_status", "crown_cover",
            "pollution_tolerance", "wood_density", "growth_rate", "flowering_season", "flower_color", "tree_type",
            "use_of_wood", "commercial_use", "medicinal_use", "edible_use", "use_of_tree", "nat_capacity",
            "economical_use", "ecological_use", "aesthetic_use", "religious_use", "social_use"};
    /**
     * Column list shared by both photo tables; the AUTOINCREMENT key also makes SQLite create
     * sqlite_sequence, which getNewSeqId and updateSeqId rely on.
     */
    static final String MEDIA_COLS = " (media_id INTEGER PRIMARY KEY AUTOINCREMENT, featureid INTEGER, media_path TEXT,"
            + " media_type TEXT, attribid_1 TEXT, attribid_2 TEXT, photo_id TEXT, tree_id TEXT, upload_date TEXT)";
    /**
     * Each row starts with a lookup type followed by its names; for example, the capacity row
     * stores three LOOKUP rows (Low, Medium, High), and lookup keeps that order by sorting on
     * rowid.
     */
    static final String[][] LOOKUPS = {
            {"remarks", "Healthy", "Needs Pruning", "Needs Protection", "Dead Tree"},
            {"conditions", "Good", "Average", "Poor", "Dead"},
            {"ownership", "Government", "Private", "Semi Government", "Others"},
            {"category", "Heritage Tree", "Rare Tree", "Common Tree", "Others"},
            {"treeuse", "Shade", "Fruit", "Medicinal", "Ornamental", "Timber"},
            {"capacity", "Low", "Medium", "High"}};
    /**
     * Seed zone-ward pairs; checkAllWardBoundaries expects a boundary for each of them.
     */
    static final String[][] ZONEWARDS = {{"A", "1"}, {"A", "2"}, {"B", "3"}, {"B", "4"}};

    public DBController(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The loop adds ROLE1 to ROLE25 as TEXT columns, for example ", ROLE1 TEXT, ROLE2 TEXT",
        // and getLoggedUser reads each of them by name.
        String user = "CREATE TABLE USER (USER_NAME TEXT, PASSWORD TEXT, USER_ID TEXT, ROLE_ID TEXT, ROLE_NAME TEXT, SESSION_ID TEXT";
        for (int i = 1; i <= 25; i++) {
            user += ", ROLE" + i + " TEXT";
        }
        db.execSQL(user + ", UNAME TEXT, UMOBILE TEXT, UADDRESS TEXT)");
        // columns() supplies the leading comma, so each call must follow a column already in the
        // list, here sid.
        db.execSQL("CREATE TABLE TREELIBRARY (sid INTEGER PRIMARY KEY" + columns(LIBRARY_COLS) + ")");
        db.execSQL("CREATE TABLE LANDOWNER (name TEXT)");
        db.execSQL("CREATE TABLE ZONEWARD (zone_no TEXT, ward_no TEXT)");
        db.execSQL("CREATE TABLE LOOKUP (type TEXT, name TEXT)");
        db.execSQL("CREATE TABLE PROJECT_SPATIAL_DATA (zone_no TEXT, ward_no TEXT)");
        db.execSQL("CREATE TABLE WARD_BOUNDARY (zone_no TEXT, ward_no TEXT, boundary TEXT)");
        // Besides the key columns: status is the sync state, saved_on the local save time in
        // milliseconds, audit_data marks rows from audit data, comment_status is '', 'pending' or
        // 'uploaded', and original holds the snapshot taken before an audit edit.
        db.execSQL("CREATE TABLE CENSUS (featureid INTEGER PRIMARY KEY" + columns(CENSUS_KEYS) + columns(COMMENT_KEYS)
                + ", status TEXT, saved_on INTEGER, audit_data INTEGER DEFAULT 0, comment_status TEXT DEFAULT '', original TEXT)");
        db.execSQL("CREATE TABLE CENSUS_MEDIA" + MEDIA_COLS);
        // PLANTATION has no saved_on, audit or comment columns, so census-only queries can't be
        // pointed at it.
        db.execSQL("CREATE TABLE PLANTATION (featureid INTEGER PRIMARY KEY" + columns(PLANT_KEYS) + ", status TEXT, original TEXT)");
        db.execSQL("CREATE TABLE PLANT_MEDIA" + MEDIA_COLS);
        // Seed rows are inserted only at creation; onUpgrade doesn't add them again.
        for (String[] zw : ZONEWARDS) {
            db.execSQL("INSERT INTO ZONEWARD (zone_no, ward_no) VALUES (?,?)", zw);
        }
        for (String[] list : LOOKUPS) {
            for (int i = 1; i < list.length; i++) {
                db.execSQL("INSERT INTO LOOKUP (type, name) VALUES (?,?)", new String[]{list[0], list[i]});
            }
        }
    }

    /**
     * The steps add up: a version 1 database gets both ALTERs and version 2 gets only the second,
     * while a fresh install at version 3 never comes here because onCreate already has both
     * original columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE CENSUS ADD COLUMN original TEXT");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE PLANTATION ADD COLUMN original TEXT");
        }
    }

    /**
     * For example, {"a","b"} gives ", a TEXT, b TEXT".
     */
    private static String columns(String[] cols) {
        return ", " + TextUtils.join(" TEXT, ", cols) + " TEXT";
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column, so
     * every name read must be among the query's columns.
     */
    private static String col(Cursor c, String name) {
        return c.getString(c.getColumnIndexOrThrow(name));
    }

    /**
     * A JSON null and a missing key both give "", and other values become text, so 12.5 gives
     * "12.5".
     */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }

    /**
     * A null id becomes the text "null", which matches no featureid.
     */
    private static String[] args(Long id) {
        return new String[]{String.valueOf(id)};
    }

    /** First column of every row, null as "". */
    private List<String> list(String sql, String... args) {
        List<String> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        while (c.moveToNext()) {
            list.add(c.isNull(0) ? "" : c.getString(0));
        }
        c.close();
        return list;
    }

    /**
     * The placeholder goes to index 0, so an empty query still gives a one-entry list and real
     * values start at index 1.
     */
    private List<String> selectList(String sql, String... args) {
        List<String> list = list(sql, args);
        list.add(0, SELECT);
        return list;
    }

    /** Columns of the first row, null as ""; empty when there is no row. */
    private List<String> row(String sql, String... args) {
        List<String> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                list.add(c.isNull(i) ? "" : c.getString(i));
            }
        }
        c.close();
        return list;
    }

    /**
     * SQL NULL, an empty string and no row all come back as "", so callers can't tell them apart.
     */
    private String value(String sql, String... args) {
        List<String> list = list(sql, args);
        return list.isEmpty() ? "" : list.get(0);
    }

    /**
     * A null where counts every row; table may carry an alias, as checkAllWardBoundaries passes
     * "ZONEWARD z".
     */
    private long count(String table, String where, String... args) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), table, where, args);
    }

    /**
     * Every stype other than "census", including "plant", maps to PLANTATION.
     */
    private static String featureTable(String stype) {
        return stype.equals("census") ? "CENSUS" : "PLANTATION";
    }

    private static String[] keys(String stype) {
        return stype.equals("census") ? CENSUS_KEYS : PLANT_KEYS;
    }

    private static String mediaTable(String stype) {
        // Unlike featureTable, only "plant" maps to PLANT_MEDIA, and any other value gives null,
        // which DeleteMedia checks for.
        return stype.equals("census") ? "CENSUS_MEDIA" : stype.equals("plant") ? "PLANT_MEDIA" : null;
    }

    /* ---------------- user ---------------- */

    public User getLoggedUser() {
        // Reads only the first USER row and returns null when the table is empty; ROLE_NAME,
        // UNAME, UMOBILE and UADDRESS are not copied into the User.
        User user = null;
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM USER", null);
        if (c.moveToFirst()) {
            user = new User();
            user.setUserName(col(c, "USER_NAME"));
            user.setPassword(col(c, "PASSWORD"));
            user.setUserId(col(c, "USER_ID"));
            user.setRoleId(col(c, "ROLE_ID"));
            user.setSessionid(col(c, "SESSION_ID"));
            user.setRole1(col(c, "ROLE1"));
            user.setRole2(col(c, "ROLE2"));
            user.setRole3(col(c, "ROLE3"));
            user.setRole4(col(c, "ROLE4"));
            user.setRole5(col(c, "ROLE5"));
            user.setRole6(col(c, "ROLE6"));
            user.setRole7(col(c, "ROLE7"));
            user.setRole8(col(c, "ROLE8"));
            user.setRole9(col(c, "ROLE9"));
            user.setRole10(col(c, "ROLE10"));
            user.setRole11(col(c, "ROLE11"));
            user.setRole12(col(c, "ROLE12"));
            user.setRole13(col(c, "ROLE13"));
            user.setRole14(col(c, "ROLE14"));
            user.setRole15(col(c, "ROLE15"));
            user.setRole16(col(c, "ROLE16"));
            user.setRole17(col(c, "ROLE17"));
            user.setRole18(col(c, "ROLE18"));
            user.setRole19(col(c, "ROLE19"));
            user.setRole20(col(c, "ROLE20"));
            user.setRole21(col(c, "ROLE21"));
            user.setRole22(col(c, "ROLE22"));
            user.setRole23(col(c, "ROLE23"));
            user.setRole24(col(c, "ROLE24"));
            user.setRole25(col(c, "ROLE25"));
        }
        c.close();
        return user;
    }

    /** Stores the logged user, replacing the previous one. */
    public void InsertUserVal(List<ContentValues> valueList, String tableName) {
        // Deletes every row of tableName before inserting, so only the rows of valueList remain;
        // the delete and the inserts run as separate statements without a transaction.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(tableName, null, null);
        for (ContentValues values : valueList) {
            db.insert(tableName, null, values);
        }
    }

    public void InsertValues(List<ContentValues> valueList, String tableName) {
        // With CONFLICT_REPLACE, a row whose primary key already exists, such as a TREELIBRARY
        // sid, replaces the old row instead of failing; tables without a key just gain rows.
        SQLiteDatabase db = getWritableDatabase();
        for (ContentValues values : valueList) {
            db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public boolean IsLibraryAttributeValue() {
        // True once any library row exists.
        return count("TREELIBRARY", null) > 0;
    }

    /** [login name, server user id] */
    public List<String> fetchUserName() {
        return row("SELECT USER_NAME, USER_ID FROM USER");
    }

    public Long getNewSeqId() {
        // Reads the counter stored under the name SEQ_COUNT in SQLite's sequence table. With no
        // such row the value is "" and the result is 1; with 41 stored the result is 42. Nothing
        // is written here, so callers must pass the number they used to updateSeqId.
        String seq = value("SELECT MAX(CAST(seq AS INTEGER)) FROM sqlite_sequence WHERE name='SEQ_COUNT'");
        return (seq.equals("") ? 0 : Long.parseLong(seq)) + 1;
    }

    public void updateSeqId(Long seq) {
        ContentValues values = new ContentValues();
        values.put("seq", seq);
        SQLiteDatabase db = getWritableDatabase();
        // update returns 0 when no SEQ_COUNT row exists yet, and only then is the row inserted.
        if (db.update("sqlite_sequence", values, "name=?", new String[]{"SEQ_COUNT"}) == 0) {
            values.put("name", "SEQ_COUNT");
            db.insert("sqlite_sequence", null, values);
        }
    }

    /** Clears the user and everything downloaded or recorded for the session. */
    public void removeLoggedUser() {
        // TREELIBRARY, ZONEWARD and LOOKUP are kept, so the library and the seed lists survive a
        // logout.
        SQLiteDatabase db = getWritableDatabase();
        for (String table : new String[]{"USER", "LANDOWNER", "PROJECT_SPATIAL_DATA", "WARD_BOUNDARY", "CENSUS",
                "CENSUS_MEDIA", "PLANTATION", "PLANT_MEDIA"}) {
            db.delete(table, null, null);
        }
    }

    public boolean checkPendingDraftAndCompletedRecordsToSync() {
        // A census row also counts when only its audit comments wait for upload.
        String pending = "status IN ('draft','completed')";
        return count("CENSUS", pending + " OR comment_status='pending'") + count("PLANTATION", pending) > 0;
    }

    /* ---------------- zones, wards, downloads ---------------- */

    public List<String> fetchZonename() {
        // Zones come out sorted and distinct; fetchWardName keeps the seed order through rowid.
        return selectList("SELECT DISTINCT zone_no FROM ZONEWARD ORDER BY zone_no");
    }

    public List<String> fetchWardName(String zone) {
        return selectList("SELECT ward_no FROM ZONEWARD WHERE zone_no=? ORDER BY rowid", zone);
    }

    /** One "zone-ward-lon lat,lon lat,..." string per downloaded ward boundary. */
    public List<String> fetchZoneboundary() {
        // A NULL boundary would make the whole concatenation NULL and list() would turn it into
        // ""; saveWardBoundData stores "" rather than NULL.
        return list("SELECT zone_no || '-' || ward_no || '-' || boundary FROM WARD_BOUNDARY");
    }

    /** True when every ward of the zone list has a stored boundary. */
    public boolean checkAllWardBoundaries() {
        // Counts the seed pairs with no matching boundary row; the result is true only when that
        // count is zero.
        return count("ZONEWARD z", "NOT EXISTS (SELECT 1 FROM WARD_BOUNDARY b WHERE b.zone_no=z.zone_no AND b.ward_no=z.ward_no)") == 0;
    }

    public boolean checkWardAvailability() {
        return count("PROJECT_SPATIAL_DATA", null) > 0;
    }

    public boolean checkSpecificWardAvailability(String zone, String ward) {
        return count("PROJECT_SPATIAL_DATA", "zone_no=? AND ward_no=?", zone, ward) > 0;
    }

    public void saveSPProjectData(String zone, String ward) {
        // The insert is skipped when the pair is already stored, so each zone-ward pair appears
        // once.
        if (!checkSpecificWardAvailability(zone, ward)) {
            ContentValues values = new ContentValues();
            values.put("zone_no", zone);
            values.put("ward_no", ward);
            getWritableDatabase().insert("PROJECT_SPATIAL_DATA", null, values);
        }
    }

    public List<ProjectSpatialDataDto> getProjectSpatialData() {
        List<ProjectSpatialDataDto> list = new ArrayList<>();
        // Only the row count carries information: each row becomes an empty ProjectSpatialDataDto.
        Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM PROJECT_SPATIAL_DATA", null);
        while (c.moveToNext()) {
            list.add(new ProjectSpatialDataDto());
        }
        c.close();
        return list;
    }

    public boolean saveWardBoundData(String json, String zone, String ward) {
        try {
            JSONArray data = new JSONObject(json).getJSONArray("data");
            SQLiteDatabase db = getWritableDatabase();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                ContentValues values = new ContentValues();
                // Items without zone_no or ward_no fall back to the zone and ward passed in.
                values.put("zone_no", obj.isNull("zone_no") ? zone : obj.getString("zone_no"));
                values.put("ward_no", obj.isNull("ward_no") ? ward : obj.getString("ward_no"));
                values.put("boundary", str(obj, "boundary"));
                // Deleting the pair's old boundary first keeps one row per pair, the last one in
                // the payload.
                db.delete("WARD_BOUNDARY", "zone_no=? AND ward_no=?",
                        new String[]{values.getAsString("zone_no"), values.getAsString("ward_no")});
                db.insert("WARD_BOUNDARY", null, values);
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean saveProjectData(String json) {
        return saveRows("CENSUS", CENSUS_KEYS, json, false);
    }

    public boolean saveAuditData(String json) {
        return saveRows("CENSUS", CENSUS_KEYS, json, true);
    }

    public boolean savePlantData(String json) {
        return saveRows("PLANTATION", PLANT_KEYS, json, false);
    }

    /**
     * Upserts the data[] rows by tree_id as "downloaded". Local drafts/completed rows keep their
     * attributes; audit rows also carry the comments unless local ones wait for upload.
     */
    private boolean saveRows(String table, String[] keys, String json, boolean audit) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            JSONArray data = new JSONObject(json).getJSONArray("data");
            // The next featureid is one past the highest id below 1000000000, so ids at or above
            // that value don't move the counter; ids 5 and 1000000007 give 6, and an empty table
            // gives 1.
            long next = Long.parseLong(value("SELECT IFNULL(MAX(featureid),0)+1 FROM " + table + " WHERE featureid<1000000000"));
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                ContentValues values = new ContentValues();
                for (String key : keys) {
                    // Every key is copied, with absent or null ones as "", so the server row
                    // replaces all attributes of a downloaded row.
                    values.put(key, str(obj, key));
                }
                values.put("status", "downloaded");
                String[] treeid = {values.getAsString("tree_id")};
                // exists is taken before the clear below, so a local draft or completed row is
                // still found and never inserted a second time.
                boolean exists = count(table, "tree_id=?", treeid) > 0;
                if (count(table, "tree_id=? AND status IN ('draft','completed')", treeid) > 0) {
                    // Clearing drops the server attributes and the downloaded status, leaving the
                    // local row as the user left it.
                    values.clear();
                }
                if (audit) {
                    // audit_data is set even on local drafts, so they appear in
                    // fetchAuditFeatures.
                    values.put("audit_data", 1);
                    // Pending comments are local edits not yet uploaded, so server comments must
                    // not overwrite them.
                    if (count(table, "tree_id=? AND comment_status='pending'", treeid) == 0) {
                        for (String key : COMMENT_KEYS) {
                            values.put(key, str(obj, key));
                        }
                    }
                }
                // A tree_id repeated in one payload is inserted the first time and updated the
                // second, because count sees the row inserted earlier in this transaction.
                if (!exists) {
                    values.put("featureid", next++);
                    db.insert(table, null, values);
                } else if (values.size() > 0) {
                    db.update(table, values, "tree_id=?", treeid);
                }
            }
            // Only a complete pass commits; a JSONException rolls back every row of the payload.
            db.setTransactionSuccessful();
            return true;
        } catch (JSONException e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /* ---------------- lookup lists ---------------- */

    private List<String> lookup(String type) {
        // Names come in seed order, with the placeholder first.
        return selectList("SELECT name FROM LOOKUP WHERE type=? ORDER BY rowid", type);
    }

    public List<String> fetchRemarks() {
        return lookup("remarks");
    }

    public List<String> fetchConditions() {
        return lookup("conditions");
    }

    public List<String> fetchOwnership() {
        return lookup("ownership");
    }

    public List<String> fetchCategory() {
        return lookup("category");
    }

    public List<String> fetchtreeuse() {
        return lookup("treeuse");
    }

    public List<String> fetchCapacity() {
        return lookup("capacity");
    }

    public List<String> fetchPlotArea() {
        // Distinct non-empty plot areas already used in census rows, without a placeholder.
        return list("SELECT DISTINCT plot_area FROM CENSUS WHERE plot_area<>'' ORDER BY plot_area");
    }

    /** Land owners from login, plus those of stored plantations so an edited record finds its own. */
    public List<String> fetchLandowner() {
        // UNION removes duplicates between the two sources and ORDER BY 1 sorts the merged names.
        // Only LANDOWNER names are trimmed, and selectList then puts the placeholder first.
        return selectList("SELECT TRIM(name) FROM LANDOWNER WHERE TRIM(name)<>'' UNION SELECT land_owner FROM PLANTATION"
                + " WHERE land_owner<>'' AND land_owner<>? ORDER BY 1", SELECT);
    }

    /* ---------------- tree library ---------------- */

    /** Distinct non-empty values of col, narrowed by family and class when given. */
    private List<String> library(String col, String family, String treeClass) {
        List<String> args = new ArrayList<>();
        // col is pasted into the SQL, so it must be a library column name; for example,
        // fetchTreeFamily runs "SELECT DISTINCT family FROM TREELIBRARY WHERE family<>'' AND
        // tree_class=? ORDER BY family".
        String sql = "SELECT DISTINCT " + col + " FROM TREELIBRARY WHERE " + col + "<>''";
        // A null filter adds no condition, while an empty string still filters on ''.
        if (family != null) {
            sql += " AND family=?";
            args.add(family);
        }
        if (treeClass != null) {
            sql += " AND tree_class=?";
            args.add(treeClass);
        }
        return list(sql + " ORDER BY " + col, args.toArray(new String[0]));
    }

    public List<String> fetchTreeClass() {
        return library("tree_class", null, null);
    }

    public List<String> fetchTreeFamily(String treeClass) {
        return library("family", null, treeClass);
    }

    public List<String> fetchTreeFamilyALL() {
        return library("family", null, null);
    }

    public List<String> fetchCommonnameEng(String family, String treeClass) {
        return library("common_english_name", family, treeClass);
    }

    public List<String> fetchCommonnameMar(String family, String treeClass) {
        return library("common_marathi_name", family, treeClass);
    }

    public List<String> fetchCommonnameHin(String family, String treeClass) {
        return library("common_hindi_name", family, treeClass);
    }

    public List<String> fetchScientficname(String family, String treeClass) {
        return library("scientific_name", family, treeClass);
    }

    public List<String> fetchCommonnameEng1(String treeClass) {
        return library("common_english_name", null, treeClass);
    }

    public List<String> fetchCommonnameMar1(String treeClass) {
        return library("common_marathi_name", null, treeClass);
    }

    public List<String> fetchCommonnameHin1(String treeClass) {
        return library("common_hindi_name", null, treeClass);
    }

    public List<String> fetchScientficname1(String treeClass) {
        return library("scientific_name", null, treeClass);
    }

    public List<String> fetchCommonnameEngALL() {
        return library("common_english_name", null, null);
    }

    public List<String> fetchCommonnameMarALL() {
        return library("common_marathi_name", null, null);
    }

    public List<String> fetchCommonnameHinALL() {
        return library("common_hindi_name", null, null);
    }

    public List<String> fetchScientficnameALL() {
        return library("scientific_name", null, null);
    }

    /**
     * The other three names, family and class of the species whose lang ("Eng", "Mar", "Hin",
     * "Sci") name is given; names in the order scientific, English, Marathi, Hindi.
     */
    public List<String> linkTreeName2(String name, String lang) {
        // Any lang other than Eng, Mar or Hin selects the scientific name column.
        String col = lang.equals("Eng") ? "common_english_name" : lang.equals("Mar") ? "common_marathi_name"
                : lang.equals("Hin") ? "common_hindi_name" : "scientific_name";
        List<String> cols = new ArrayList<>(Arrays.asList("scientific_name", "common_english_name",
                "common_marathi_name", "common_hindi_name", "family", "tree_class"));
        // Removing the looked-up column leaves five; for example, lang "Mar" returns the
        // scientific, English and Hindi names, then family and class.
        cols.remove(col);
        List<String> list = row("SELECT " + TextUtils.join(", ", cols) + " FROM TREELIBRARY WHERE " + col + "=? LIMIT 1", name);
        // With no match the row is empty and gets five "" entries, so callers can always read
        // indexes 0 to 4.
        while (list.size() < 5) {
            list.add("");
        }
        return list;
    }

    public String fetchTreesid(String scientificName) {
        // Returns the first matching sid as text, or "" when the name isn't in the library.
        return value("SELECT sid FROM TREELIBRARY WHERE scientific_name=?", scientificName);
    }

    public List<TreeLibrary> fetchTreeLibData(String sid) {
        List<TreeLibrary> list = new ArrayList<>();
        // sid is the primary key, so at most one TreeLibrary comes back, and an unknown sid gives
        // an empty list.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM TREELIBRARY WHERE sid=?", new String[]{sid});
        while (c.moveToNext()) {
            TreeLibrary tree = new TreeLibrary();
            tree.setTreeSpid(c.getInt(c.getColumnIndexOrThrow("sid")));
            tree.setScient(col(c, "scientific_name"));
            tree.setAuthor(col(c, "author_name"));
            tree.setComeng(col(c, "common_english_name"));
            tree.setCommar(col(c, "common_marathi_name"));
            tree.setComhin(col(c, "common_hindi_name"));
            tree.setFamily(col(c, "family"));
            tree.setTreeClass(col(c, "tree_class"));
            tree.setHabit(col(c, "habit"));
            tree.setOrigin(col(c, "origin"));
            tree.setIucn(col(c, "iucn_status"));
            tree.setCrown(col(c, "crown_cover"));
            tree.setPollution(col(c, "pollution_tolerance"));
            tree.setDensity(col(c, "wood_density"));
            tree.setGrowth(col(c, "growth_rate"));
            tree.setSeason(col(c, "flowering_season"));
            tree.setTColor(col(c, "flower_color"));
            tree.setType(col(c, "tree_type"));
            tree.setUsewood(col(c, "use_of_wood"));
            tree.setUsecom(col(c, "commercial_use"));
            tree.setUsemed(col(c, "medicinal_use"));
            tree.setUseedi(col(c, "edible_use"));
            tree.setUsetree(col(c, "use_of_tree"));
            tree.setnatCapacity(col(c, "nat_capacity"));
            tree.seteconomicalUse(col(c, "economical_use"));
            tree.setecologicalUse(col(c, "ecological_use"));
            tree.setaestheticUse(col(c, "aesthetic_use"));
            tree.setreligiousUse(col(c, "religious_use"));
            tree.setsocialUse(col(c, "social_use"));
            list.add(tree);
        }
        c.close();
        return list;
    }

    /* ---------------- census ---------------- */

    private static ContentValues censusValues(Attribute a) {
        // Covers every CENSUS_KEYS column except audit; the caller sets status, saved_on and
        // audit.
        ContentValues v = new ContentValues();
        v.put("tree_id", a.getTreeid());
        v.put("zone_no", a.getZoneno());
        v.put("ward_no", a.getWardno());
        v.put("officer_name", a.getOfficername());
        v.put("address", a.getAddress());
        v.put("building_name", a.getBuilding());
        v.put("street_name", a.getStreet());
        v.put("locality", a.getLocality());
        v.put("landmark", a.getLandmark());
        v.put("tree_class", a.getTreeclass());
        v.put("family", a.getTreefamily());
        v.put("scientific_name", a.getScientName());
        v.put("common_english_name", a.getCommonEng());
        v.put("common_marathi_name", a.getCommonMar());
        v.put("common_hindi_name", a.getCommonHin());
        v.put("girth", a.getGirth());
        v.put("height", a.getHeight());
        v.put("diameter", a.getDiameter());
        v.put("plot_area", a.getPlotArea());
        v.put("survey_no", a.getSurveyNo());
        v.put("scope_of_plantation", a.getScopePlant());
        v.put("tree_condition", a.getTCondition());
        v.put("ownership", a.getOwnership());
        v.put("category", a.getCategory());
        v.put("capacity", a.getCapacity());
        v.put("tree_use", a.getTreeuse());
        v.put("remarks", a.getRemark());
        v.put("comments", a.getComments());
        v.put("latitude", a.getLatitude());
        v.put("longitude", a.getLongitude());
        v.put("survey_date", a.getSurveyDate());
        v.put("photo_id", a.getPhotoID());
        return v;
    }

    private static Attribute censusAttribute(Cursor c) {
        // Reads the same columns back; status, audit and the comment columns are not carried over.
        Attribute a = new Attribute();
        a.setTreeid(col(c, "tree_id"));
        a.setZoneno(col(c, "zone_no"));
        a.setWardno(col(c, "ward_no"));
        a.setOfficername(col(c, "officer_name"));
        a.setAddress(col(c, "address"));
        a.setBuilding(col(c, "building_name"));
        a.setStreet(col(c, "street_name"));
        a.setLocality(col(c, "locality"));
        a.setLandmark(col(c, "landmark"));
        a.setTreeclass(col(c, "tree_class"));
        a.setTreefamily(col(c, "family"));
        a.setScientName(col(c, "scientific_name"));
        a.setCommonEng(col(c, "common_english_name"));
        a.setCommonMar(col(c, "common_marathi_name"));
        a.setCommonHin(col(c, "common_hindi_name"));
        a.setGirth(col(c, "girth"));
        a.setHeight(col(c, "height"));
        a.setDiameter(col(c, "diameter"));
        a.setPlotArea(col(c, "plot_area"));
        a.setSurveyNo(col(c, "survey_no"));
        a.setScopePlant(col(c, "scope_of_plantation"));
        a.setTCondition(col(c, "tree_condition"));
        a.setOwnership(col(c, "ownership"));
        a.setCategory(col(c, "category"));
        a.setCapacity(col(c, "capacity"));
        a.setTreeuse(col(c, "tree_use"));
        a.setRemark(col(c, "remarks"));
        a.setComments(col(c, "comments"));
        a.setLatitude(col(c, "latitude"));
        a.setLongitude(col(c, "longitude"));
        a.setSurveyDate(col(c, "survey_date"));
        a.setPhotoID(col(c, "photo_id"));
        return a;
    }

    private List<Attribute> censusAttributes(String where, String... args) {
        List<Attribute> list = new ArrayList<>();
        // where is pasted after WHERE, so it may also carry ORDER BY and LIMIT, as
        // fetchSurveyAttributeLastData does.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM CENSUS WHERE " + where, args);
        while (c.moveToNext()) {
            list.add(censusAttribute(c));
        }
        c.close();
        return list;
    }

    /** Inserts the census record (as a draft) or updates it, from list.get(0). */
    public boolean saveSurveyAttributeData(List<Attribute> attribList, Long featureid) {
        // Only the first Attribute of the list is stored.
        ContentValues values = censusValues(attribList.get(0));
        // saved_on is refreshed on both insert and update, and the address lookups and
        // fetchSurveyAttributeLastData sort on it.
        values.put("saved_on", System.currentTimeMillis());
        SQLiteDatabase db = getWritableDatabase();
        if (checkFeatureExist(featureid)) {
            // An update leaves status and audit as they were, so an edited downloaded row stays
            // downloaded unless editForAudit made it a draft.
            return db.update("CENSUS", values, "featureid=?", args(featureid)) > 0;
        }
        values.put("featureid", featureid);
        values.put("status", "draft");
        // New local records get an empty audit value, which checkAudit tells apart from audit
        // drafts.
        values.put("audit", "");
        return db.insert("CENSUS", null, values) != -1;
    }

    public List<Attribute> fetchSurveyAttributeData(Long featureid) {
        return censusAttributes("featureid=?", String.valueOf(featureid));
    }

    public List<Attribute> fetchSurveyAttributeLastData() {
        // Rows never saved locally have a NULL saved_on and are skipped.
        return censusAttributes("saved_on IS NOT NULL ORDER BY saved_on DESC LIMIT 1");
    }

    public boolean checkFeatureExist(Long featureid) {
        return count("CENSUS", "featureid=?", args(featureid)) > 0;
    }

    public String checkAudit(Long featureid) {
        // Gives "audit" for rows made drafts by editCensusFeatureForAudit, "" for new drafts or an
        // unknown featureid, and otherwise the audit value the server sent.
        return value("SELECT audit FROM CENSUS WHERE featureid=?", String.valueOf(featureid));
    }

    /** Makes the downloaded tree a local draft flagged "audit", for a re-survey, keeping its values to go back to. */
    public boolean editCensusFeatureForAudit(String treeId) {
        ContentValues values = new ContentValues();
        values.put("audit", "audit");
        return editForAudit("census", treeId, values);
    }

    private boolean editForAudit(String stype, String treeId, ContentValues values) {
        // Only downloaded or uploaded rows qualify, so editing a row that is already a draft
        // matches nothing, keeps the first snapshot and returns false.
        String where = "tree_id=? AND status IN ('downloaded','uploaded')";
        Cursor c = getReadableDatabase().rawQuery("SELECT " + TextUtils.join(", ", keys(stype)) + ", status FROM "
                + featureTable(stype) + " WHERE " + where, new String[]{treeId});
        if (c.moveToFirst()) {
            // The snapshot holds the stype's key columns plus status, which is what
            // discardAuditDraft reads back.
            values.put("original", json(c).toString());
        }
        c.close();
        values.put("status", "draft");
        return getWritableDatabase().update(featureTable(stype), values, where, new String[]{treeId}) > 0;
    }

    /** Discards a re-survey: its photos go and the record takes back the values it had before Edit; false for a draft Edit didn't make. */
    public boolean discardAuditDraft(String stype, Long featureid) {
        ContentValues values = new ContentValues();
        try {
            // A NULL or empty original makes value() return "", which fails to parse, so the
            // method returns false without touching the photos or the row.
            JSONObject original = new JSONObject(value("SELECT original FROM " + featureTable(stype) + " WHERE featureid=?",
                    String.valueOf(featureid)));
            for (String key : keys(stype)) {
                values.put(key, original.getString(key));
            }
            // The status goes back to the captured one, for example downloaded.
            values.put("status", original.getString("status"));
        } catch (JSONException e) {
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        // Photos are removed before the values are restored; the original column keeps its
        // snapshot until the next edit replaces it.
        db.delete(mediaTable(stype), "featureid=?", args(featureid));
        return db.update(featureTable(stype), values, "featureid=?", args(featureid)) > 0;
    }

    public String fetchTreeId(String featureid) {
        return value("SELECT tree_id FROM CENSUS WHERE featureid=?", featureid);
    }

    public String fetchCommonName(String treeId) {
        return value("SELECT common_english_name FROM CENSUS WHERE tree_id=?", treeId);
    }

    private List<String> address(String col, String zone, String ward) {
        // col is pasted into the SQL, so only the fixed column names used below may be passed.
        return list("SELECT DISTINCT " + col + " FROM CENSUS WHERE zone_no=? AND ward_no=? AND " + col + "<>'' ORDER BY "
                + col, zone, ward);
    }

    public List<String> fetchBuilding(String zone, String ward) {
        return address("building_name", zone, ward);
    }

    public List<String> fetchStreet(String zone, String ward) {
        return address("street_name", zone, ward);
    }

    public List<String> fetchLocality(String zone, String ward) {
        return address("locality", zone, ward);
    }

    /** [street, locality, landmark] of a stored address with this building, or empty. */
    public List<String> fetchBuildAddress(String zone, String ward, String building) {
        // The most recently saved match wins; downloaded rows have a NULL saved_on, which sorts
        // last in descending order.
        return row("SELECT street_name, locality, landmark FROM CENSUS WHERE zone_no=? AND ward_no=? AND building_name=?"
                + " ORDER BY saved_on DESC LIMIT 1", zone, ward, building);
    }

    /** [locality, landmark], or empty. */
    public List<String> fetchStreetAddress(String zone, String ward, String building, String street) {
        return row("SELECT locality, landmark FROM CENSUS WHERE zone_no=? AND ward_no=? AND building_name=? AND street_name=?"
                + " ORDER BY saved_on DESC LIMIT 1", zone, ward, building, street);
    }

    /** [landmark], or empty. */
    public List<String> fetchLocAddress(String zone, String ward, String building, String street, String locality) {
        return row("SELECT landmark FROM CENSUS WHERE zone_no=? AND ward_no=? AND building_name=? AND street_name=?"
                + " AND locality=? ORDER BY saved_on DESC LIMIT 1", zone, ward, building, street, locality);
    }

    /* ---------------- audit comments ---------------- */

    /** [auditor, surveyor, general] comment. */
    public List<String> fetchAuditdata(Long featureid) {
        // Pads the result to three "" entries when the featureid has no row.
        List<String> list = row("SELECT auditor_comment, surveyor_comment, general_comment FROM CENSUS WHERE featureid=?",
                String.valueOf(featureid));
        while (list.size() < 3) {
            list.add("");
        }
        return list;
    }

    /** Stores the comments; they wait for the next upload. */
    public boolean updateFeature_audit(Long featureid, String auditor, String surveyor, String general) {
        ContentValues values = new ContentValues();
        values.put("auditor_comment", auditor);
        values.put("surveyor_comment", surveyor);
        values.put("general_comment", general);
        // The pending mark makes fetchPendingAuditComments include the row and stops saveRows from
        // writing server comments over it.
        values.put("comment_status", "pending");
        return getWritableDatabase().update("CENSUS", values, "featureid=?", args(featureid)) > 0;
    }

    public JSONArray fetchPendingAuditComments() {
        JSONArray array = new JSONArray();
        // Each JSON object holds tree_id and the three comment keys, with NULL values as "".
        Cursor c = getReadableDatabase().rawQuery("SELECT tree_id, " + TextUtils.join(", ", COMMENT_KEYS)
                + " FROM CENSUS WHERE comment_status='pending'", null);
        while (c.moveToNext()) {
            array.put(json(c));
        }
        c.close();
        return array;
    }

    public void updateAuditCommentsUploaded() {
        ContentValues values = new ContentValues();
        values.put("comment_status", "uploaded");
        // Every row still pending at call time is marked, so call this only after the upload of
        // what fetchPendingAuditComments returned has succeeded.
        getWritableDatabase().update("CENSUS", values, "comment_status='pending'", null);
    }

    /** Census trees from the audit data that lie in a downloaded ward. */
    public List<Feature> fetchAuditFeatures() {
        // Lists only audit rows whose zone-ward pair is in PROJECT_SPATIAL_DATA.
        return features("SELECT featureid, tree_id FROM CENSUS c WHERE audit_data=1 AND EXISTS (SELECT 1 FROM PROJECT_SPATIAL_DATA p"
                + " WHERE p.zone_no=c.zone_no AND p.ward_no=c.ward_no) ORDER BY featureid");
    }

    /* ---------------- plantation ---------------- */

    public boolean savePlantationAttributeData(List<Attribute> attribList, Long featureid) {
        // Follows the same insert-or-update pattern as the census save; an update leaves status
        // unchanged.
        Attribute a = attribList.get(0);
        ContentValues v = new ContentValues();
        v.put("tree_id", a.getTreeid());
        v.put("zone_no", a.getZoneno());
        v.put("ward_no", a.getWardno());
        v.put("tree_class", a.getTreeclass());
        v.put("family", a.getTreefamily());
        v.put("scientific_name", a.getScientName());
        v.put("common_english_name", a.getCommonEng());
        v.put("common_marathi_name", a.getCommonMar());
        v.put("common_hindi_name", a.getCommonHin());
        v.put("comments", a.getComments());
        v.put("latitude", a.getLatitude());
        v.put("longitude", a.getLongitude());
        v.put("survey_date", a.getSurveyDate());
        v.put("plot_area", a.getPlotArea());
        v.put("survey_no", a.getSurveyNo());
        v.put("scope_of_plantation", a.getScopePlant());
        v.put("photo_id", a.getPhotoID());
        v.put("land_owner", a.getLandowner());
        v.put("capture_date", a.getCurrentDate());
        SQLiteDatabase db = getWritableDatabase();
        if (checkFeatureExistP(featureid)) {
            return db.update("PLANTATION", v, "featureid=?", args(featureid)) > 0;
        }
        v.put("featureid", featureid);
        v.put("status", "draft");
        return db.insert("PLANTATION", null, v) != -1;
    }

    /** The plantation by featureid, else by tree id; Ownership carries the land owner too. */
    public List<Attribute> fetchPlantationAttributeData(String treeid, Long featureid) {
        List<Attribute> list = new ArrayList<>();
        // If featureid 7 exists, only that row is returned; otherwise every row with the given
        // tree_id is returned.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM PLANTATION WHERE featureid=? OR (tree_id=? AND NOT EXISTS"
                + " (SELECT 1 FROM PLANTATION WHERE featureid=?))", new String[]{String.valueOf(featureid),
                String.valueOf(treeid), String.valueOf(featureid)});
        while (c.moveToNext()) {
            Attribute a = new Attribute();
            a.setTreeid(col(c, "tree_id"));
            a.setZoneno(col(c, "zone_no"));
            a.setWardno(col(c, "ward_no"));
            a.setTreeclass(col(c, "tree_class"));
            a.setTreefamily(col(c, "family"));
            a.setScientName(col(c, "scientific_name"));
            a.setCommonEng(col(c, "common_english_name"));
            a.setCommonMar(col(c, "common_marathi_name"));
            a.setCommonHin(col(c, "common_hindi_name"));
            a.setComments(col(c, "comments"));
            a.setLatitude(col(c, "latitude"));
            a.setLongitude(col(c, "longitude"));
            a.setSurveyDate(col(c, "survey_date"));
            a.setPlotArea(col(c, "plot_area"));
            a.setSurveyNo(col(c, "survey_no"));
            a.setScopePlant(col(c, "scope_of_plantation"));
            a.setPhotoID(col(c, "photo_id"));
            a.setLandowner(col(c, "land_owner"));
            // land_owner is copied into Ownership as well as into Landowner.
            a.setOwnership(col(c, "land_owner"));
            a.setCurrentDate(col(c, "capture_date"));
            list.add(a);
        }
        c.close();
        return list;
    }

    public boolean checkFeatureExistP(Long featureid) {
        return count("PLANTATION", "featureid=?", args(featureid)) > 0;
    }

    /** Makes the downloaded plantation a local draft, keeping its values to go back to. */
    public boolean editPlantationFeatureForAudit(String treeId) {
        // With no extra values, only original and status change, since PLANTATION has no audit
        // column.
        return editForAudit("plant", treeId, new ContentValues());
    }

    public String fetchTreeIdP(String featureid) {
        return value("SELECT tree_id FROM PLANTATION WHERE featureid=?", featureid);
    }

    public String fetchCommonNameP(String treeId) {
        return value("SELECT common_english_name FROM PLANTATION WHERE tree_id=?", treeId);
    }

    /** Illegal-cutting reports keep no local row. */
    public boolean checkFeatureExist_cut(Long featureid, String type) {
        // Always false, whatever the arguments.
        return false;
    }

    /* ---------------- media ---------------- */

    private void insertMedia(String table, Media media) {
        // media_id comes from the AUTOINCREMENT key, and featureid links the photo to its record.
        ContentValues values = new ContentValues();
        values.put("featureid", media.getFeatureId());
        values.put("media_path", media.getMediaPath());
        values.put("media_type", media.getMediaType());
        values.put("attribid_1", media.getAttribid_1());
        values.put("attribid_2", media.getAttribid_2());
        values.put("photo_id", media.getPhoto_id());
        values.put("tree_id", media.getTree_id());
        values.put("upload_date", media.getUpload_date());
        getWritableDatabase().insert(table, null, values);
    }

    public void insertMedia(Media media) {
        insertMedia("CENSUS_MEDIA", media);
    }

    public void insertMediaP(Media media) {
        insertMedia("PLANT_MEDIA", media);
    }

    /** Forgets the photo at path; stype "census" or "plant" (other types keep no rows). */
    public void DeleteMedia(String stype, String path, Long featureid) {
        // The match is on media_path only; featureid takes no part in it.
        String table = mediaTable(stype);
        if (table != null) {
            getWritableDatabase().delete(table, "media_path=?", new String[]{path});
        }
    }

    /** Photos of the feature taken for its current photo id. */
    public List<Media> fetchMedia(String stype, Long featureid) {
        List<Media> list = new ArrayList<>();
        // Returns only photos whose photo_id equals the record's current photo_id, in insertion
        // order; stype must be census or plant, because mediaTable gives null for any other value.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + mediaTable(stype) + " WHERE featureid=? AND photo_id="
                + "(SELECT photo_id FROM " + featureTable(stype) + " WHERE featureid=?) ORDER BY media_id",
                new String[]{String.valueOf(featureid), String.valueOf(featureid)});
        while (c.moveToNext()) {
            Media media = new Media();
            media.setMediaId(c.getInt(c.getColumnIndexOrThrow("media_id")));
            media.setFeatureId(c.getLong(c.getColumnIndexOrThrow("featureid")));
            media.setMediaPath(col(c, "media_path"));
            media.setMediaType(col(c, "media_type"));
            media.setAttribid_1(col(c, "attribid_1"));
            media.setAttribid_2(col(c, "attribid_2"));
            media.setPhoto_id(col(c, "photo_id"));
            media.setTree_id(col(c, "tree_id"));
            media.setUpload_date(col(c, "upload_date"));
            list.add(media);
        }
        c.close();
        return list;
    }

    /* ---------------- record lists and upload (stype "census" or "plant") ---------------- */

    /** Features from rows (featureid, tree_id). */
    private List<Feature> features(String sql, String... args) {
        // The query must select featureid and tree_id as its first two columns.
        List<Feature> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        while (c.moveToNext()) {
            Feature feature = new Feature();
            feature.setFeatureid(c.getLong(0));
            feature.setTreeid(c.getString(1));
            list.add(feature);
        }
        c.close();
        return list;
    }

    public List<Feature> fetchFeatures(String stype, String status) {
        return features("SELECT featureid, tree_id FROM " + featureTable(stype) + " WHERE status=? ORDER BY featureid", status);
    }

    public boolean updateFeatureStatus(String stype, Long featureid, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // True when a row with that featureid was updated.
        return getWritableDatabase().update(featureTable(stype), values, "featureid=?", args(featureid)) > 0;
    }

    /** Deletes the record and its photo rows (the caller deletes the files). */
    public boolean deleteFeature(String stype, Long featureid) {
        SQLiteDatabase db = getWritableDatabase();
        // Photo rows are deleted first, and the two deletes run without a transaction.
        db.delete(mediaTable(stype), "featureid=?", args(featureid));
        return db.delete(featureTable(stype), "featureid=?", args(featureid)) > 0;
    }

    private static JSONObject json(Cursor c) {
        JSONObject obj = new JSONObject();
        try {
            // Column names become the keys and every value is stored as text, with NULL as "".
            for (int i = 0; i < c.getColumnCount(); i++) {
                obj.put(c.getColumnName(i), c.isNull(i) ? "" : c.getString(i));
            }
        } catch (JSONException e) {
        }
        return obj;
    }

    /** The record with the same keys as the server's rows, or null. */
    public JSONObject fetchFeatureJson(String stype, Long featureid) {
        Cursor c = getReadableDatabase().rawQuery("SELECT " + TextUtils.join(", ", keys(stype)) + " FROM " + featureTable(stype)
                + " WHERE featureid=?", args(featureid));
        JSONObject obj = c.moveToFirst() ? json(c) : null;
        c.close();
        return obj;
    }
}
