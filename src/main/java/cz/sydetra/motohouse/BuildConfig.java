package cz.sydetra.motohouse;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
