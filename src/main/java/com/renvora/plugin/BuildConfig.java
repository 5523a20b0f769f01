package com.renvora.plugin;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.renvora.plugin";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "1.0.20";

  public static final int VERSION_CODE = 20;

  public static final boolean DISABLE_ADVANCED_LICENSE_CHECK = false;
}
