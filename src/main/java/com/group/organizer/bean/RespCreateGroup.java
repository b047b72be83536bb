package com.group.organizer.bean;

/**
 * Response of createshare.php: the group's share code and when it expires.
 */
public class RespCreateGroup {

    private int code;
    private DataEntity data;

    public int getCode() {
        return code;
    }

    public DataEntity getData() {
        return data;
    }

    public static class DataEntity {
        private String shareCode;
        /** Milliseconds since the epoch. */
        private long expiration;

        public String getShareCode() {
            return shareCode;
        }

        public long getExpiration() {
            return expiration;
        }
    }
}
