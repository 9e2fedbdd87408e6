/*
 * Exposes Register in the pub package through an empty subclass.
 */
package com.zenlafen.noserver.pub;

import com.zenlafen.noserver.actions.Register;

public class RegisterAction extends Register {
}
