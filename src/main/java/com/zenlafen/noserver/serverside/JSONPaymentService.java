/*
 * Bridges JSON strings to the payment service returned by AppLoader.getPaymentService(). Each
 * process method binds the incoming JSON to a concrete request model, hands it to that service,
 * and serializes the result back to JSON. The commit path also parses the raw XML reply into a map
 * and adds status fields before serializing. The lookup methods skip binding and serialize
 * whatever the service returns for a guid or transaction id. newTransactionId stands apart,
 * building 18-character time-based ids from the shared lastNow field, and main parses a sample XML
 * reply on its own.
 */
package com.zenlafen.noserver.serverside;

import com.zenlafen.core.common.interfaces.IFirstDataRequest;
import com.zenlafen.core.common.interfaces.IPayRequest;
import com.zenlafen.core.common.interfaces.IPayResponse;
import com.zenlafen.core.common.interfaces.IPaymentService;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.XMLUtil;
import com.zenlafen.core.pay.firstdata.model.SendCommitRequest;
import com.zenlafen.core.pay.firstdata.model.SendCommitResponse;
import com.zenlafen.core.pay.ippay.model.CheckAVSRequest;
import com.zenlafen.core.pay.ippay.model.SaleAVSRequest;
import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Take calls through api from payment webservices and pass them through to our backend ippay/first data services
 */
public class JSONPaymentService {
    /**
     * Category name passed to every NoServerLoggerWrapper call in this class.
     */
    private static final String CLASS_NAME = JSONPaymentService.class.getName();

    /**
     * Millisecond timestamp of the last id handed out. It is shared by every call to
     * newTransactionId, which is why that method is synchronized.
     */
    private long lastNow = 0;

    /**
     * Returns the current millisecond time as an 18-character, zero-padded string that always
     * differs from the id returned by the previous call on this instance.
     */
    public synchronized String newTransactionId() {
        NoServerLoggerWrapper.trace(CLASS_NAME,"Generating new transaction ID");
        long now = lastNow;
        // Starting from lastNow forces at least one clock read. The loop exits only once the clock
        // shows a value different from the previous id, so two calls within the same millisecond
        // still get distinct ids.
        while (now == lastNow){
            now = System.currentTimeMillis();
            if (now == lastNow){
                try {
                    // Sleeping one millisecond waits out the current tick instead of spinning. An
                    // interrupt is ignored and the loop simply reads the clock again.
                    Thread.sleep(1);
                } catch (InterruptedException e) { }
            }
        }
        lastNow = now;
        String tid =  Long.toString(now);
        // An id longer than 18 digits cannot be padded to the fixed width, so it is logged and
        // rejected with a RuntimeException instead of being returned.
        if (tid.length() > 18){
            NoServerLoggerWrapper.error(CLASS_NAME, "Infinite Improbability Drive Malfunction");
            NoServerLoggerWrapper.error(CLASS_NAME, "JSONPaymentService.newTransactionId() has generated an id > 18 chars in length!!!");
            NoServerLoggerWrapper.error(CLASS_NAME, "Infinite Improbability Drive Malfunction");
            throw new RuntimeException("JSONPaymentService.newTransactionId() has generated an id > 18 chars in length!!!");
        }
        //Add leading zeroes to ensure 18 chars
        while (tid.length() < 18){
            // Example: a 13-digit time such as 1369999999999 gets five leading zeros, giving
            // 000001369999999999.
            tid = "0" + tid;
        }
        return tid;
    }

    /**
     * Hand off a json string, swap it out for an IFirstDataRequest and forward it off to PaymentService for processing.
     * Result is the XML response converted to JSON, with statusCode and errorMessage added
     */
    public String processFirstDataCommitRequest(String requestJson) throws Exception{
        NoServerLoggerWrapper.forceInfo(CLASS_NAME, "processFirstDataCommitRequest");

        // The JSON is bound to the concrete SendCommitRequest model, then passed on through its
        // IFirstDataRequest type.
        IFirstDataRequest request = (IFirstDataRequest)JSUtils.deserialize(requestJson, SendCommitRequest.class);
        NoServerLoggerWrapper.forceInfo(CLASS_NAME, "processFirstDataCommitRequest: deserialized from JSON");

        // The FIRSTDATA processor is selected explicitly. The result is cast to SendCommitResponse
        // so the raw response text and the status getters used below can be reached.
        SendCommitResponse response = (SendCommitResponse)AppLoader.getPaymentService().processTransaction(request, IPaymentService.Processor.FIRSTDATA);
        NoServerLoggerWrapper.forceInfo(CLASS_NAME, "processFirstDataCommitRequest: got response : " + response);

        // A null raw response is treated as empty text so the contains check below cannot fail on
        // it.
        String xml = response.getResponse() == null ? "" : response.getResponse();
        // Only text containing an XML declaration is parsed, and anything before the declaration
        // is cut off, so text like a header line followed by <?xml ... is parsed from the
        // declaration onward. Without a declaration, including the empty case, the map starts
        // empty.
        Map responseAsMap = xml.contains("<?xml") ? XMLUtil.convertNodesFromXml(xml.substring(xml.indexOf("<?xml"))) : new HashMap();
        // Status fields are added after parsing, so they replace any parsed entries with the same
        // keys and are present even when no XML came back.
        responseAsMap.put("statusCode",response.getStatusCode());
        responseAsMap.put("errorMessage", response.getErrorMessage());
        String responseJson = JSUtils.serialize(responseAsMap);

        NoServerLoggerWrapper.forceInfo(CLASS_NAME, "processFirstDataCommitRequest: serialized to JSON as : " + responseJson);

        return responseJson;
    }

