package com.lanrinor.fastbulksms.pro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
