package com.ralrovel.spiderevolution;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
