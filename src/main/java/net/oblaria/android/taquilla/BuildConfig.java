package net.oblaria.android.taquilla;

public final class BuildConfig {
    public static final String APPLICATION_ID = "net.oblaria.android.taquilla";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 46;
    public static final String VERSION_NAME = "5.6";
}
