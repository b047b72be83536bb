package com.group.organizer.dao.bean;

/**
 * One group as joined by one user, stored by (userId, target). The double "p" dodges the SQL
 * keyword GROUP.
 */
public class Groupp {

    /**
     * userId and target together form the key, so one group joined by two users is two rows.
     */
    private String userId;
    /** The group id. */
    private String target;
    private String name;
    private String portrait;
    private String owner;
    private String extra;
    /** 1 when the group is the one picked in a list, else 0. */
    private int selected;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The group id is kept here; there is no groupId field.
     */
    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Only 0 and 1 carry meaning; other values are stored unchecked.
     */
    public void setSelected(int selected) {
        this.selected = selected;
    }
}
