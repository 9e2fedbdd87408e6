// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.literals;

/**
 * Constant holder; no constant of it is used by the module.
 */
public interface Literals {
}
