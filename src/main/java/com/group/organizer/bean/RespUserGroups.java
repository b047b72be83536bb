/*
 * Carries a reply that lists a user's groups: a status code and a list of group entries. Each
 * entry holds the group id in target, plus the name, portrait, owner and extra.
 */
package com.group.organizer.bean;

import java.util.List;

/**
 * Response listing the groups of a user; data may be null.
 */
public class RespUserGroups {

    private int code;
    private List<DataEntity> data;

    public int getCode() {
        return code;
    }

    public List<DataEntity> getData() {
        return data;
    }

    /**
     * One listed group. It has the same fields as a stored Groupp row, minus userId and selected,
     * which the stored row adds.
     */
    public static class DataEntity {
        private String target;
        private String name;
        private String portrait;
        private String owner;
        private String extra;

        public String getTarget() {
            return target;
        }

        public String getName() {
            return name;
        }

        public String getPortrait() {
            return portrait;
        }

        public String getOwner() {
            return owner;
        }

        public String getExtra() {
            return extra;
        }
    }
}
