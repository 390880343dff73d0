package org.elvivio.pure_news;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
