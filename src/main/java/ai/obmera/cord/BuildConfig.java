package ai.obmera.cord;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.obmera.cord";
  public static final String BUILD_TYPE = "release";
}
