package com.group.organizer.bean;

/**
 * The location a member shares with a group, sent as Gson JSON; the field names are the wire
 * format read by the other members' clients.
 */
public class ShareMessage {

    private boolean share;
    /** Battery level in percent. */
    private int level;
    private int verCode;
    private String name;
    private double lat;
    private double lng;

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getVerCode() {
        return verCode;
    }

    public void setVerCode(int verCode) {
        this.verCode = verCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
