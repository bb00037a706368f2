package com.vellavex.smr.full;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
