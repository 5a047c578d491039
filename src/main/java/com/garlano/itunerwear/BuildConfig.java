package com.garlano.itunerwear;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garlano.itunerclassical";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "classical";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.0.2";
}
