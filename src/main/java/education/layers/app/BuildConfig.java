package education.layers.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "digital.example.edu.sampleschool";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 44;
  public static final String VERSION_NAME = "2.42.0";
}
