/*
 * Resolves push targets and sends notifications to Apple and Android devices. The public send
 * methods build a PushData, either from one iOS token or by looking up each user's registered
 * notification IDs. They then either run execute at once or queue this singleton with the PushData
 * on the batch service, which later calls execute. execute sorts the IDs by type, stops early when
 * push is configured inactive, and otherwise hands the iOS and Android sets to processIOS and
 * processANDROID. Those choose between a platform-specific payload key and the legacy "message"
 * key, and append each outcome to the PushData that the caller gets back.
 */
package com.zenlafen.noserver.push;

import com.zenlafen.core.common.interfaces.IBatchAction;
import com.zenlafen.core.common.util.StringUtil;
import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.models.FFGrabBagItem;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.models.FFUser;
import com.zenlafen.noserver.service.MainAppDataService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javapns.Push;
import javapns.communication.exceptions.CommunicationException;
import javapns.communication.exceptions.KeystoreException;
import org.json.JSONException;
import javapns.notification.PushNotificationPayload;
import javapns.notification.PushedNotifications;

import javax.net.ssl.HttpsURLConnection;

import org.codehaus.jackson.map.ObjectMapper;

public class PushManager extends IBatchAction {
	public static final String KEY_ID_TYPE = "idType";
	public static final String KEY_ID_VALUE = "idValue";
	private static final String CLASS_NAME = PushManager.class.getName();
	
	private PushManager() { }
	/**
	 * Eagerly created single instance; the private constructor keeps it the only one, and it is
	 * the object handed to the batch service.
	 */
	private final static PushManager singleton = new PushManager();
	public static PushManager getInstance() {
		return singleton;
	}

	/**
	 * Pairs a platform type with a device identifier; both are required, and equality and hashing
	 * use both values case-sensitively, so the HashSets in execute drop exact duplicates only.
	 */
	public static class FFNotificationID {
		private String idType;
		private String idValue;
	
		public FFNotificationID(String idType, String idValue) {
			if (idType == null || idValue == null) throw new IllegalArgumentException("idType and idValue must be non-null");
			this.idType = idType;
			this.idValue = idValue;
		}
	
		public String getIdType() {
			return idType;
		}
	
		public String getIdValue() {
			return idValue;
		}

		@Override
		public String toString() {
			return "FFNotificationID{" +
				"idType='" + idType + '\'' +
				", idValue='" + idValue + '\'' +
				'}';
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			FFNotificationID that = (FFNotificationID) o;

			if (!idType.equals(that.idType)) return false;
			if (!idValue.equals(that.idValue)) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = idType.hashCode();
			// Standard 31-multiplier combination, consistent with equals since both use the same
			// two fields.
			result = 31 * result + idValue.hashCode();
			return result;
		}
	}

	public static final String PAYLOAD_KEY_IOS = "ios";
	public static final String PAYLOAD_KEY_GCM = "gcm";
	public static final String PAYLOAD_KEY_LEGACY_MESSAGE = "message";

	/**
	 * Wraps a plain text message as a map with the single key "message", so it takes the legacy
	 * paths in processIOS and processANDROID.
	 */
	public PushData sendPushNotifications(List<String> userGuids, String payloadString, boolean sendSynchronously) throws FFHttpExceptionBadRequest {
		HashMap payloadMap = new HashMap();
		payloadMap.put(PAYLOAD_KEY_LEGACY_MESSAGE, payloadString);
		return sendPushNotifications(userGuids, payloadMap, sendSynchronously);
	}

