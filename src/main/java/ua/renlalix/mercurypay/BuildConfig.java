package ua.renlalix.mercurypay;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
