package fi.teltano.laite;

public final class BuildConfig {

    public static final String GPS_HOST = "gps.seuranta.example";

    public static final String WEB_URL = "https://seuranta.example";

    public static final String APPLICATION_ID = "fi.teltano.laite";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.1.3";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 2;
}
