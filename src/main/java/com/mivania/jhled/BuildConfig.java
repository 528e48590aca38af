package com.mivania.jhled;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
