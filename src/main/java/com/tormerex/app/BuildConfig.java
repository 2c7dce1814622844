package com.tormerex.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tormerex.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 575;
  public static final String VERSION_NAME = "3.9.105";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "43384637443137";
}
