package com.gallenix.pjmilenia;

/**
 * Resource ids that the library views read, taken from the app's R.
 */
public final class LibraryResources {

    public static final class Styleable {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
