// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.util;

/**
 * Deployment-wide settings.
 */
public class ConfigUtil {

    public static final String FABRIC_DOMAIN_PROPERTY = "com.zenlafen.fabricDomain";

    /** The DNS suffix of the deployment: system property com.zenlafen.fabricDomain, default "localhost". */
    public static String getFabricDomain() {
        return System.getProperty(FABRIC_DOMAIN_PROPERTY, "localhost");
    }
}
