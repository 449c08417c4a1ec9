package com.selbetor.tv;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
