package com.renrafen.lib.security;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Native Encrypt Tool
 */
public class NET {
    static {
        // The native encrypt, decrypt and getSign methods need this library; if it fails to load,
        // the class fails to initialize and no method here can be used.
        System.loadLibrary("amber_security");
    }

    public static final int ENCRYPT_V1 = 1;
    public static final int ENCRYPT_V2 = 2;

    public static final int DECRYPT_V1 = 1;
    public static final int DECRYPT_V2 = 2;

    public static final int SIGN_V1 = 1;
    public static final int SIGN_V2 = 2;


    /**
     * Starts at 0, the same as AppId.WALLPAPER, so the short overloads use that id until
     * setDefaultId is called.
     */
    private static int sDefaultId;

    /**
     * 设置默认应用id
     *
     * @param id 应用id
     */
    public static void setDefaultId(@AppId int id) {
        // The short overloads read this field on every call, so a new id affects every later
        // encrypt, decrypt and getSign call that passes no id.
        sDefaultId = id;
    }

    /**
     * 使用默认应用id加密，version 需对应上 decrypt 用的 version
     *
     * @param text    加密前的文本
     * @param version 加密的方式
     * @return 密文
     */
    public static String encrypt(String text, int version) {
        // The text must be decrypted with the same version and the same id; only the short
        // overloads rely on the default id.
        return encrypt(text, version, sDefaultId);
    }

    /**
     * 使用应用id加密，version 需对应上 decrypt 用的 version
     *
     * @param text    加密前的文本
     * @param version 加密的方式
     * @param id      应用id
     * @return 密文
     */
    public static String encrypt(String text, int version, int id) {
        // A null buffer is passed here; the four-argument native method accepts null.
        return encrypt(text, version, id, null);
    }

    /**
     * 加密
     *
     * @param text    加密前的文本
     * @param version 加密的方式
     * @param id      应用id
     * @param buffer  指定 buffer，可为 null
     * @return 密文
     */
    public static native String encrypt(String text, int version, int id, byte[] buffer);

    /**
     * 使用默认应用id解密，version 需对应上 encrypt 用的 version
     *
     * @param encodeText 加密后的文本
     * @param version    加密的方式
     * @return 解密后值
     */
    public static String decrypt(String encodeText, int version) {
        return decrypt(encodeText, version, sDefaultId);
    }

    /**
     * 解密
     *
     * @param encodeText 加密后的文本
     * @param version    加密的方式
     * @param id         应用id
     * @return 解密后值
     */
    public static native String decrypt(String encodeText, int version, int id);

    /**
     * 使用默认应用id获取签名
     *
     * @param targets 被签名的内容
     * @param version 签名的方式
     * @return 签名内容
     */
    public static String[] getSign(String[] targets, int version) {
        return getSign(targets, version, sDefaultId);
    }

    /**
     * 获取签名
     *
     * @param targets 被签名的内容
     * @param version 签名的方式
     * @param id      应用id
     * @return 签名内容
     */
    public static native String[] getSign(String[] targets, int version, int id);

    /**
     * Source retention only lets lint check arguments at compile time, so any int still reaches
     * the native code at run time.
     */
    @IntDef({AppId.WALLPAPER,
            AppId.CALLER,
            AppId.EASE,
            AppId.WEATHER_GEO,
            AppId.DAILY_LUCKY,
            AppId.DAILY_NEWS,
            AppId.DAILY_SALE,
            AppId.TRACK_PACK,
            AppId.POLICE_SCANNER,
            AppId.LOCATOR
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppId {
        int WALLPAPER = 0;
        int CALLER = 1;
        int EASE = 2;
        int WEATHER_GEO = 3;
        int DAILY_LUCKY = 4;
        int DAILY_NEWS = 5;
        int DAILY_SALE = 6;
        int TRACK_PACK = 7;
        int POLICE_SCANNER = 8;
        int LOCATOR = 9;
    }
}
