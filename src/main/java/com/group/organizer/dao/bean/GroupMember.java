/*
 * Holds one group_member row for DaoManager, describing a member as seen in one group. It carries
 * identity and display data, a role, a sharing flag, and the last shared point with battery level
 * and app version code. The role is kept as a plain int so it maps straight onto the INTEGER
 * column. The nested enum supplies those ints by name.
 */
package com.group.organizer.dao.bean;

/**
 * A member of a group with the location it last shared, stored by (groupId, userId).
 */
public class GroupMember {

    /** The member types of the IM server, with the same values. */
    public enum GroupMemberType {
        /**
         * Each constant gives its value explicitly instead of using ordinal(). Reordering the
         * constants therefore keeps stored values such as Owner = 2.
         */
        Normal(0), Manager(1), Owner(2), Muted(3), Removed(4), Allowed(5);

        private final int value;

        GroupMemberType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    private String groupId;
    private String userId;
    private String userName;
    private String photoUrl;
    private String mobile;
    /** The resolved address of the last location. */
    private String location;
    /** A GroupMemberType value. */
    private int type;
    /**
     * Written as 1 or 0. queryShareMemberList and queryShareGroupList filter on it.
     */
    private boolean isShare;
    /**
     * Defaults to 0.0 like longitude. Only a non-null updateTime shows that a real point was
     * stored.
     */
    private double latitude;
    private double longitude;
    private int batteryLevel;
    private int versionCode;
    /** Milliseconds of the last shared location; null when none was shared yet. */
    private Long updateTime;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Named getIsShare rather than isShare. DaoManager calls it by this name.
     */
    public boolean getIsShare() {
        return isShare;
    }

    public void setIsShare(boolean isShare) {
        this.isShare = isShare;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }
}
