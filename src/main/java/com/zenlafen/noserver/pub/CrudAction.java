/*
 * Exposes Crud in the pub package via a subclass with no members.
 */
package com.zenlafen.noserver.pub;

import com.zenlafen.noserver.actions.Crud;

public class CrudAction extends Crud {
}
