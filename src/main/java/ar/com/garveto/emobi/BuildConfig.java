package ar.com.garveto.emobi;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
