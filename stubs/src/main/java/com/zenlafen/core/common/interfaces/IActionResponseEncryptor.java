// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

/**
 * Set on a request context; the host passes the serialized response body through it before sending.
 */
public interface IActionResponseEncryptor {

    byte[] encryptResponse(byte[] clearBytes) throws Exception;
}
