package com.brabetor.homealarm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.brabetor.homealarm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "defaultFlavor";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "";
}
