package org.dorrito.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.dorrito.app";
  public static final String BUILD_TYPE = "release";
  public static final String CHANNEL = "sideload";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "2.1.0";
}
