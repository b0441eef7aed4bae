package com.telvovex.minibrowser;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telvovex.minibrowser";
  public static final String BUILD_TYPE = "release";
  public static final String TELVOVEX_WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
  public static final String TELVOVEX_QQ_APP_ID = "YOUR_QQ_APP_ID";
  public static final String TELVOVEX_ANDROID_UA_SUFFIX = "QunheiApp/2/9/3/2/htbrowser/ver";
  public static final int VERSION_CODE = 1066;
  public static final String VERSION_NAME = "0.1.0";
}
