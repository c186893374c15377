package ibc.mobile.itrip;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ibc.mobile.itrip";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 44;
  public static final String VERSION_NAME = "10_2026_00";
}
