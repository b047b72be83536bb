package com.group.organizer.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences by file name and key. The type of a value follows the default passed to get
 * and the value passed to put: String, Boolean, Integer, Long or Float.
 */
public class AppSp {

    private static SharedPreferences sp(Context context, String spName) {
        // Each spName is its own file.
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    /** The stored value of key in spName, or def when there is none. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String spName, String key, T def) {
        SharedPreferences sp = sp(context, spName);
        Object value;
        if (def instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) def);
        } else if (def instanceof Integer) {
            value = sp.getInt(key, (Integer) def);
        } else if (def instanceof Long) {
            value = sp.getLong(key, (Long) def);
        } else if (def instanceof Float) {
            value = sp.getFloat(key, (Float) def);
        } else {
            // Any other def, null included, reads a String; a key stored as another type then
            // throws ClassCastException.
            value = sp.getString(key, (String) def);
        }
        // Unchecked: T follows def, so a default of 0 returns an Integer.
        return (T) value;
    }

    /** Stores value under key in spName; any other type is stored as its string form. */
    public static void put(Context context, String spName, String key, Object value) {
        SharedPreferences.Editor editor = sp(context, spName).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A Double is stored as its text, so 1.5 becomes "1.5" and reads back only with a
            // String default. A null value removes the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply writes to disk in the background; reads right after already see the new value.
        editor.apply();
    }

    public static void remove(Context context, String spName, String key) {
        sp(context, spName).edit().remove(key).apply();
    }

    public static void clear(Context context, String spName) {
        sp(context, spName).edit().clear().apply();
    }
}
