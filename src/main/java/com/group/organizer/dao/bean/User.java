/*
 * Holds one row of the user table, field for field, with matching column names. insertUser writes
 * each getter into the column of the same name, and readUser sets each field back. A new field
 * therefore needs a column in onCreate and a line in both methods.
 */
package com.group.organizer.dao.bean;

/**
 * A signed-in user, stored by userId.
 */
public class User {

    /**
     * The primary key. insertUser with an existing userId overwrites every other column, storing
     * null for any field left unset.
     */
    private String userId;
    private String name;
    private String firstName;
    private String lastName;
    private String displayName;
    private String mobile;
    private String email;
    private String portrait;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }
}
