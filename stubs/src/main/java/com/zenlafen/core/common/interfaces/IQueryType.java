// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

/**
 * Query node types; the names equal the FFRQL operator texts.
 */
public enum IQueryType {
    and, or, not,
    eq, ne, lt, lte, gt, gte,
    contains, contains_any, contains_all, starts_with,
    between, matches
}
