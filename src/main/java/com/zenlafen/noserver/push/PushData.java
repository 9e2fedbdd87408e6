/*
 * Carries one push request through sending: the target notification IDs, the payload map, the
 * credentials and APNS environment used for Apple delivery, and the results gathered while
 * sending. The constructor fills the credentials from AppConfig, and setters may replace them
 * before the object is sent. Senders append results through addPushResult, which wakes any thread
 * waiting on this object's monitor.
 */
package com.zenlafen.noserver.push;

import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PushData {
	private static final String CLASS_NAME = PushData.class.getName();
	private List<PushManager.FFNotificationID> ffNotificationIDs;
	private Map payload;
	/**
	 * Starts empty and grows as each platform reports; with queued sending it may still be empty
	 * when the caller first sees it.
	 */
	private List<Object> pushResults = new ArrayList<Object>();
	private String p12iOSCertFilename;
	private String p12iOSCertPassword;
	private String androidPushAuthToken;
	private boolean applePushUsingProduction;

	public PushData(List<PushManager.FFNotificationID> ffNotificationIDs, Map payload) {
		this.ffNotificationIDs = ffNotificationIDs;
		this.payload = payload;
		
		//
		// Defaults (can be overwritten after construction)
		//
		this.p12iOSCertFilename = "/resources/ApplePushKeystore.p12";
		this.p12iOSCertPassword = AppConfig.getInstance().getAppConfigParamSingleVal("ApplePushKeystorePassword");
		this.androidPushAuthToken = AppConfig.getInstance().getAppConfigParamSingleVal("AndroidPushAuthToken");
		this.applePushUsingProduction = AppConfig.getInstance().isApplePushUsingProduction();
	}
	
	public List<PushManager.FFNotificationID> getFfNotificationIDs() {
		return ffNotificationIDs;
	}
	
	public Map getPayload() {
		return payload;
	}

	/**
	 * Returns the live list rather than a copy, so entries added later appear in it.
	 */
	public List<Object> getPushResults() {
		return pushResults;
	}
	/**
	 * Synchronized so that notifyAll is legal here; a caller can wait on this PushData and
	 * re-check the results after each wake-up.
	 */
	public synchronized void addPushResult(Object pushResult) {
		pushResults.add(pushResult);
		NoServerLoggerWrapper.trace(CLASS_NAME,"Added Push Result: \n" + pushResult);
		this.notifyAll();
	}

	public String getP12iOSCertFilename() {
		return p12iOSCertFilename;
	}

	public void setP12iOSCertFilename(String p12iOSCertFilename) {
		this.p12iOSCertFilename = p12iOSCertFilename;
	}

	public String getP12iOSCertPassword() {
		return p12iOSCertPassword;
	}

	public void setP12iOSCertPassword(String p12iOSCertPassword) {
		this.p12iOSCertPassword = p12iOSCertPassword;
	}

	public String getAndroidPushAuthToken() {
		return androidPushAuthToken;
	}

	public void setAndroidPushAuthToken(String androidPushAuthToken) {
		this.androidPushAuthToken = androidPushAuthToken;
	}

	@Override
	public String toString() {
		return "PushData{" +
			"ffNotificationIDs=" + ffNotificationIDs +
			", payload=" + payload +
			", pushResults=" + pushResults +
			'}';
	}

	public void setApplePushUsingProduction(boolean applePushUsingProduction) {
		this.applePushUsingProduction = applePushUsingProduction;
	}

	public boolean isApplePushUsingProduction() {
		return applePushUsingProduction;
	}
}
