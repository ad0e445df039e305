package mori.building.com;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "mori.building.com";
    public static final String BUILD_TYPE = "release";
    public static final String OAK = "YOUR_OAK";
    public static final int VERSION_CODE = 2025120011;
    public static final String VERSION_NAME = "1.4.0";
    public static final String UTSVersion = "35343531443536";
}
