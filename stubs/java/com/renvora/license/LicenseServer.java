package com.renvora.license;

/**
 * Stand-in for the licence server, which can't be had here. It grants nothing: every feature
 * that LicenseOps asks for is refused.
 */
public final class LicenseServer {

    private LicenseServer() {}

    public static boolean grants(String feature) {
        return false;
    }
}