	/*
	NOTE - payload MUST contain the following keys : <p>&nbsp;&nbsp;&nbsp;&nbsp;
		{ "ios" : { "aps" : { "alert":"My Message", "badge" : 42, "sound" : "awesome.caf" } } }<p>&nbsp;&nbsp;&nbsp;&nbsp;
		OR<p>&nbsp;&nbsp;&nbsp;&nbsp;
		{ "message":"My Message", "badge" : 42, "sound" : "awesome.caf" } }
	 */
	public PushData sendIOSPush(String notificationToken, Map payload, String certFilename, String certPassword, boolean sendSynchronously) {
		// Uses the APNS environment from AppConfig; the six-argument overload takes it explicitly.
		return this.sendIOSPush(notificationToken, payload, certFilename, certPassword, sendSynchronously, AppConfig.getInstance().isApplePushUsingProduction());
	}
	
	public PushData sendIOSPush(String notificationToken, Map payload, String certFilename, String certPassword, boolean sendSynchronously, boolean useProdAPNS) {
		try {
			List<PushManager.FFNotificationID> notifIds = new ArrayList<PushManager.FFNotificationID>();
			notifIds.add(new PushManager.FFNotificationID("IOS",notificationToken));

			PushData pushData = new PushData(notifIds, payload);
			// A null cert filename or password keeps the AppConfig-based defaults set in the
			// PushData constructor.
			if (certFilename != null) {
				pushData.setP12iOSCertFilename(certFilename);
			}
			if (certPassword != null) {
				pushData.setP12iOSCertPassword(certPassword);
			}

			pushData.setApplePushUsingProduction(useProdAPNS);

			// When sending synchronously, the results are in pushData by the time this returns;
			// when queued, the returned PushData fills later and its monitor is notified on each
			// result.
			if (sendSynchronously) {
				this.execute(pushData);
			}
			else {
				// Schedule pushing in a job
				AppLoader.getBatchService().queue(this, null, pushData);
			}

			return pushData;
		}
		catch (Throwable t) {
			NoServerLoggerWrapper.logStackTrace(t);
			throw new RuntimeException(t);
		}
	}
	
