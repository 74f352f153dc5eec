package com.calraro.alger;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
