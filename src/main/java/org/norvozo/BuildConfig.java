package org.norvozo;

/**
 * Build variant switches.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "org.norvozo";
    public static final String BUILD_ID = "f696c749256460874ae258a8964f13c2ed5d0843";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "classic";

    /** Steam storefront build. */
    public static final boolean STEAM = false;

    public static final int VERSION_CODE = 419;
    public static final String VERSION_NAME = "0.3.2";

    /** Is this a debug build? */
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
