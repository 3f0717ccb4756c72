package com.selravo.minesweeper;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.selravo.minesweeper";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "forGoogle";

  public static final int VERSION_CODE = 30;

  public static final String VERSION_NAME = "3.5.0";
}
