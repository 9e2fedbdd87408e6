/*
 * Names the two script kinds that a scheduled task run dispatches on.
 */
package com.zenlafen.noserver.metadata;

import java.io.Serializable;

public enum ScriptType implements Serializable {
  javascript,
  java
};
