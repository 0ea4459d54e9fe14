package com.FenneTec.EasyLogBT;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.FenneTec.EasyLogBT";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "EasyLogBT";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.16";
}
