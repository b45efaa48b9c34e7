package studio.bellelio;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "studio.bellelio";
    public static final String API_URL = "https://service.example";
    public static final String VERSION_NAME = "1.13.3";
    public static final int VERSION_CODE = 22;
}
