package eco.divan.app;

public final class BuildConfig {
  public static final boolean SMS_AUTO = false;
  public static final String  BUILD_TYPE = "release";
  public static final String  FLAVOR = "direct";
  public static final String  APPLICATION_ID = "eco.divan.app";
  public static final int     VERSION_CODE = 3;
  public static final String  VERSION_NAME = "1.1.0";
}
