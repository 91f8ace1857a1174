package jp.zenradex.bestface;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
