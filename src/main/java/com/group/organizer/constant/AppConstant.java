/*
 * Collects app-wide constants: the log tag prefix, storage paths and image name parts, broadcast
 * action strings, intent extra keys, permission request and activity result codes, subscription
 * SKU ids, login types, and time values. As interface fields they are all implicitly public,
 * static and final. The path values are computed once, when this interface is first loaded.
 */
package com.group.organizer.constant;

import android.os.Environment;

import java.io.File;

/**
 * Common constant definitions
 */
public interface AppConstant {

    /**
     * Combined with a class's simple name to form its log tag, as BeanConvert does with
     * "amber-BeanConvert".
     */
    String TAG_PREFIX = "amber-";

    String CLASS_NAME = "className";

    String TEMP = "temp";
    /**
     * When the data directory is "/data", this becomes "/data/data/com.group.organizer/". The
     * trailing separator lets file names be appended directly.
     */
    String SAVE_PATH = Environment.getDataDirectory().getPath() + File.separator + "data"
            + File.separator + "com.group.organizer" + File.separator;

    //Photo
    String PICTURE_SUFFIX = ".jpg";
    String GROUP_HEAD = "groupHead_";//群头像
    String COVER_BG = "coverBg_";//封面背景
    String USER_HEAD = "userHead_";//用户头像
    String PIC = "pic";
    /**
     * Points at the DCIM/Camera folder on external storage and ends with a separator, so a file
     * name can be appended directly.
     */
    String PHOTO_PATH = Environment.getExternalStorageDirectory() + File.separator
            + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;

    //Intent Action
    String ACTION_UPDATE_GROUP_LIST = "com.group.organizer.updateGroupList";//更新群列表
    String ACTION_POSITIONING_INTERVAL = "com.group.organizer.positioningInterval";//定位间隔时长
    String ACTION_POSITIONING_TIME = "com.group.organizer.positioningTime";//定位间隔
    String ACTION_IS_KEEP_LOCATION = "com.group.organizer.isKeepLocation";//是否保持定位
    String ACTION_UPDATE_MY_LOCATION_INFO = "com.group.organizer.updateMyLocationInfo";//更新我的定位信息
    String ACTION_COUNT_DOWN_TIMER = "com.group.organizer.countDownTimer";//倒计时
    String ACTION_STATS_BACKGROUND_TIME = "com.group.organizer.statsBackgroundTime";//记录App进入后台时间
    String ACTION_TRY_STOP_SERVICE = "com.group.organizer.tryStopService";//尝试结束服务
    String ACTION_FORCE_STOP_SERVICE = "com.group.organizer.forceStopService";//强制结束服务

    //Intent
    String PARAMS = "params";
    String DATA = "data";
    String START = "start";
    String CANCEL = "cancel";
    String GROUP_ID = "groupId";
    String MEMBER_TYPE = "memberType";
    String USER_ID = "userId";
    String USER_NAME = "userName";
    String MAP_STANDARD = "standard";
    String MAP_SATELLITE = "satellite";
    String REMAIN_TIME = "remainTime";
    String STATS = "stats";
    String MOBILE = "mobile";
    String CAMERA = "Camera";

    //Notification
    int NORMAL_NOTIFICATION_ID = 1;
    /**
     * 2 * 60 * 1000 = 120000 ms, which is two minutes.
     */
    int DEFAULT_LOCATION_TIME = 2 * 60 * 1000;

    //Device Battery
    int BATTERY_LOW_VALUE = 20;

    //Request Status Code
    int LOCATION_PERMISSION_REQUEST_CODE = 0x101;
    int LOCATION_PERMISSION_REQUEST_CODE_ANDROID_Q = 0x102;
    int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 0x104;
    int LOCATION_PERMISSION_BACKGROUND_CODE = 0x105;
    int LOCATION_PERMISSION_REQUEST_CODE_ANDROID_R = 0x106;
    int CAMERA_PERMISSION_REQUEST_CODE = 0x103;

    //Result Status Code
    int FROM_CAMERA = 0x11;
    int FROM_GALLERY = 0x12;
    int FROM_HOME_ACTIVITY = 0x13;
    int FROM_SCAN_CODE = 0x14;
    int FROM_TURN_ON_GPS = 0x15;
    int FROM_BATTERY_OPTIMIZATIONS = 0x16;

    //Map
    String GOOGLE_MAP_PACKAGE = "com.google.android.apps.maps";
    String GOOGLE_MAP_COMPASS = "GoogleMapCompass";
    String GOOGLE_MAP_BUTTON = "GoogleMapMyLocationButton";

    //SKU
    String sku_lifetime_vip = "lifetime";
    String sku_yearly_vip = "sub_1_year";
    String sku_monthly_vip = "sub_1_month";

    //Login User Type
    String FACEBOOK = "facebook";
    String GOOGLE = "google";

    //RSA Base64EncodedPublicKey
    String BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwZKOiKAQ88Y+R1fRCNxWLYZwkZ+OwDunsRf8OXcmF5/0pu0KSyqu7CqSpu/e3EfWdpZOVPv51pI8cM2JEEHXtg2mLJzAR8hPmnJz/2hgmzmO8fNyQuxMsV3srwjfBQ2TmfOtysEhxdSW7tirp9duwNX+kxUCjqWHxY0T42zZmlFWQMQQWlUuA3laPdc72jIwX+7QeLEQTwBdW/GryZ9FWJ/BUPwzpBZkzbVXldhyV1Ez2toe3+0PuTazwgZwDId6iMDL+HNHO5rmuZoK8reTWkyt4mUEnM+/MvBOexG4gLbdBK7FefTBXLI9oNrdf7VCAbHVyJE+eD1nu3LooiaOZQIDAQAB";

    //Time
    String DAY_START_TIME = "000000";
    /**
     * 86400000 - 1000 = 86399000 ms, one second short of a full day, so adding it to the start of
     * a day reaches 23:59:59 of that day.
     */
    int DAY_END_OFFSET_MILLIS = 24 * 60 * 60 * 1000 - 1000;

    //Limit
    int LOCATOR_FREE_COUNT = 500;

}
