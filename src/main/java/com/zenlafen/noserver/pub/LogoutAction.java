/*
 * Empty subclass publishing Logout in this package with no changes.
 */
package com.zenlafen.noserver.pub;

import com.zenlafen.noserver.actions.Logout;

public class LogoutAction extends Logout {
}
