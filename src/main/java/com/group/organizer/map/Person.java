/*
 * Holds one group member's map position, display image and status so the clustering library can
 * place them as a map item, while PersonRenderer reads the name, image fields and position to draw
 * the marker. Every field is set through its setter and may stay null or zero until set.
 */
package com.group.organizer.map;

import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class Person implements ClusterItem {
    private LatLng mPosition;
    private String mName;
    private String mHeadUrl;
    /**
     * Fallback icon resource, used by the renderer only when no drawable is set and this value is
     * above zero, so zero means no icon.
     */
    private int mResId;
    /**
     * Takes priority over mResId when the renderer builds the marker icon.
     */
    private Drawable mDrawable;
    /**
     * Boxed Long, so it is null until setLastUpdateTime is called.
     */
    private Long mLastUpdateTime;

    @Override
    public String getTitle() {
        // Null title and snippet leave the library without text; the renderer sets the marker
        // title from getName instead.
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    private String mGroupId;
    private String mLocation;

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        mMobile = mobile;
    }

    private String mMobile;
    private int mBatteryLevel;

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    private String mUserId;

    /**
     * Only the resource id is set here, so position, name and the rest start as null or zero.
     */
    public Person(int resId) {
        mResId = resId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getResId() {
        return mResId;
    }

    public void setResId(int resId) {
        mResId = resId;
    }

    public String getHeadUrl() {
        return mHeadUrl;
    }

    public void setHeadUrl(String headUrl) {
        mHeadUrl = headUrl;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    public Long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        mLastUpdateTime = lastUpdateTime;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    @Override
    public LatLng getPosition() {
        // The clustering library places the marker at this value, which is null until setPosition
        // is called.
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }
}
