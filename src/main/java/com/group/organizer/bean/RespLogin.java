/*
 * Carries the login reply as plain data: a status code, and a nested payload with the token, a
 * new-user flag, the user's group count and the user's profile. Every field is private and has
 * only a getter, so none of these objects can be changed through code here. Their values can only
 * come from a deserializer that sets private fields directly.
 */
package com.group.organizer.bean;

/**
 * Response of login.php.
 */
public class RespLogin {

    private int code;
    private DataEntity data;

    public int getCode() {
        return code;
    }

    public DataEntity getData() {
        return data;
    }

    /**
     * Login payload. It stays null unless the reply set it, so callers need to check getData()
     * before reading from it.
     */
    public static class DataEntity {
        /** The IM token. */
        private String token;
        private boolean isNewUser;
        private int groupCount;
        private UserInfoEntity userInfo;

        public String getToken() {
            return token;
        }

        /**
         * Returns the isNewUser field. The getter name keeps the field's own "is" prefix and adds
         * another in front of it.
         */
        public boolean isIsNewUser() {
            return isNewUser;
        }

        public int getGroupCount() {
            return groupCount;
        }

        public UserInfoEntity getUserInfo() {
            return userInfo;
        }

        /**
         * Profile of the signed-in user. It has the same eight fields, with the same names, as the
         * stored User bean, so each value can be copied across one to one.
         */
        public static class UserInfoEntity {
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

            public String getName() {
                return name;
            }

            public String getFirstName() {
                return firstName;
            }

            public String getLastName() {
                return lastName;
            }

            public String getDisplayName() {
                return displayName;
            }

            public String getMobile() {
                return mobile;
            }

            public String getEmail() {
                return email;
            }

            public String getPortrait() {
                return portrait;
            }
        }
    }
}
