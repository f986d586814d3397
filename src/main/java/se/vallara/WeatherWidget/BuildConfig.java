package se.vallara.WeatherWidget;

public final class BuildConfig {
    public static final String APPLICATION_ID = "se.vallara.WeatherWidget";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 64;
    public static final String VERSION_NAME = "1.0.64";
}
