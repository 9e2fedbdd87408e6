// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

import java.util.List;

public interface IPaymentService {

    enum Processor { FIRSTDATA }

    IPayResponse processTransaction(IFirstDataRequest request, IPaymentService.Processor processor) throws ServiceException;

    IPayResponse processIpPayTransaction(IPayRequest request) throws ServiceException;

    List<IPayRequest> getAllRequestsByUserGuid(String userGuid) throws ServiceException;

    List<IPayResponse> getAllResponseByUserGuid(String userGuid) throws ServiceException;

    List<IPayRequest> getAllRequestsByEntityGuid(String entityGuid) throws ServiceException;

    List<IPayResponse> getAllResponsesByEntityGuid(String entityGuid) throws ServiceException;

    IPayRequest getRequestByTransactionId(String transactionId) throws ServiceException;

    IPayResponse getResponseByTransactionId(String transactionId) throws ServiceException;
}
