/*
 * Empty subclass publishing Opaque in this package without changes.
 */
package com.zenlafen.noserver.pub;

import com.zenlafen.noserver.actions.Opaque;

public class OpaqueAction extends Opaque {
}
