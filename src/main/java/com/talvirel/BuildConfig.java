package com.talvirel;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "and.anti";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fullV1";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "3.0.23.0.0";
}
