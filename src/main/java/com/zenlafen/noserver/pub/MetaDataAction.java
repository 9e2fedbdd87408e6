/*
 * Exposes MetaData in the pub package through an empty subclass.
 */
package com.zenlafen.noserver.pub;

import com.zenlafen.noserver.actions.MetaData;

public class MetaDataAction extends MetaData {
}
