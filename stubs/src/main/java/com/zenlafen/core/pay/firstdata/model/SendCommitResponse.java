// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.pay.firstdata.model;

import com.zenlafen.core.common.interfaces.IPayResponse;

/**
 * The reply to a SendCommitRequest: the raw SOAP reply (an XML document) with a status code and error message.
 */
public class SendCommitResponse implements IPayResponse {

    private final String response;
    private final int statusCode;
    private final String errorMessage;

    public SendCommitResponse(String response, int statusCode, String errorMessage) {
        this.response = response;
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public String getResponse() {
        return response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "SendCommitResponse{statusCode=" + statusCode + ", errorMessage=" + errorMessage + "}";
    }
}
