package es.drarerel.dtec.voiceunlock;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
