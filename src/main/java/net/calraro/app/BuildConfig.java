package net.calraro.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "net.calraro.app.pilot";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.0.11-pilot";
  public static final String CONVERSATION_MEMORY_CONSENT_VERSION = "2026-11-03-v2";
}
