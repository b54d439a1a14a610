package com.brisalor.activitylog;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
