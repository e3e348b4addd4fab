package com.taldavo.android.member.bcbsmn;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
