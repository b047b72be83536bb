/*
 * Typed getters and setters over key-value files through AppSp; each method fixes its own file
 * name, key and default value. Login data lives in user_info.sp, and clearUserInfo wipes that
 * whole file. app.sp holds device-wide values such as the first-run flag and phone data, which
 * survive logout. Keys in locator.sp and mine.sp get the current user id as a suffix, so several
 * accounts on one device keep separate values. The per-user methods read the user id on every
 * call, so after clearUserInfo they no longer reach the previous user's entries.
 */
package com.group.organizer.manager;

import android.content.Context;

import com.group.organizer.R;
import com.group.organizer.sp.AppSp;

public class SpManager {
    // 用户信息
    public static String getUserId(Context context) {
        // The default is an empty string when no id is stored.
        return AppSp.get(context, "user_info.sp", "userId", "");
    }

    public static void setUserId(Context context, String userId) {
        AppSp.put(context, "user_info.sp", "userId", userId);
    }

    public static String getToken(Context context) {
        return AppSp.get(context, "user_info.sp", "token", "");
    }

    public static void setToken(Context context, String token) {
        AppSp.put(context, "user_info.sp", "token", token);
    }

    public static String getImToken(Context context) {
        return AppSp.get(context, "user_info.sp", "tokenIm", "");
    }

    public static void setImToken(Context context, String imToken) {
        AppSp.put(context, "user_info.sp", "tokenIm", imToken);
    }

    public static String getLoginType(Context context) {
        return AppSp.get(context, "user_info.sp", "loginType", "");
    }

    public static void setLoginType(Context context, String loginType) {
        AppSp.put(context, "user_info.sp", "loginType", loginType);
    }

    public static void clearUserInfo(Context context) {
        // Removes every key in user_info.sp, so the token, the IM token and the login type go with
        // the id.
        AppSp.clear(context, "user_info.sp");
    }

    // app 信息
    public static boolean getFirst(Context context) {
        // The default is true, so a fresh install reads as a first run until setFirst(false) is
        // stored.
        return AppSp.get(context, "app.sp", "isFirst", true);
    }

    public static void setFirst(Context context, boolean isFirst) {
        AppSp.put(context, "app.sp", "isFirst", isFirst);
    }

    // countryInfo
    public static String getCountryInfo(Context context) {
        return AppSp.get(context, "app.sp", "countryInfo", "");
    }

    public static void setCountryInfo(Context context, String countryInfo) {
        AppSp.put(context, "app.sp", "countryInfo", countryInfo);
    }

    // phoneNumber
    public static String getPhoneNumber(Context context) {
        return AppSp.get(context, "app.sp", "phoneNumber", "");
    }

    public static void setPhoneNumber(Context context, String phoneNumber) {
        AppSp.put(context, "app.sp", "phoneNumber", phoneNumber);
    }

    // groupId
    public static String getGroupId(Context context) {
        // Key example: user id "42" gives the key "groupId_42".
        return AppSp.get(context, "locator.sp", "groupId_" + getUserId(context), "");
    }

    public static void setGroupId(Context context, String groupId) {
        AppSp.put(context, "locator.sp", "groupId_" + getUserId(context), groupId);
    }

    // clear groupId
    public static void removeGroupId(Context context) {
        // Removes only the current user's entry; the values of other users stay in locator.sp.
        AppSp.remove(context, "locator.sp", "groupId_" + getUserId(context));
    }

    // Positioning Interval
    public static String getPositioningInterval(Context context) {
        // The default comes from a string resource, so an unset interval follows the resource
        // value for the active locale.
        return AppSp.get(context, "mine.sp", "positioningInterval_" + getUserId(context), context.getResources().getString(R.string.interval));
    }

    public static void setPositioningInterval(Context context, String interval) {
        AppSp.put(context, "mine.sp", "positioningInterval_" + getUserId(context), interval);
    }

    // Positioning Time
    public static String getPositioningTime(Context context) {
        // Same per-user key pattern as the interval, with the time resource as the fallback.
        return AppSp.get(context, "mine.sp", "positioningTime_" + getUserId(context), context.getResources().getString(R.string.time));
    }

    public static void setPositioningTime(Context context, String time) {
        AppSp.put(context, "mine.sp", "positioningTime_" + getUserId(context), time);
    }

    // Keep Location
    public static boolean getKeepLocation(Context context) {
        // Defaults to true for a user who has never stored a choice.
        return AppSp.get(context, "mine.sp", "keepLocation_" + getUserId(context), true);
    }

    public static void setKeepLocation(Context context, Boolean isKeep) {
        AppSp.put(context, "mine.sp", "keepLocation_" + getUserId(context), isKeep);
    }
}
