// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

/**
 * Topic based publish/subscribe.
 */
public interface IPubSub {

    void subscribe(String topic, IPubSub.Callback callback) throws ServiceException;

    void unSubscribe(String topic, IPubSub.Callback callback) throws ServiceException;

    void publish(String topic, String contentType, byte[] message) throws ServiceException;

    boolean isConnected();

    interface Callback {

        void handleMessage(String topic, String contentType, byte[] message);

        void handleDisconnect();

        void handleConnect();
    }
}
