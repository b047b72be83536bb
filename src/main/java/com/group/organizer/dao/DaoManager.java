/*
 * Keeps the app's local SQLite data in four tables and gives typed read and write calls for each.
 * Every read goes through the generic query helper, which hands each cursor row to a per-table
 * reader such as readMember and collects the results. Writes build ContentValues from a bean, then
 * either upsert by key through replace or append with a plain insert. One instance per application
 * context lives in a static field and is shared by all callers. queryGroup also reads the
 * signed-in user's id from SpManager.
 */
package com.group.organizer.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.dao.bean.Groupp;
import com.group.organizer.dao.bean.HistoryTrack;
import com.group.organizer.dao.bean.User;
import com.group.organizer.manager.SpManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The local database: users, the groups each user joined, group members with their last shared
 * location, and the location history. List queries return an empty list, never null.
 */
public class DaoManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "organizer.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file. A lower stored
     * version makes it call onUpgrade when the database is opened.
     */
    private static final int DB_VERSION = 1;

    /**
     * Table names. They are concatenated into the CREATE statements and passed to every query and
     * write.
     */
    private static final String USER = "user";
    private static final String GROUPP = "groupp";
    private static final String GROUP_MEMBER = "group_member";
    private static final String HISTORY_TRACK = "history_track";

    /**
     * Shared instance. getInstance replaces it when it is asked with a different application
     * context.
     */
    private static DaoManager sInstance;

    /**
     * The application context the helper was built with. getInstance compares it by identity, and
     * queryGroup passes it to SpManager.
     */
    private final Context mContext;

    private DaoManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    /** The one instance of the application (a new application, as in tests, gets a new one). */
    public static synchronized DaoManager getInstance(Context context) {
        // Every Activity or Service context resolves to the same application object, so the
        // identity check below keeps a single instance. This also means the helper never holds on
        // to a short-lived context.
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            // Closes the previous helper before dropping it, so its open database connections are
            // released.
            if (sInstance != null) {
                sInstance.close();
            }
            sInstance = new DaoManager(app);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. A user row is keyed by userId alone.
        db.execSQL("CREATE TABLE " + USER + " (userId TEXT PRIMARY KEY, name TEXT, firstName TEXT,"
                + " lastName TEXT, displayName TEXT, mobile TEXT, email TEXT, portrait TEXT)");
        // The (userId, target) key lets one group be stored once for each user who signed in on
        // the device.
        db.execSQL("CREATE TABLE " + GROUPP + " (userId TEXT, target TEXT, name TEXT, portrait TEXT,"
                + " owner TEXT, extra TEXT, selected INTEGER, PRIMARY KEY (userId, target))");
        // One row per member per group. latitude, longitude and updateTime hold the member's last
        // shared point.
        db.execSQL("CREATE TABLE " + GROUP_MEMBER + " (groupId TEXT, userId TEXT, userName TEXT,"
                + " photoUrl TEXT, mobile TEXT, location TEXT, type INTEGER, isShare INTEGER,"
                + " latitude REAL, longitude REAL, batteryLevel INTEGER, versionCode INTEGER,"
                + " updateTime INTEGER, PRIMARY KEY (groupId, userId))");
        // Places no uniqueness on userId, groupId or time, so repeated points are all kept. The
        // AUTOINCREMENT id breaks ties between points with equal times.
        db.execSQL("CREATE TABLE " + HISTORY_TRACK + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " userId TEXT, groupId TEXT, latitude REAL, longitude REAL, updateTime INTEGER,"
                + " extra TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- user ----

    public User queryUser(String userId) {
        // A null userId returns null without touching the database, because query stops at null
        // arguments.
        List<User> list = query(USER, "userId = ?", new String[]{userId}, null, "1", DaoManager::readUser);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Inserts the user, or replaces the stored row with the same userId. */
    public void insertUser(User user) {
        ContentValues values = new ContentValues();
        values.put("userId", user.getUserId());
        values.put("name", user.getName());
        values.put("firstName", user.getFirstName());
        values.put("lastName", user.getLastName());
        values.put("displayName", user.getDisplayName());
        values.put("mobile", user.getMobile());
        values.put("email", user.getEmail());
        values.put("portrait", user.getPortrait());
        SQLiteDatabase db = getWritableDatabase();
        // The transaction keeps the update and the possible insert in replace together. If
        // insertOrThrow throws, endTransaction rolls back.
        db.beginTransaction();
        try {
            replace(db, USER, values, "userId = ?", new String[]{user.getUserId()});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- groups ----

    /** The signed-in user's row of the group (another user of the device may hold an older row of it). */
    public Groupp queryGroup(String groupId) {
        // If no user id is stored, the null argument makes query return an empty list, and this
        // method returns null.
        List<Groupp> list = query(GROUPP, "target = ? AND userId = ?", new String[]{groupId, SpManager.getUserId(mContext)},
                null, "1", DaoManager::readGroup);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Groupp> queryGroupList(String userId) {
        // No ORDER BY is given, so the row order is whatever SQLite returns.
        return query(GROUPP, "userId = ?", new String[]{userId}, null, null, DaoManager::readGroup);
    }

    /** Makes the stored groups of the user exactly these: the others are deleted, these inserted or replaced. */
    public void insertGroupList(String userId, List<Groupp> groups) {
        SQLiteDatabase db = getWritableDatabase();
        // Delete and inserts share one transaction, so an exception before
        // setTransactionSuccessful leaves the old rows in place. Example: stored {A, B}, given {B,
        // C}: afterwards exactly B and C are stored, and B holds the new values.
        db.beginTransaction();
        try {
            // Every old row is deleted first, so old values such as selected are not carried over;
            // each group gets the value from its bean.
            db.delete(GROUPP, "userId = ?", new String[]{userId});
            for (Groupp g : groups) {
                ContentValues values = new ContentValues();
                values.put("userId", userId);
                values.put("target", g.getTarget());
                values.put("name", g.getName());
                values.put("portrait", g.getPortrait());
                values.put("owner", g.getOwner());
                values.put("extra", g.getExtra());
                values.put("selected", g.getSelected());
                // Plain insert reports a key conflict by returning -1 instead of throwing. If the
                // list holds the same target twice, the first one is kept.
                db.insert(GROUPP, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- group members ----

    public GroupMember queryGroupMember(String groupId, String userId) {
        List<GroupMember> list = query(GROUP_MEMBER, "groupId = ? AND userId = ?",
                new String[]{groupId, userId}, null, "1", DaoManager::readMember);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<GroupMember> queryGroupMemberList(String groupId) {
        return query(GROUP_MEMBER, "groupId = ?", new String[]{groupId}, null, null, DaoManager::readMember);
    }

    /** The members of the group whose sharing flag equals isShare. */
    public List<GroupMember> queryShareMemberList(String groupId, boolean isShare) {
        // isShare is stored as 1 or 0, so the flag is passed as "1" or "0". The column's INTEGER
        // affinity makes the text argument compare as a number.
        return query(GROUP_MEMBER, "groupId = ? AND isShare = ?",
                new String[]{groupId, isShare ? "1" : "0"}, null, null, DaoManager::readMember);
    }

    /** The user's own rows, one per group, whose sharing flag equals isShare. */
    public List<GroupMember> queryShareGroupList(String userId, boolean isShare) {
        // The (groupId, userId) key means this gives at most one row per group.
        return query(GROUP_MEMBER, "userId = ? AND isShare = ?",
                new String[]{userId, isShare ? "1" : "0"}, null, null, DaoManager::readMember);
    }

    /** Inserts the member, or replaces the stored row with the same (groupId, userId). */
    public void insertGroupMember(GroupMember member) {
        // Wraps the single member in a list, so single and batch writes share one code path and
        // one transaction.
        List<GroupMember> list = new ArrayList<>();
        list.add(member);
        insertGroupMemberList(list);
    }

    /** insertGroupMember for each member, in one transaction. */
    public void insertGroupMemberList(List<GroupMember> members) {
        SQLiteDatabase db = getWritableDatabase();
        // A single transaction covers the whole list. If one member's insertOrThrow throws, none
        // of the list is written.
        db.beginTransaction();
        try {
            for (GroupMember m : members) {
                ContentValues values = new ContentValues();
                values.put("groupId", m.getGroupId());
                values.put("userId", m.getUserId());
                values.put("userName", m.getUserName());
                values.put("photoUrl", m.getPhotoUrl());
                values.put("mobile", m.getMobile());
                values.put("location", m.getLocation());
                values.put("type", m.getType());
                // Written as 1 or 0, the same encoding the share queries filter on and readMember
                // decodes.
                values.put("isShare", m.getIsShare() ? 1 : 0);
                values.put("latitude", m.getLatitude());
                values.put("longitude", m.getLongitude());
                values.put("batteryLevel", m.getBatteryLevel());
                values.put("versionCode", m.getVersionCode());
                // A null updateTime is stored as SQL NULL, and readMember turns it back into null.
                values.put("updateTime", m.getUpdateTime());
                replace(db, GROUP_MEMBER, values, "groupId = ? AND userId = ?",
                        new String[]{m.getGroupId(), m.getUserId()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the member's row of the group (after the member was removed from it). */
    public void deleteGroupMember(String groupId, String userId) {
        // A single DELETE statement, with no transaction. Deleting a row that is not there has no
        // effect.
        getWritableDatabase().delete(GROUP_MEMBER, "groupId = ? AND userId = ?", new String[]{groupId, userId});
    }

    // ---- history ----

    /** The newest point of the user in the group with start <= updateTime <= end, or null. */
    public HistoryTrack queryHistoryTrack(String userId, String groupId, long start, long end) {
        // The newest point is found by sorting descending and taking one row. For equal updateTime
        // values, the larger id wins, which is the later insert.
        List<HistoryTrack> list = query(HISTORY_TRACK, TRACK_WHERE, trackArgs(userId, groupId, start, end),
                "updateTime DESC, id DESC", "1", DaoManager::readTrack);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The points of the user in the group with start <= updateTime <= end, oldest first. */
    public List<HistoryTrack> queryHistoryTrackList(String userId, String groupId, long start, long end) {
        // Points are sorted by time, then by insertion order for equal times.
        return query(HISTORY_TRACK, TRACK_WHERE, trackArgs(userId, groupId, start, end),
                "updateTime ASC, id ASC", null, DaoManager::readTrack);
    }

    /** Inserts a new point and sets its id. */
    public void insertHistoryTrack(HistoryTrack track) {
        // insert returns -1 on failure. In that case the id is left as it was, which is null for a
        // new point.
        long id = getWritableDatabase().insert(HISTORY_TRACK, null, trackValues(track));
        if (id != -1) {
            track.setId(id);
        }
    }

    /** Rewrites the stored point with the id of track. */
    public void updateHistoryTrack(HistoryTrack track) {
        // A point with no id, because it was never stored or its insert failed, is skipped without
        // a write.
        if (track.getId() != null) {
            getWritableDatabase().update(HISTORY_TRACK, trackValues(track), "id = ?",
                    new String[]{String.valueOf(track.getId())});
        }
    }

    /**
     * Both time bounds are inclusive. With start 1000 and end 2000, points at 1000 and at 2000
     * both match.
     */
    private static final String TRACK_WHERE = "userId = ? AND groupId = ? AND updateTime >= ? AND updateTime <= ?";

    private static String[] trackArgs(String userId, String groupId, long start, long end) {
        // The longs are bound as text. The INTEGER affinity of updateTime makes them compare
        // numerically.
        return new String[]{userId, groupId, String.valueOf(start), String.valueOf(end)};
    }

    /**
     * Leaves out id, so an insert lets SQLite assign it and an update leaves it as it is.
     */
    private static ContentValues trackValues(HistoryTrack track) {
        ContentValues values = new ContentValues();
        values.put("userId", track.getUserId());
        values.put("groupId", track.getGroupId());
        values.put("latitude", track.getLatitude());
        values.put("longitude", track.getLongitude());
        values.put("updateTime", track.getUpdateTime());
        values.put("extra", track.getExtra());
        return values;
    }

    // ---- helpers ----

    private interface RowReader<T> {
        /**
         * Builds one bean from the cursor's current row. The read* methods below are passed in as
         * method references.
         */
        T read(Cursor c);
    }

    /**
     * Updates the row matched by the key, or inserts when there is none; an existing row keeps its
     * place in the table.
     */
    private static void replace(SQLiteDatabase db, String table, ContentValues values, String where, String[] key) {
        // update returns the number of rows it changed. Only 0 leads to the insert, and
        // insertOrThrow turns a failure into an exception so the caller's transaction rolls back.
        if (db.update(table, values, where, key) == 0) {
            db.insertOrThrow(table, null, values);
        }
    }

    private <T> List<T> query(String table, String where, String[] args, String orderBy, String limit,
                              RowReader<T> reader) {
        List<T> list = new ArrayList<>();
        // Android's query binding throws IllegalArgumentException on a null bind argument.
        // Returning early here gives an empty list instead.
        for (String arg : args) {
            if (arg == null) {
                return list; // a null key matches no row
            }
        }
        // Passing null for columns selects every column. Try-with-resources closes the cursor even
        // if a reader throws.
        try (Cursor c = getReadableDatabase().query(table, null, where, args, null, null, orderBy, limit)) {
            while (c.moveToNext()) {
                list.add(reader.read(c));
            }
        }
        return list;
    }

    private static String str(Cursor c, String column) {
        // getColumnIndexOrThrow throws if the table has no such column, so a misspelled name fails
        // loudly.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static int integer(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    private static double real(Cursor c, String column) {
        return c.getDouble(c.getColumnIndexOrThrow(column));
    }

    private static User readUser(Cursor c) {
        User user = new User();
        user.setUserId(str(c, "userId"));
        user.setName(str(c, "name"));
        user.setFirstName(str(c, "firstName"));
        user.setLastName(str(c, "lastName"));
        user.setDisplayName(str(c, "displayName"));
        user.setMobile(str(c, "mobile"));
        user.setEmail(str(c, "email"));
        user.setPortrait(str(c, "portrait"));
        return user;
    }

    private static Groupp readGroup(Cursor c) {
        Groupp group = new Groupp();
        group.setUserId(str(c, "userId"));
        group.setTarget(str(c, "target"));
        group.setName(str(c, "name"));
        group.setPortrait(str(c, "portrait"));
        group.setOwner(str(c, "owner"));
        group.setExtra(str(c, "extra"));
        // selected stays an int here; it is not converted to a boolean.
        group.setSelected(integer(c, "selected"));
        return group;
    }

    private static GroupMember readMember(Cursor c) {
        GroupMember m = new GroupMember();
        m.setGroupId(str(c, "groupId"));
        m.setUserId(str(c, "userId"));
        m.setUserName(str(c, "userName"));
        m.setPhotoUrl(str(c, "photoUrl"));
        m.setMobile(str(c, "mobile"));
        m.setLocation(str(c, "location"));
        m.setType(integer(c, "type"));
        // Only a stored 1 reads as sharing; any other value reads as not sharing.
        m.setIsShare(integer(c, "isShare") == 1);
        m.setLatitude(real(c, "latitude"));
        m.setLongitude(real(c, "longitude"));
        m.setBatteryLevel(integer(c, "batteryLevel"));
        m.setVersionCode(integer(c, "versionCode"));
        int time = c.getColumnIndexOrThrow("updateTime");
        // Checks for NULL before reading a long, so a member with no shared point keeps a null
        // updateTime instead of a number.
        m.setUpdateTime(c.isNull(time) ? null : c.getLong(time));
        return m;
    }

    private static HistoryTrack readTrack(Cursor c) {
        HistoryTrack track = new HistoryTrack();
        // Every stored row has an id, so a read point can always be passed to updateHistoryTrack.
        track.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        track.setUserId(str(c, "userId"));
        track.setGroupId(str(c, "groupId"));
        track.setLatitude(real(c, "latitude"));
        track.setLongitude(real(c, "longitude"));
        // Read without a NULL check. trackValues always writes updateTime from a primitive long.
        track.setUpdateTime(c.getLong(c.getColumnIndexOrThrow("updateTime")));
        track.setExtra(str(c, "extra"));
        return track;
    }
}
