/*
 * Extends AppLoader, overriding execute and unload only to pass each call straight to the
 * superclass.
 */
package com.zenlafen.noserver.pub;

import com.zenlafen.noserver.actions.AppLoader;

import java.util.Map;

public class NoServerAppLoader extends AppLoader {
	@Override
	public void execute(Map<String, String> parameterMap) throws Exception {
		super.execute(parameterMap);
	}

	@Override
	public void unload() throws Exception {
		super.unload();
	}
}
