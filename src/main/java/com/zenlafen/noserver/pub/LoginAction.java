/*
 * Exposes Login in the pub package through an empty subclass.
 */
package com.zenlafen.noserver.pub;

import com.zenlafen.noserver.actions.Login;

public class LoginAction extends Login {
}
