package com.dorledor.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dorledor.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String API_BASE_URL = "https://api.service.example";
  public static final String API_BASE_URL_DEBUG = "http://192.168.0.110:8000";
  public static final String API_BASE_URL_RELEASE = "https://api.service.example";
  public static final String WEB_APP_URL = "https://webapp.example";
  public static final String WEB_APP_URL_DEBUG = "http://192.168.0.110:5173";
  public static final String WEB_APP_URL_RELEASE = "https://app.service.example";
}
