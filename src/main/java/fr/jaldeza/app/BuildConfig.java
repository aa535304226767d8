package fr.jaldeza.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "fr.jaldeza.phone";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.56";
  public static final int VERSION_CODE = Integer.parseInt("10056");
  public static final boolean PLAY_DISTRIBUTION = Boolean.parseBoolean("false");
  public static final String JALDEZA_SERVER_URL = "https://app-server.example";
  public static final String JALDEZA_UPDATE_URL = "https://app-server.example/api/app-update/phone";
}
