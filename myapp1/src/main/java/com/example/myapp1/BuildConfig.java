package com.example.myapp1;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
