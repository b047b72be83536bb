/*
 * Holds one entry of the location history as a plain bean: start and end coordinates, their
 * addresses, start and end times in milliseconds, and a type flag that tells a route from a stay.
 * Every field has a getter and a setter with no checks, so callers fill an entry field by field
 * and read it back as set.
 */
package com.group.organizer.map;

/**
 * One row of the location history list: a route between two points, or a stay at one.
 */
public class HistoryPosition {

    /**
     * Start coordinates, paired with the start address below; any double is kept as given, with no
     * range check.
     */
    private double startLat;
    private double startLng;
    /**
     * End coordinates, paired with endPosition; nothing here ties them to the start pair for a
     * stay.
     */
    private double endLat;
    private double endLng;
    /** Address of the start. */
    private String startPosition;
    /** Address of the end. */
    private String endPosition;
    /** Milliseconds. */
    private long startTime;
    /** Milliseconds. */
    private long endTime;
    /** 0 = a route, 1 = a stay. */
    private int dataType;

    public double getStartLat() {
        return startLat;
    }

    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    public double getStartLng() {
        return startLng;
    }

    public void setStartLng(double startLng) {
        this.startLng = startLng;
    }

    public double getEndLat() {
        return endLat;
    }

    public void setEndLat(double endLat) {
        this.endLat = endLat;
    }

    public double getEndLng() {
        return endLng;
    }

    public void setEndLng(double endLng) {
        this.endLng = endLng;
    }

    public String getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(String startPosition) {
        this.startPosition = startPosition;
    }

    public String getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(String endPosition) {
        this.endPosition = endPosition;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * endTime minus startTime is how long the route or stay lasted, in milliseconds; no setter
     * checks that the end comes after the start.
     */
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getDataType() {
        return dataType;
    }

    /**
     * Any int is accepted, though only 0 and 1 have a meaning given on the field.
     */
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
}
