/*
 * Carries one history_track row between DaoManager and its callers: who, in which group, where and
 * when, plus an optional address. id is boxed, so a point not yet inserted can be told apart by
 * null. updateTime is a primitive and always has a value, which is why readTrack reads it without
 * a NULL check.
 */
package com.group.organizer.dao.bean;

/**
 * One stored location point of a member in a group.
 */
public class HistoryTrack {

    /** Assigned by the database on insert. */
    private Long id;
    private String userId;
    private String groupId;
    private double latitude;
    private double longitude;
    /** Milliseconds since the epoch. */
    private long updateTime;
    /** The resolved address, or null. */
    private String extra;

    public Long getId() {
        return id;
    }

    /**
     * insertHistoryTrack sets this from the new row id when the insert succeeds. While it is null,
     * updateHistoryTrack writes nothing.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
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

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Compared with inclusive bounds in the history queries, and used with id to order points.
     */
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