	/*
	NOTE - payload MUST contain the following keys : <p>&nbsp;&nbsp;&nbsp;&nbsp;
		{ "ios" : {
			"aps" : { "alert":"My Message", "badge" : 42, "sound" : "awesome.caf" }
		}}
		OR
		{ "gcm" : {
			"priority" : "high",
			"data" : {
				"aps" : { "alert":"My Message", "badge" : 42, "sound" : "awesome.caf" }
			}
		}}
		OR
		{ "message":"My Message", "badge" : 42, "sound" : "awesome.caf" } }
	*/
	public PushData sendPushNotifications(List<String> userGuids, Map payload, boolean sendSynchronously) {
		try {
			NoServerLoggerWrapper.info(CLASS_NAME,"Getting FFNotificationIDs for following list of users: " + userGuids);

			List<PushManager.FFNotificationID> allFFNotificationIDs = new ArrayList<PushManager.FFNotificationID>();
			
			//
			// Create a notification message for each user's notification ids
			//
			for (String userGuid : userGuids) {
				MainAppDataService rads = MainAppDataService.getInstance();
					
				NoServerLoggerWrapper.trace(CLASS_NAME,"Finding user with guid " + userGuid);
	
				// A guid with no matching user yields null and is skipped, so the list may end up
				// empty, and execute then sends nothing.
				FFUser user = FFUser.fromFFModel(rads.getInstance("/FFUser",userGuid));
				
				if(user == null) {
					NoServerLoggerWrapper.warn(CLASS_NAME,"Could not find user with guid " + userGuid);
					continue;
				}
					
				NoServerLoggerWrapper.info(CLASS_NAME,"Found user with userName " + user.getUserName() + " for guid " + userGuid);
				NoServerLoggerWrapper.trace(CLASS_NAME,"Getting user FFNotificationIDs");
				
				// Each grab-bag item under "notif_ids" points by URL to an object whose idType and
				// idValue fields describe one device.
				List<FFGrabBagItem> ffNotificationIDs = rads.grabBagGetAll(user, "notif_ids", null);
					
				if(ffNotificationIDs.size() == 0) {
					NoServerLoggerWrapper.warn(CLASS_NAME,"User " + user.getUserName() + " has no notification IDs registered");
					continue;
				}
					
				//
				// Add the ffNotificationIDs to the push list
				//
				for(FFGrabBagItem gbItem : ffNotificationIDs) {
					FFModel obj = rads.getInstanceFromFFUrl(gbItem.getFfUrl());
						
					// Items whose target object no longer exists are skipped rather than failing
					// the whole send.
					if (obj == null) {
						if (NoServerLoggerWrapper.isTrace()) {
							NoServerLoggerWrapper.trace(CLASS_NAME,"Grab bag item " + gbItem.toString() + " no longer exists (owning user is " + user.getUrl() + ")");
						}
						continue;
					}

					// If either field is missing, the constructor throws IllegalArgumentException,
					// which aborts the whole call through the catch below as a RuntimeException.
					PushManager.FFNotificationID ffNotificationID = new PushManager.FFNotificationID((String) obj.getIvar(KEY_ID_TYPE), (String) obj.getIvar(KEY_ID_VALUE));

					NoServerLoggerWrapper.info(CLASS_NAME,"Adding " + ffNotificationID.toString() + " for user " + user.getUserName());
					// IDs are not de-duplicated here; a device registered twice appears twice
					// until execute puts the IDs into sets.
					allFFNotificationIDs.add(ffNotificationID);
				}
			}
			
			//
			// Create the new pushData
			//
			PushData pushData = new PushData(allFFNotificationIDs, payload);

			//
			// Now that we have built the notifications, do it according to the send mode
			//
			if (sendSynchronously) {
				this.execute(pushData);
			}
			else {
				// Schedule pushing in a job
				AppLoader.getBatchService().queue(this, null, pushData);
			}

			//
			// Return our Push Data
			//
			return pushData;
		}
		catch (Throwable t) {
			NoServerLoggerWrapper.logStackTrace(t);
			throw new RuntimeException(t);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(Object payload) throws Exception {
		// Anything other than a PushData is rejected with a checked exception before the try
		// block, so this error reaches the caller.
		if(!(payload instanceof PushData)) {
			throw new Exception("PushManager execute(payload) - payload should be instance of PushData but was " + payload.getClass().getName());
		}
			
		try {
			PushData pushData = (PushData) payload;
			HashSet<FFNotificationID> forIOS = new HashSet<FFNotificationID>();
			HashSet<FFNotificationID> forANDROID = new HashSet<FFNotificationID>();
			HashSet<FFNotificationID> forOTHER = new HashSet<FFNotificationID>();
			
			NoServerLoggerWrapper.info(CLASS_NAME,"pushData is " + pushData);
			
			//
			// Divvy up clients by 'platform'
			//
			for (FFNotificationID notifId : pushData.getFfNotificationIDs()) {
				String idType = notifId.getIdType();
				String idValue = notifId.getIdValue();
				
				if (idValue == null) {
					NoServerLoggerWrapper.warn(CLASS_NAME,"FFNotificationID: " + notifId + " : idValue cannot be null");
					continue;
				}
				
				if ("IOS".equalsIgnoreCase(idType)){
					forIOS.add(notifId);
				}
				else if ("ANDROID".equalsIgnoreCase(idType)){
					forANDROID.add(notifId);
				}
				else {
					// Other types are kept only to appear in the inactive-push log; they are never
					// sent.
					forOTHER.add(notifId);
					NoServerLoggerWrapper.warn(CLASS_NAME,"Ignoring FFNotificationID " + notifId.toString());
				}
			}

			//
			// If push is inactive, don't send anything
			//
			if (AppConfig.getInstance().isPushIsInactive()) {
				String message = "\tPush is currently set to inactive, but WOULD have sent payload [" + pushData.getPayload() + "] to :\n"
					+ "\t\tIOS devices : " + forIOS + "\n"
					+ "\t\tANDROID devices : " + forANDROID + "\n"
					+ "\t\tOTHER devices : " + forOTHER;
				NoServerLoggerWrapper.forceInfo(CLASS_NAME, message);
				pushData.addPushResult(message);
				return;
			}

			// iOS runs first; an exception from it skips Android entirely, since both share the
			// catch below.
			processIOS(pushData, forIOS);
			processANDROID(pushData, forANDROID);
		} catch (Throwable t) {
			// Send errors are logged and swallowed, so a synchronous caller sees no exception and
			// only the results added before the failure.
			NoServerLoggerWrapper.warn(CLASS_NAME," error: " + t);
			NoServerLoggerWrapper.logStackTrace(t);
		}
	}

	private void processIOS(PushData pushData, HashSet<FFNotificationID> ffNotificationIDs) throws CommunicationException, KeystoreException, JSONException {
		if (ffNotificationIDs == null || ffNotificationIDs.size() == 0) {
			// Nothing to do here...
			return;
		}
		// Needs either an "ios" map or a legacy "message" entry; with neither, iOS devices are
		// skipped without adding any result.
		if (pushData.getPayload().get(PAYLOAD_KEY_IOS) == null && pushData.getPayload().get(PAYLOAD_KEY_LEGACY_MESSAGE) == null) {
			// Nothing to do here...
			return;
		}

		// Tokens are normalized by removing every "Apple.", "<", ">" and space, not only a leading
		// prefix; for example "<ab cd>" becomes "abcd" and "Apple.abcd" becomes "abcd".
		ArrayList<String> appleDeviceTokens = new ArrayList<String>();

		//
		// Add the deviceTokens to the push list
		//
		for (FFNotificationID ffNotificationID : ffNotificationIDs) {
			// Have to silently strip off the "Apple." prefix if it's there
			appleDeviceTokens.add(ffNotificationID.getIdValue().replace("Apple.", "").replace("<", "").replace(">", "").replace(" ", ""));
		}
		
		NoServerLoggerWrapper.info(CLASS_NAME,"Sending to IOS device tokens: " + appleDeviceTokens);

		// The "ios" map wins when both keys are present; it is serialized to JSON and sent as a
		// full APNS payload.
		if (pushData.getPayload().get(PAYLOAD_KEY_IOS) != null) {
			PushNotificationPayload pnsPayload = new PushNotificationPayload(JSUtils.serialize(pushData.getPayload().get(PAYLOAD_KEY_IOS)));

			// The certificate is read from the classpath at the PushData's filename, with a new
			// stream opened for each send.
			PushedNotifications pushResult = Push.payload(pnsPayload,
				this.getClass().getResourceAsStream(pushData.getP12iOSCertFilename()),
				pushData.getP12iOSCertPassword(),
				pushData.isApplePushUsingProduction(), // Should we use ProdAPNS or DevAPNS ?
				appleDeviceTokens);
			
			pushData.addPushResult(pushResult);

			NoServerLoggerWrapper.forceInfo(CLASS_NAME, pushResult.toString());
		} else {
			String message = (String) pushData.getPayload().get(PAYLOAD_KEY_LEGACY_MESSAGE);
			// -1 stands for no badge in the payload; a badge value that is not an Integer throws
			// ClassCastException, which execute logs.
			int badge = -1;
			if (pushData.getPayload().get("badge") != null) {
				badge = (Integer) pushData.getPayload().get("badge");
			}
			String sound = (String) pushData.getPayload().get("sound");

			if (message == null) {
				String pushResult = "IOS: Not a valid push payload - no message!";
				pushData.addPushResult(pushResult);
				NoServerLoggerWrapper.forceWarn(CLASS_NAME, pushResult);
			} else {
				PushedNotifications pushResult = Push.combined(
					message,
					badge,
					sound,
					this.getClass().getResourceAsStream(pushData.getP12iOSCertFilename()),
					pushData.getP12iOSCertPassword(),
					pushData.isApplePushUsingProduction(), // Should we use ProdAPNS or DevAPNS ?
					appleDeviceTokens);

				pushData.addPushResult(pushResult);

				NoServerLoggerWrapper.forceInfo(CLASS_NAME, pushResult.toString());
			}
		}

	}

	private void processANDROID(PushData pushData, HashSet<FFNotificationID> ffNotificationIDs) throws IOException {
		if (ffNotificationIDs == null || ffNotificationIDs.size() == 0) {
			// Nothing to do here...
			return;
		}
		// Same guard as the iOS side, with "gcm" in place of "ios"; without either key, Android
		// devices get no result.
		if (pushData.getPayload().get(PAYLOAD_KEY_GCM) == null && pushData.getPayload().get(PAYLOAD_KEY_LEGACY_MESSAGE) == null) {
			// Nothing to do here...
			return;
		}

		// The "gcm" map is used whole and sent once for all registration IDs; an IOException here
		// is not caught locally and ends in execute's handler.
		if (pushData.getPayload().get(PAYLOAD_KEY_GCM) != null) {
			//New GCM Style
			List<String> registrationIds = new ArrayList<String>();
			for (FFNotificationID ffNotificationID : ffNotificationIDs) {
				registrationIds.add(ffNotificationID.getIdValue());
			}

			// The result records the single HTTP status returned by sendMessage, such as 200, not
			// per-device outcomes.
			String pushResult = "Sent push to " + registrationIds + " - response code was " + AndroidMessageUtil.sendMessage(pushData.getAndroidPushAuthToken(), registrationIds, (Map) pushData.getPayload().get(PAYLOAD_KEY_GCM));
			NoServerLoggerWrapper.forceInfo(CLASS_NAME, pushResult);
			pushData.addPushResult(pushResult);
		}
		else{
			// Prior Version Message format
			String message = (String) pushData.getPayload().get(PAYLOAD_KEY_LEGACY_MESSAGE);

			if (message == null) {
				pushData.addPushResult("ANDROID: Not a valid push payload - no message!");
			} else {
				//
				// Add the androidRegistrationID to the push list
				//
				for (FFNotificationID ffNotificationID : ffNotificationIDs) {
					// The legacy format sends one request per device; each IOException is caught
					// here so one failed device does not stop the rest, and the failure is
					// recorded as a result.
					String androidRegistrationID = ffNotificationID.getIdValue();

					//
					// Send the push to Google Cloud Messaging
					//
					try {
						String pushResult = "Sent push to " + androidRegistrationID + " ; response code was " + AndroidMessageUtil.sendMessage(pushData.getAndroidPushAuthToken(), androidRegistrationID, message);
						NoServerLoggerWrapper.forceInfo(CLASS_NAME, pushResult);
						pushData.addPushResult(pushResult);
					} catch (IOException e) {
						String pushResult = "Failed to send notification to " + androidRegistrationID + " : " + e.getMessage();
						NoServerLoggerWrapper.forceWarn(CLASS_NAME, pushResult);
						pushData.addPushResult(pushResult);
					}
				}
			}
		}
	}

	/**
	 * Shared Jackson mapper used by AndroidMessage.toJson.
	 */
	private static ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Builds JSON requests and POSTs them to the GCM send endpoint, with the server key in the
	 * Authorization header as "key=" followed by the token.
	 */
	private static class AndroidMessageUtil {
		public static final String PUSH_URL = "https://android.googleapis.com/gcm/send";
		public static final String AUTH			= "Authorization";
		public static final String KEY			= "key";
		public static final String PAYLOAD		= "payload";
		public static final String REGISTRATION_IDS = "registration_ids";

		/*
		Sends the message, returns HTTP response code of the POST
		 */
		public static int sendMessage(String auth_token, List<String> registrationIds, Map gcmPayload) throws IOException {
			// Puts the ID list into the caller's gcm map itself, so the PushData payload is
			// altered and then serialized with it.
			gcmPayload.put(REGISTRATION_IDS, registrationIds);
			String postData = JSUtils.serialize(gcmPayload);

			//
			// Open and setup the connection
			//
			URL url = new URL(PUSH_URL);

			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
			// Output must be enabled before getOutputStream is called, and the request body goes
			// out as UTF-8 JSON.
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty(AUTH,KEY + "=" + auth_token);

			//
			// Send it off
			//
			OutputStream out = conn.getOutputStream();
			out.write(postData.getBytes("UTF-8"));
			out.close();

			//
			// Let's see if anyone's complaining...
			//
			return getResponseCodeLogAnyErrorsAndCloseConnection(conn);
		}

		/*
		Sends the message, returns HTTP response code of the POST
		 */
		public static int sendMessage(String auth_token, String registrationId, String message) throws IOException {
			//
			// Build the message JSON
			//
			AndroidMessage messageObj = new AndroidMessage();
			// Wraps the single ID in a list because the request body carries registration_ids as
			// an array; the message text goes under data.payload.
			List<String> registrationIds = new ArrayList<String>();
			registrationIds.add(registrationId);
			messageObj.setRegistration_ids(registrationIds);

			Map<String,String> data = new HashMap<String, String>();
			data.put(PAYLOAD,message);
			messageObj.setData(data);

			// Jackson names properties from the getters, giving the keys registration_ids, data
			// and dry_run, the last false by default.
			String postData = messageObj.toJson();
			NoServerLoggerWrapper.info(CLASS_NAME,"postData = " + postData);

			//
			// Open and setup the connection
			//
			URL url = new URL(PUSH_URL);

			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty(AUTH,KEY + "=" + auth_token);

			//
			// Send it off
			//
			OutputStream out = conn.getOutputStream();
			out.write(postData.getBytes("UTF-8"));
			out.close();

			//
			// Let's see if anyone's complaining...
			//
			return getResponseCodeLogAnyErrorsAndCloseConnection(conn);
		}

		private static int getResponseCodeLogAnyErrorsAndCloseConnection(HttpsURLConnection conn) throws IOException {
			try {
				int statusCode = conn.getResponseCode();
				// Codes below 200 or from 400 up count as errors, and their body is read from the
				// error stream; for example 401 is logged at error level, while 200 or a 3xx code
				// reads the normal input stream.
				boolean isErrorResponse = statusCode < 200 || statusCode >= 400;

				if (isErrorResponse) {
					NoServerLoggerWrapper.error(CLASS_NAME,"HTTPS Response code [" + statusCode + "] : Response text [" + StringUtil.convertStreamToString(conn.getErrorStream()) + "]");
				}
				else {
					NoServerLoggerWrapper.info(CLASS_NAME,"HTTPS Response code [" + statusCode + "] : Response text [" + StringUtil.convertStreamToString(conn.getInputStream()) + "]");
				}

				return statusCode;
			}
			finally {
				// Disconnect runs even if reading the response throws, and the status code is
				// returned whether or not it signals success.
				conn.disconnect();
			}
		}

		/**
		 * Request body for the legacy single-ID send; no code here sets dry_run, so it serializes
		 * as false.
		 */
		public static class AndroidMessage{
			private List<String> registration_ids;
			private Map<String,String> data;
			private boolean dry_run = false;

			public List<String> getRegistration_ids() {
				return registration_ids;
			}

			public void setRegistration_ids(List<String> registration_ids) {
				this.registration_ids = registration_ids;
			}

			public Map<String, String> getData() {
				return data;
			}

			public void setData(Map<String, String> data) {
				this.data = data;
			}

			public boolean isDry_run() {
				return dry_run;
			}

			public void setDry_run(boolean dry_run) {
				this.dry_run = dry_run;
			}

			public String toJson() throws IOException {
				return PushManager.objectMapper.writeValueAsString(this);
			}
		}
	}
}
