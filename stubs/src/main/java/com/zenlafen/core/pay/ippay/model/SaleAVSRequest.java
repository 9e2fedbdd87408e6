// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.pay.ippay.model;

import com.zenlafen.core.common.interfaces.IPayRequest;
import com.zenlafen.core.pay.JsonPropertiesRequest;

/**
 * An IPPay sale request, read from the JSON a script sends.
 */
public class SaleAVSRequest extends JsonPropertiesRequest implements IPayRequest {
}
