// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

import java.util.Map;

/**
 * The module's entry point. The host gives it the application context, calls execute() once at deployment
 * and unload() at undeployment.
 */
public abstract class IOnloadAction {

    private IActionContext context;

    public IActionContext getContext() {
        return context;
    }

    public void setContext(IActionContext context) {
        this.context = context;
    }

    public abstract void execute(Map<String, String> parameterMap) throws Exception;

    public void unload() throws Exception {
    }
}
