/*
 * Republishes CatchAll in this package as an empty subclass adding nothing.
 */
package com.zenlafen.noserver.pub;

import com.zenlafen.noserver.actions.CatchAll;

public class CatchAllAction extends CatchAll {
}
