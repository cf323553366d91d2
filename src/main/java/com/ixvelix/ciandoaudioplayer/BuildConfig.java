package com.ixvelix.ciandoaudioplayer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
