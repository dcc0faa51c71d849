package br.com.lanvevo;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "br.com.lanvevo";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "vps";
    public static final int VERSION_CODE = 46;
    public static final String VERSION_NAME = "0.7.21";
}
