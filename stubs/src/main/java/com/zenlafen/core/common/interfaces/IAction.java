// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

/**
 * A request handler. The host creates one per request, calls setContext() and then execute().
 */
public abstract class IAction {

    private IActionContext context;
    private boolean readyToPublish = true;

    public IActionContext getContext() {
        return context;
    }

    public void setContext(IActionContext context) {
        this.context = context;
    }

    public abstract void execute();

    public void setReadyToPublish(boolean readyToPublish) {
        this.readyToPublish = readyToPublish;
    }

    public boolean isReadyToPublish() {
        return readyToPublish;
    }
}
