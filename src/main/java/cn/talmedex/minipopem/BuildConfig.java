package cn.talmedex.minipopem;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
