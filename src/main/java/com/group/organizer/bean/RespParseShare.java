package com.group.organizer.bean;

/**
 * Response of parseshare.php: the group a share code stands for.
 */
public class RespParseShare {

    private int code;
    private DataEntity data;

    public int getCode() {
        return code;
    }

    public DataEntity getData() {
        return data;
    }

    public static class DataEntity {
        private String groupId;

        public String getGroupId() {
            return groupId;
        }
    }
}
