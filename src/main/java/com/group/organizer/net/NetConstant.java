/*
 * Shared constants for the network layer: the server endpoints, the key names of request
 * parameters, and two enums that pair numeric status codes from the servers with Chinese
 * descriptions. Fields of an interface are public, static and final by default, so callers read
 * them as NetConstant.X, and the enums let callers turn a response code into a readable message.
 */
package com.group.organizer.net;

import java.util.ArrayList;
import java.util.List;

public interface NetConstant {

    /***
     * 登陆服务器
     */
    public static final String LOGIN_URL = "https://im.service.example/login.php";

    /***
     * 创建群组
     */
    public static final String CREATE_SHARE_URL = "https://im.service.example/createshare.php";

    /***
     * 解析群id
     */
    public static final String GET_GROUP_ID_URL = "https://im.service.example/parseshare.php";

    /***
     * 群组接口
     */
    public static final String GET_USER_GROUPS_URL = "https://im.service.example/group.php";


    /**
     * 请求参数Key
     */
    public static final String ID_TOKEN = "id_token";
    public static final String EMAIL = "email";
    public static final String PHONE = "phone";
    public static final String USER_ID = "user_id";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String GROUP_ID = "group_id";
    public static final String SHARE_CODE = "sharecode";
    public static final String PLATFORM = "platform";
    public static final String CLIENT_ID = "client_id";
    public static final String PUBLIC_KEY = "public_key";

    /**
     * Key for a photo address parameter, kept apart from the other request keys.
     */
    public static final String PHOTO_URL = "photo_url";

    // 后台状态码
    public enum StatusCode {
        /**
         * The number is the code the server sends and the text is its description; 0 to 5 are
         * general results and 4001 to 4005 are user check failures.
         */
        SUCCESS("成功", 0),
        DATA_EMPTY("数据为空", 1),
        DECRYPT_FAIL("解密参数失败", 2),
        SIGN_FAIL("签名校验失败", 3),
        PARAMS_ERROR("参数错误，客户端错误", 4),
        SERVER_EXCEPTION("服务端异常", 5),
        PUBLIC_KEY_FAIL("校验用户，获取public key失败", 4001),
        TOKEN_OUT("校验用户，token过期", 4002),
        TOKEN_FAIL("校验用户，解析token失败", 4003),
        FIREBASE_ID_NOT_CONFIG("校验用户，firebase项目id未配置", 4004),
        ID_TOKEN_NOT_SAME("校验用户，用户id与token解析结果不符合", 4005);


        /**
         * Assigned only in the constructor, so each constant's text and code never change after
         * creation.
         */
        private String mContent;

        private int mValue;

        StatusCode(String content, int value) {

            this.mContent = content;
            this.mValue = value;
        }

        public String getContent() {
            return this.mContent;
        }

        public int getValue() {
            return this.mValue;
        }

        /**
         * Builds a new list on every call in declaration order; a constant added to the enum must
         * also be added here or callers of getAll will not see it.
         */
        public static List<StatusCode> getAll() {

            List<StatusCode> codes = new ArrayList<>();
            codes.add(SUCCESS);
            codes.add(DATA_EMPTY);
            codes.add(DECRYPT_FAIL);
            codes.add(SIGN_FAIL);
            codes.add(PARAMS_ERROR);
            codes.add(SERVER_EXCEPTION);
            codes.add(PUBLIC_KEY_FAIL);
            codes.add(TOKEN_OUT);
            codes.add(TOKEN_FAIL);
            codes.add(FIREBASE_ID_NOT_CONFIG);
            codes.add(ID_TOKEN_NOT_SAME);

            return codes;
        }
    }

    // IM 后台状态码
    public enum IMStatusCode {
        /**
         * A separate enum because this code, 248, comes from the IM server rather than the main
         * one.
         */
        NO_PERMISSIONS("没有权限", 248);

        private String mContent;

        private int mValue;

        IMStatusCode(String content, int value) {

            this.mContent = content;
            this.mValue = value;
        }

        public String getContent() {
            return this.mContent;
        }

        public int getValue() {
            return this.mValue;
        }
    }
}
