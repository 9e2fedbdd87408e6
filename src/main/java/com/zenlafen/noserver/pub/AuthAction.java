/*
 * Exposes Auth in the pub package through an empty subclass.
 */
package com.zenlafen.noserver.pub;

import com.zenlafen.noserver.actions.Auth;

public class AuthAction extends Auth {
}
