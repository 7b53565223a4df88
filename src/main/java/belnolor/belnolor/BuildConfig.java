package belnolor.belnolor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ceiia.ayrcascais";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "mobicascaisprod";
  public static final int VERSION_CODE = 4310139;
  public static final String VERSION_NAME = "5.29.6";
}
