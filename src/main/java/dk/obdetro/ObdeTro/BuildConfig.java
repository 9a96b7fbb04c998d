package dk.obdetro.ObdeTro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "dk.obdetro.ObdeTro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 507;
  public static final String VERSION_NAME = "7.5.3";
}