    /**
     * Binds the JSON to SaleAVSRequest and runs it through processIpPayTransaction. The response
     * object is serialized as returned, with no added fields.
     */
    public String processSaleAVSRequest(String requestJson) throws ServiceException{
        NoServerLoggerWrapper.forceInfo(CLASS_NAME, "processSaleAVSRequest");

        IPayRequest saleRequest = (IPayRequest)JSUtils.deserialize(requestJson, SaleAVSRequest.class);
        NoServerLoggerWrapper.forceInfo(CLASS_NAME, "processSaleAVSRequest: deserialized from JSON");

        IPayResponse payResponse = AppLoader.getPaymentService().processIpPayTransaction(saleRequest);

        return JSUtils.serialize(payResponse);
    }

    /**
     * Follows the same path as processSaleAVSRequest and differs only in binding the JSON to
     * CheckAVSRequest.
     */
    public String processCheckAVSRequest(String requestJson) throws ServiceException{
        NoServerLoggerWrapper.forceInfo(CLASS_NAME, "processCheckAVSRequest");

        IPayRequest saleRequest = (IPayRequest)JSUtils.deserialize(requestJson, CheckAVSRequest.class);
        NoServerLoggerWrapper.forceInfo(CLASS_NAME, "processCheckAVSRequest: deserialized from JSON");

        return JSUtils.serialize(AppLoader.getPaymentService().processIpPayTransaction(saleRequest));

    }

    /**
     * This and the lookup methods below pass the key straight to the payment service and serialize
     * whatever it returns. No check is made on the key here.
     */
    public String getAllRequestsByUserGuid(String userGuid) throws ServiceException{
        return JSUtils.serialize(AppLoader.getPaymentService().getAllRequestsByUserGuid(userGuid));
    }

    public String getAllResponseByUserGuid(String userGuid) throws ServiceException{
        return JSUtils.serialize(AppLoader.getPaymentService().getAllResponseByUserGuid(userGuid));
    }

    public String getAllRequestsByEntityGuid(String entityGuid) throws ServiceException{
        return JSUtils.serialize(AppLoader.getPaymentService().getAllRequestsByEntityGuid(entityGuid));
    }
    public String getAllResponsesByEntityGuid(String entityGuid) throws ServiceException{
        return JSUtils.serialize(AppLoader.getPaymentService().getAllResponsesByEntityGuid(entityGuid));
    }

    public String getRequestByTransactionId(String transactionId) throws ServiceException{
        return JSUtils.serialize(AppLoader.getPaymentService().getRequestByTransactionId(transactionId));
    }

    public String getResponseByTransactionId(String transactionId) throws ServiceException{
        return JSUtils.serialize(AppLoader.getPaymentService().getResponseByTransactionId(transactionId));
    }

