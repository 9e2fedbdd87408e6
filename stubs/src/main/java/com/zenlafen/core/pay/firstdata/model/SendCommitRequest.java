// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.pay.firstdata.model;

import com.zenlafen.core.common.interfaces.IFirstDataRequest;
import com.zenlafen.core.pay.JsonPropertiesRequest;

/**
 * A First Data "send and commit" request, read from the JSON a script sends.
 */
public class SendCommitRequest extends JsonPropertiesRequest implements IFirstDataRequest {
}
