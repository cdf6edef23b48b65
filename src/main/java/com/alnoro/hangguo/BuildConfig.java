package com.alnoro.hangguo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