    /**
     * Parses a hard-coded sample SOAP reply with XMLUtil.convertNodesFromXml and prints the
     * resulting map, so the conversion used by processFirstDataCommitRequest can be inspected
     * without calling the payment service.
     */
    public static void main(String[] args) throws Exception{
        String xmlResponse = "<?xml version='1.0' encoding='UTF-8'?><soap:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:soapenc='http://schemas.xmlsoap.org/soap/encoding/' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:tns='http://secure2.e-xact.com/vplug-in/transaction/rpc-enc/' xmlns:types='http://secure2.e-xact.com/vplug-in/transaction/rpc-enc/encodedTypes'> <soap:Body soap:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'> <q1:SendAndCommitResponse xmlns:q1='http://secure2.e-xact.com/vplug-in/transaction/rpc-enc/Response'> <SendAndCommitResult href='#id1'/> </q1:SendAndCommitResponse> <types:TransactionResult xsi:type='types:TransactionResult' id='id1'> <ExactID xsi:type='xsd:string'>EXACT_ID_PLACEHOLDER</ExactID> <Password xsi:type='xsd:string'></Password> <Transaction_Type xsi:type='xsd:string'>00</Transaction_Type> <DollarAmount xsi:type='xsd:string'>1.0</DollarAmount> <SurchargeAmount xsi:type='xsd:string'></SurchargeAmount> <Card_Number xsi:type='xsd:string'>############1111</Card_Number> <Transaction_Tag xsi:type='xsd:string'>4936154</Transaction_Tag> <Track1 xsi:type='xsd:string'></Track1> <Track2 xsi:type='xsd:string'></Track2> <PAN xsi:type='xsd:string'></PAN> <Authorization_Num xsi:type='xsd:string'>ET165530</Authorization_Num> <Expiry_Date xsi:type='xsd:string'>1215</Expiry_Date> <CardHoldersName xsi:type='xsd:string'>JavaScript test</CardHoldersName> <VerificationStr1 xsi:type='xsd:string'></VerificationStr1> <VerificationStr2 xsi:type='xsd:string'></VerificationStr2> <CVD_Presence_Ind xsi:type='xsd:string'>0</CVD_Presence_Ind> <ZipCode xsi:type='xsd:string'></ZipCode> <Tax1Amount xsi:type='xsd:string'></Tax1Amount> <Tax1Number xsi:type='xsd:string'></Tax1Number> <Tax2Amount xsi:type='xsd:string'></Tax2Amount> <Tax2Number xsi:type='xsd:string'></Tax2Number> <Secure_AuthRequired xsi:type='xsd:string'></Secure_AuthRequired> <Secure_AuthResult xsi:type='xsd:string'></Secure_AuthResult> <Ecommerce_Flag xsi:type='xsd:string'></Ecommerce_Flag> <XID xsi:type='xsd:string'></XID> <CAVV xsi:type='xsd:string'></CAVV> <CAVV_Algorithm xsi:type='xsd:string'></CAVV_Algorithm> <Reference_No xsi:type='xsd:string'></Reference_No> <Customer_Ref xsi:type='xsd:string'></Customer_Ref> <Reference_3 xsi:type='xsd:string'></Reference_3> <Language xsi:type='xsd:string'></Language> <Client_IP xsi:type='xsd:string'>192.168.1.67</Client_IP> <Client_Email xsi:type='xsd:string'>client@mail.example</Client_Email> <LogonMessage xsi:type='xsd:string'></LogonMessage> <Error_Number xsi:type='xsd:string'>0</Error_Number> <Error_Description xsi:type='xsd:string'> </Error_Description> <Transaction_Error xsi:type='xsd:boolean'>false</Transaction_Error> <Transaction_Approved xsi:type='xsd:boolean'>true</Transaction_Approved> <EXact_Resp_Code xsi:type='xsd:string'>00</EXact_Resp_Code> <EXact_Message xsi:type='xsd:string'>Transaction Normal</EXact_Message> <Bank_Resp_Code xsi:type='xsd:string'>100</Bank_Resp_Code> <Bank_Message xsi:type='xsd:string'>Approved</Bank_Message> <Bank_Resp_Code_2 xsi:type='xsd:string'></Bank_Resp_Code_2> <SequenceNo xsi:type='xsd:string'>000015</SequenceNo> <AVS xsi:type='xsd:string'></AVS> <CVV2 xsi:type='xsd:string'>I</CVV2> <Retrieval_Ref_No xsi:type='xsd:string'>9346708</Retrieval_Ref_No> <CAVV_Response xsi:type='xsd:string'></CAVV_Response> <Currency xsi:type='xsd:string'>USD</Currency> <AmountRequested xsi:type='xsd:string'></AmountRequested> <PartialRedemption xsi:type='xsd:boolean'>false</PartialRedemption> <MerchantName xsi:type='xsd:string'>ZenlaFen DEMO0054</MerchantName> <MerchantAddress xsi:type='xsd:string'>P.O. Box 100</MerchantAddress> <MerchantCity xsi:type='xsd:string'>Sample City</MerchantCity> <MerchantProvince xsi:type='xsd:string'>Nevada</MerchantProvince> <MerchantCountry xsi:type='xsd:string'>United States</MerchantCountry> <MerchantPostal xsi:type='xsd:string'>00000</MerchantPostal> <MerchantURL xsi:type='xsd:string'></MerchantURL> <CTR xsi:type='xsd:string'>=========== TRANSACTION RECORD ==========ZenlaFen DEMO0054P.O. Box 100Sample City, NV 00000United StatesTYPE: PurchaseACCT: Visa $ 1.00 USDCARD NUMBER : ############1111DATE/TIME : 31 May 13 10:26:55REFERENCE # : 000015 MAUTHOR. # : ET165530TRANS. REF. : Approved - Thank You 100Please retain this copy for your records.Cardholder will pay above amount to cardissuer pursuant to cardholder agreement.=========================================</CTR> </types:TransactionResult> </soap:Body></soap:Envelope>";
        Map thing = XMLUtil.convertNodesFromXml(xmlResponse);
        System.out.println(thing);
   }
}
