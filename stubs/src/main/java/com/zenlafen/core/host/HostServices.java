// Stand-in for the host server that loads this module: its logger, pub/sub, log store and payment services.
package com.zenlafen.core.host;

import com.zenlafen.core.common.interfaces.IFirstDataRequest;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.ILogger;
import com.zenlafen.core.common.interfaces.ILoggerService;
import com.zenlafen.core.common.interfaces.IPayRequest;
import com.zenlafen.core.common.interfaces.IPayResponse;
import com.zenlafen.core.common.interfaces.IPaymentService;
import com.zenlafen.core.common.interfaces.IPubSub;
import com.zenlafen.core.common.interfaces.IQuery;
import com.zenlafen.core.common.interfaces.IRemoteLoggingService;
import com.zenlafen.core.common.interfaces.ISerializer;
import com.zenlafen.core.common.serializer.SerializerFactory;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.pay.firstdata.model.SendCommitResponse;
import com.zenlafen.noserver.service.InMemDataStoreService.InMemDatabase.InMemCollection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

class HostServices {

    /** Writes each log line to the console. */
    static class ConsoleLogger implements ILoggerService, ILogger {
        public ILogger getLogger(String loggingContext) { return this; }
        public void trace(String className, String message) { System.out.println("TRACE " + className + " - " + message); }
        public void info(String className, String message) { System.out.println("INFO " + className + " - " + message); }
        public void warn(String className, String message) { System.out.println("WARN " + className + " - " + message); }
        public void error(String className, String message) { System.out.println("ERROR " + className + " - " + message); }
    }

    /** Topics within this process: every subscriber of a topic gets each message published to it; always connected. */
    static class InProcessPubSub implements IPubSub {
        private final String name;
        private final ILogger logger;
        private final Map<String, List<Callback>> subscribers = new ConcurrentHashMap<String, List<Callback>>();

        InProcessPubSub(String name, ILogger logger) {
            this.name = name;
            this.logger = logger;
        }

        public void subscribe(String topic, Callback callback) { subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<Callback>()).add(callback); }
        public void unSubscribe(String topic, Callback callback) { subscribers.getOrDefault(topic, new ArrayList<Callback>()).remove(callback); }
        public boolean isConnected() { return true; }

        public void publish(String topic, String contentType, byte[] message) {
            logger.info(InProcessPubSub.class.getName(), name + " publish to " + topic + ": " + new String(message, StandardCharsets.UTF_8));
            for (Callback callback : subscribers.getOrDefault(topic, new ArrayList<Callback>())) {
                callback.handleMessage(topic, contentType, message);
            }
        }
    }

    /** Keeps log lines per app in an in-memory collection and answers getLog with its query. */
    static class RemoteLog implements IRemoteLoggingService {
        private final ILogger logger;
        private final Map<String, InMemCollection> logs = new ConcurrentHashMap<String, InMemCollection>();

        RemoteLog(ILogger logger) {
            this.logger = logger;
        }

        private InMemCollection log(Object domain, Object appName) {
            return logs.computeIfAbsent(domain + "/" + appName, name -> new InMemCollection(name));
        }

        public void log(Map<String, Object> payload) {
            try {
                log(payload.get("dom"), payload.get("app")).persist(UUID.randomUUID().toString(), payload, Map.class);
            } catch (ServiceException e) {
                logger.error(RemoteLog.class.getName(), "Failed to keep log line: " + e);
            }
        }

        /** Answers every matching line from the query's start on: the caller reads up to its size and flags the rest as truncated. */
        public IKeyValueCursor getLog(IQuery query, String domain, String appName) throws ServiceException {
            int size = query.getSize();
            query.setSize(Integer.MAX_VALUE);
            try {
                return log(domain, appName).query(query);
            } finally {
                query.setSize(size);
            }
        }
    }

    /** No card processor is rebuilt here: every transaction is declined, and requests and responses are recorded. */
    static class DecliningPayments implements IPaymentService {
        private static final String DECLINED = "Declined: no payment processor is available on this host";
        private final ILogger logger;
        private final ISerializer json = SerializerFactory.get("application/json");
        private final List<Object[]> records = Collections.synchronizedList(new ArrayList<Object[]>()); // {request as Map, request, response}

        DecliningPayments(ILogger logger) {
            this.logger = logger;
        }

        private IPayResponse decline(Object request) {
            IPayResponse response = new SendCommitResponse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><TransactionResult><Transaction_Approved>false</Transaction_Approved>"
                    + "<EXact_Message>" + DECLINED + "</EXact_Message></TransactionResult>", 402, DECLINED);
            records.add(new Object[] { json.deserialize(json.serialize(request), null), request, response });
            logger.warn(DecliningPayments.class.getName(), DECLINED + ": " + request);
            return response;
        }

        @SuppressWarnings({ "rawtypes", "unchecked" })
        private List find(String key, Object value, int index) {
            List found = new ArrayList();
            synchronized (records) {
                for (Object[] record : records) {
                    if (record[0] instanceof Map && value != null && Objects.equals(String.valueOf(((Map) record[0]).get(key)), value)) {
                        found.add(record[index]);
                    }
                }
            }
            return found;
        }

        public IPayResponse processTransaction(IFirstDataRequest request, Processor processor) { return decline(request); }
        public IPayResponse processIpPayTransaction(IPayRequest request) { return decline(request); }
        @SuppressWarnings("unchecked")
        public List<IPayRequest> getAllRequestsByUserGuid(String userGuid) { return find("userGuid", userGuid, 1); }
        @SuppressWarnings("unchecked")
        public List<IPayResponse> getAllResponseByUserGuid(String userGuid) { return find("userGuid", userGuid, 2); }
        @SuppressWarnings("unchecked")
        public List<IPayRequest> getAllRequestsByEntityGuid(String entityGuid) { return find("entityGuid", entityGuid, 1); }
        @SuppressWarnings("unchecked")
        public List<IPayResponse> getAllResponsesByEntityGuid(String entityGuid) { return find("entityGuid", entityGuid, 2); }
        public IPayRequest getRequestByTransactionId(String transactionId) { return (IPayRequest) find("transactionId", transactionId, 1).stream().findFirst().orElse(null); }
        public IPayResponse getResponseByTransactionId(String transactionId) { return (IPayResponse) find("transactionId", transactionId, 2).stream().findFirst().orElse(null); }
    }
}
