package hu.gardaria.inf.ONLINE_DEMO.main;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
