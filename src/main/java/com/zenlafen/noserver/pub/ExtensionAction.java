/*
 * Empty subclass making Extension available from the pub package unchanged.
 */
package com.zenlafen.noserver.pub;

import com.zenlafen.noserver.actions.Extension;

public class ExtensionAction extends Extension {
}
