/*
 * Static helpers for the map screen: a location-permission check, a test of whether the current
 * hour falls in a saved positioning window, conversion of GroupMember rows into Person markers, an
 * on-screen test for points, and per-member history tracks. saveHistoryTrack ties several of them
 * together. It looks up a track from the same day, uses getDistance to skip near-identical
 * positions, and calls getDetailInfoFromLatLng to attach a reverse-geocoded address once at least
 * five minutes have passed. getDuration and formatDouble format values for display, and main
 * prints sample results.
 */
package com.group.organizer.map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.group.organizer.R;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.dao.bean.HistoryTrack;
import com.group.organizer.manager.SpManager;
import com.group.organizer.utils.DateUtil;
import com.group.organizer.utils.PermissionUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapData {

    private static final String TAG = "amber-" + MapData.class.getSimpleName();
    /**
     * Sphere radius in kilometres, so getDistance returns kilometres.
     */
    private static final double EARTH_RADIUS = 6378.137;
    /**
     * Compared with getDistance results, so this means 0.1 km: within one day, a move of less than
     * 100 m is not recorded.
     */
    public static final float POSITION_RADIUS = 0.1f;
    //地图级别
    public static final int MAP_ZOOM_16 = 16;

    public static final int DISTANCE = 1;

    /**
     * Five minutes in milliseconds. After this gap, a new track also stores a geocoded address.
     */
    public static final long CREATE_POSITION_TIME = 5 * 60 * 1000;

    public static final int BOUNDS_PADDING_TOP = 500;

    public static boolean checkLocationPermissions(Context context) {
        // Below Android 6, permissions are granted at install time. From Android 11, both
        // foreground and background location must be held. Android 10 checks the
        // PERMISSION_LOCATION_ANDROID_Q set, and Android 6 to 9 need only foreground location.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return PermissionUtil.checkPermission(context, PermissionUtil.PERMISSION_LOCATION)
                    && PermissionUtil.checkPermission(context, PermissionUtil.PERMISSION_BACKGROUND_LOCATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return PermissionUtil.checkPermission(context, PermissionUtil.PERMISSION_LOCATION_ANDROID_Q);
        } else {
            return PermissionUtil.checkPermission(context, PermissionUtil.PERMISSION_LOCATION);
        }
    }

    /**
     * 是否是定位时段
     *
     * @return
     */
    public static boolean isInPositioningTime(Context context) {
        if (context == null) {
            return false;
        }
        String positioningTime = SpManager.getPositioningTime(context);
        if (!TextUtils.isEmpty(positioningTime)) {
            // Expects text such as "08:00–20:00" with an en dash. The start hour is the text
            // before the first colon, and the end hour is the text between the dash and the last
            // colon, giving 8 and 20. Text without these separators throws from substring or
            // parseInt.
            String start = positioningTime.substring(0, positioningTime.indexOf(":"));
            String end = positioningTime.substring(positioningTime.indexOf("–") + 1, positioningTime.lastIndexOf(":"));
            int s = Integer.parseInt(start);
            int e = Integer.parseInt(end);
            int realTime = Integer.parseInt(DateUtil.getCurPatternTime(DateUtil.PATTERN_HH));
            // Only the hours are compared and both ends are inclusive, so with 8 and 20 every time
            // from 08:00 through 20:59 counts.
            if (realTime >= s && realTime <= e) {
                return true;
            }
        }
        return false;
    }

    /**
     * 团队成员转化
     *
     * @param groupMemberList
     * @return
     */
    public static List<Person> convertMembers(List<GroupMember> groupMemberList) {
        // Members who do not share their location, or who have no update time yet, are left out,
        // so the result can be shorter than the input. A null list gives an empty list.
        List<Person> list = new ArrayList<>();
        if (groupMemberList != null) {
            GroupMember groupMember;
            for (int i = 0; i < groupMemberList.size(); i++) {
                groupMember = groupMemberList.get(i);
                if (groupMember.getIsShare()) {
                    Long updateTime = groupMember.getUpdateTime();
                    if (updateTime != null) {
                        Person person = new Person(R.mipmap.icon_head_default);
                        person.setUserId(groupMember.getUserId());
                        person.setName(groupMember.getUserName());
                        person.setHeadUrl(groupMember.getPhotoUrl());
                        person.setPosition(new LatLng(groupMember.getLatitude()
                                , groupMember.getLongitude()));
                        person.setLocation(groupMember.getLocation());
                        person.setLastUpdateTime(updateTime);
                        person.setBatteryLevel(groupMember.getBatteryLevel());
                        person.setGroupId(groupMember.getGroupId());
                        person.setMobile(groupMember.getMobile());
                        list.add(person);
                    }
                }
            }
        }
        return list;
    }

    /**
     * 团队成员转化
     *
     * @param groupMember
     * @return
     */
    public static Person convertMember(GroupMember groupMember) {
        // Unlike convertMembers, this does not check the share flag. It returns null for a null
        // member or for one without an update time.
        if (groupMember != null) {
            Long updateTime = groupMember.getUpdateTime();
            if (updateTime != null) {
                Person person = new Person(R.mipmap.icon_head_default);
                person.setUserId(groupMember.getUserId());
                person.setName(groupMember.getUserName());
                person.setHeadUrl(groupMember.getPhotoUrl());
                person.setPosition(new LatLng(groupMember.getLatitude()
                        , groupMember.getLongitude()));
                person.setLocation(groupMember.getLocation());
                person.setLastUpdateTime(updateTime);
                person.setBatteryLevel(groupMember.getBatteryLevel());
                person.setGroupId(groupMember.getGroupId());
                person.setMobile(groupMember.getMobile());
                return person;
            }
        }
        return null;
    }

    /**
     * 点不在屏幕范围内包括起始点
     *
     * @param googleMap
     * @param points
     * @return
     */
    public static boolean isOutOfPhoneScreen(GoogleMap googleMap, List<LatLng> points) {
        if (googleMap != null) {
            boolean isOutOfScreen = false;
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            // Returns false as soon as one point is visible. The result is true only when the list
            // is non-empty and every point lies outside the visible region; an empty list or a
            // null map gives false.
            for (LatLng latLng : points) {
                if (bounds.contains(latLng)) {
                    return false;
                } else {
                    isOutOfScreen = true;
                }
            }
            return isOutOfScreen;
        }
        return false;
    }


    public static void saveHistoryTrack(Context context, GroupMember groupMember) {
        if (context != null && groupMember != null) {
            Long updateTime = groupMember.getUpdateTime();
            // The update time is formatted to a date string, then "000000" is appended and the
            // result parsed back as the day's start timestamp. The end lies 24 hours minus one
            // second later, so the query covers one day in the default locale.
            String date = DateUtil.formatDate(DateUtil.PATTERN_7, updateTime, Locale.getDefault());
            long startTimestamp = DateUtil.getTimestamp(DateUtil.PATTERN_10, date + "000000"
                    , Locale.getDefault());
            long endTimestamp = startTimestamp + 60 * 60 * 1000 * 24 - 1000;
            HistoryTrack historyTrack = DaoManager.getInstance(context).queryHistoryTrack(
                    groupMember.getUserId(), groupMember.getGroupId(), startTimestamp, endTimestamp);
            boolean needSaveTrack = true;
            // 如果位置没变不保存
            if (historyTrack != null) {
                double distance = getDistance(groupMember.getLatitude(), groupMember.getLongitude()
                        , historyTrack.getLatitude(), historyTrack.getLongitude());
                // If a record from the same day lies within POSITION_RADIUS (100 m), the member
                // has not moved enough and nothing is written.
                if (distance < POSITION_RADIUS) {
                    needSaveTrack = false;
                }
            }
            if (needSaveTrack) {
                HistoryTrack track = new HistoryTrack();
                track.setUserId(groupMember.getUserId());
                track.setGroupId(groupMember.getGroupId());
                track.setLatitude(groupMember.getLatitude());
                track.setLongitude(groupMember.getLongitude());
                track.setUpdateTime(updateTime);
                // 超过5分钟或者新的一天保存详细地址
                if (historyTrack == null || updateTime - historyTrack.getUpdateTime() >= CREATE_POSITION_TIME) {
                    if (historyTrack != null) {
                        // The found record also gets its own address filled in if it was saved
                        // without one.
                        if (TextUtils.isEmpty(historyTrack.getExtra())) {
                            String detailInfo = getDetailInfoFromLatLng(context, historyTrack.getLatitude()
                                    , historyTrack.getLongitude());
                            if (!TextUtils.isEmpty(detailInfo)) {
                                historyTrack.setExtra(detailInfo);
                                DaoManager.getInstance(context).updateHistoryTrack(historyTrack);
                            }
                        }
                    }
                    String detailInfo = getDetailInfoFromLatLng(context
                            , groupMember.getLatitude(), groupMember.getLongitude());
                    if (!TextUtils.isEmpty(detailInfo)) {
                        track.setExtra(detailInfo);
                    }
                }
                // The new track is inserted even when geocoding returns nothing; it then has no
                // extra text.
                DaoManager.getInstance(context).insertHistoryTrack(track);
            }
        }
    }

    public static void saveHistoryTrack(Context context, List<GroupMember> groupMemberList) {
        if (groupMemberList != null) {
            for (int i = 0; i < groupMemberList.size(); i++) {
                GroupMember groupMember = groupMemberList.get(i);
                saveHistoryTrack(context, groupMember);
            }
        }
    }

    /**
     * 两个时间的时间差
     * return 4h10mins
     */
    public static String getDuration(String startTime, String endTime) {
        String duration = "";
        try {
            String[] startTimeSplit = startTime.split(":");
            String[] endTimeSplit = endTime.split(":");
            int startHour = Integer.parseInt(startTimeSplit[0]);
            int startMinute = Integer.parseInt(startTimeSplit[1]);
            int endHour = Integer.parseInt(endTimeSplit[0]);
            int endMinute = Integer.parseInt(endTimeSplit[1]);
            int dHour = endHour - startHour;
            int dMinute = 0;
            // Borrows an hour when the end minute is smaller. For example, 00:20 to 01:10 gives
            // dHour 0 and dMinute 50, which produces "50mins".
            if (endMinute >= startMinute) {
                dMinute = endMinute - startMinute;
            } else {
                dMinute = 60 - startMinute + endMinute;
                dHour--;
            }
            if (dHour > 0) {
                duration += dHour + "h";
            }
            // The singular "min" is used only for exactly one minute. Equal times give "0min", and
            // 00:00 to 02:00 gives "2h" with no minute part.
            if (dMinute > 1) {
                duration += dMinute + "mins";
            } else if (dMinute > 0) {
                duration += dMinute + "min";
            } else if (dHour <= 0) {
                duration = "0min";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    public static String getDetailInfoFromLatLng(Context context, double latitude, double longitude) {
        List<Address> addresses;
        try {
            if (Geocoder.isPresent()) {
                Geocoder gc = new Geocoder(context, Locale.getDefault());
                // Asks for up to three results but uses only the first, joined as the country
                // name, a comma and the first address line.
                addresses = gc.getFromLocation(latitude, longitude, 3);
                if (addresses != null && addresses.size() > 0) {
                    Address addressFirst = addresses.get(0);
                    return addressFirst.getCountryName() + "," + addressFirst.getAddressLine(0);
                } else {
                    if (addresses == null) {
                        Log.d(TAG, "addresses is null.");
                    } else {
                        Log.d(TAG, "addresses.size() = " + addresses.size());
                    }
                }
            } else {
                Log.d(TAG, "isPresent = false");
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * 计算两个经纬度之间的距离
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        // Haversine formula: the central angle comes from half-angle sines of the latitude and
        // longitude differences, then is multiplied by the radius to give kilometres.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Rounds to four decimals, that is 0.1 m, so two points less than 5 cm apart come back as
        // 0.
        s = Math.round(s * 10000d) / 10000d;
        return s;
    }

    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    public static String formatDouble(double d) {
        // Allows up to eight fraction digits and no grouping separators, and uses the default
        // locale's decimal symbol.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(8);
        nf.setGroupingUsed(false);
        return nf.format(d);
    }

    /**
     * Prints sample distances and durations to the console for a manual check.
     */
    public static void main(String[] args) {
        double lat1 = 34.7830137;
        double lng1 = 113.6736418;
        double lat2 = 34.7830158;
        double lng2 = 113.6736407;
        double s = MapData.getDistance(lat1, lng1, lat2, lng2);
        System.out.println(MapData.formatDouble(s));
        System.out.println(getDuration("00:10", "00:20"));
        System.out.println(getDuration("00:20", "01:10"));
        System.out.println(getDuration("00:20", "02:10"));
        System.out.println(getDuration("00:20", "02:30"));
        System.out.println(getDuration("00:00", "02:00"));
        System.out.println(getDuration("02:00", "02:00"));
        System.out.println(getDuration("02:00", "02:01"));
    }
}
