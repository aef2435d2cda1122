package com.obdavia.smartauthentication;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.obdavia.smartauthentication";
  public static final String BUILD_TYPE = "releaseMoreExcluded";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.4.1";
  public static final String LIBRARY_PACKAGE_NAME = "com.obdavia.smartauthentication";
}
