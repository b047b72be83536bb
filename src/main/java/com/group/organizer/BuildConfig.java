package com.group.organizer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.group.organizer";
  public static final String BUILD_TYPE = "release";


  // 版本名称
  public static final String VERSION_NAME = "1.0.11";

  // 版本号
  public static final int VERSION_CODE = 11;

  // 编译时间
  public static final String BUILD_TIME = "20210323 115532";
}
