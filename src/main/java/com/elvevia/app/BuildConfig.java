package com.elvevia.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elvevia.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.3.0";
  // The JVM property elvevia.api.base, when set, points all three at one host (the stand-in server).
  public static final String API_BASE_URL = base("https://www.service.example", "");
  public static final String AI_BASE_URL = base("https://www.service.example/ai", "/ai");
  public static final String TRADE_BASE_URL = base("https://www.service.example/trade", "/trade");

  private static String base(String given, String suffix) {
    String host = System.getProperty("elvevia.api.base");
    return host == null ? given : host + suffix;
  }
}
