/*
 * Holds fixed build constants: debug flag, application and package ids, build type, flavor,
 * version code and name, and the service values the client code reads.
 */
package com.pelnolio.secureqrcode;

/**
 * <p>
 * Class that represents all constantes required
 */

public final class BuildInfo {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelnolio.secureqrcode";
    @Deprecated
    public static final String LIBRARY_PACKAGE_NAME = "com.pelnolio.secureqrcode";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prod";
    public static final int VERSION_CODE = 3;
    /**
     * Main4Sign.getVersion returns this value as the SDK version string.
     */
    public static final String VERSION_NAME = "1.0.2";

    /* Api Services Currently working with */
    public static final String API_URL = "https://qrkeys.example/api/ticket/getqrkeyticket";
    public static final String SERVICE_NAME = "<SERVICE_KEY>";
}
