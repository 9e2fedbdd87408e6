/*
 * Implements the server-side Java API that user hook classes call, turning each call into work on
 * the platform's data services, app configuration and the `FF_JS_API` singleton. Hook classes are
 * found by reading a fully-qualified class name from the script text of an extension resource,
 * event handler or scheduled task, then loaded, checked against the wanted hook interface and
 * built with their no-argument constructor. Most per-user data calls go through a stacked
 * `AppDataService` chain that is built once per user guid and kept in a static map. A few steps
 * call `MainAppDataService` directly: reading the latest version on update, back references, query
 * counts and reference lookups. Checked `ServiceException` and `FFHttpException` failures are
 * rethrown as `FFSSException`, and request strings are split into a path, which is then prefixed
 * to the `/ff/resources` form, and a parameter map.
 */
package com.zenlafen.noserver.serverside;

import com.zenlafen.core.common.interfaces.DatabaseMutex;
import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.core.common.model.DSSession;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.UUIDUtil;
import com.zenlafen.core.common.util.XMLUtil;
import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.actions.Crud;
import com.zenlafen.noserver.actions.SortParam;
import com.zenlafen.noserver.events.CrudEvent;
import com.zenlafen.noserver.events.GrabBagEvent;
import com.zenlafen.noserver.exceptions.FFHttpException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AbstractMetadata;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.metadata.ExtensionResource;
import com.zenlafen.noserver.metadata.ObjectType;
import com.zenlafen.noserver.metadata.ResourceCollection;
import com.zenlafen.noserver.metadata.ScheduledTask;
import com.zenlafen.noserver.models.FFACL;
import com.zenlafen.noserver.models.FFBlob;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.models.FFUser;
import com.zenlafen.noserver.pub.api.FFDataObject;
import com.zenlafen.noserver.pub.api.FFSSACL;
import com.zenlafen.noserver.pub.api.FFSSAPI;
import com.zenlafen.noserver.pub.api.FFSSBLOB;
import com.zenlafen.noserver.pub.api.FFSSDepthQueryResponse;
import com.zenlafen.noserver.pub.api.FFSSException;
import com.zenlafen.noserver.pub.api.FFSSExtensionHook;
import com.zenlafen.noserver.pub.api.FFSSGrabBagEventHook;
import com.zenlafen.noserver.pub.api.FFSSKeyValueCursor;
import com.zenlafen.noserver.pub.api.FFSSKeyValueObject;
import com.zenlafen.noserver.pub.api.FFSSLogger;
import com.zenlafen.noserver.pub.api.FFSSObjectEventHook;
import com.zenlafen.noserver.pub.api.FFSSScheduledHook;
import com.zenlafen.noserver.security.AppManagerUsersAndGroups;
import com.zenlafen.noserver.security.UserAuthDomain;
import com.zenlafen.noserver.service.AppDataService;
import com.zenlafen.noserver.service.EventingAppDataService;
import com.zenlafen.noserver.service.FFModelKeyValueObject;
import com.zenlafen.noserver.service.IFFModelKeyValueCursor;
import com.zenlafen.noserver.service.MainAppDataService;
import com.zenlafen.noserver.service.SecureAppDataService;
import com.zenlafen.noserver.service.ValidatingAppDataService;
import com.zenlafen.noserver.service.VirtualCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FFSSApiImpl implements FFSSAPI {

	/**
	 * Passed as the caller tag in log calls made by this class.
	 */
	private static final String CLASS_NAME = FFSSApiImpl.class.getName();

	/**
	 * One shared adapter, returned by every `getLogger()` call, that forwards each `FFSSLogger`
	 * method to the static method of the same name on `NoServerLoggerWrapper`.
	 */
	private static FFSSLogger logger = new FFSSLogger() {

		@Override
		public boolean isTrace() {
			return NoServerLoggerWrapper.isTrace();
		}

		@Override
		public boolean isInfo() {
			return NoServerLoggerWrapper.isInfo();
		}

		@Override
		public boolean isWarn() {
			return NoServerLoggerWrapper.isWarn();
		}

		@Override
		public boolean isError() {
			return NoServerLoggerWrapper.isError();
		}

		@Override
		public void trace(String caller, String msg) {
			NoServerLoggerWrapper.trace(caller, msg);
		}

		@Override
		public void info(String caller, String msg) {
			NoServerLoggerWrapper.info(caller, msg);
		}

		@Override
		public void warn(String caller, String msg) {
			NoServerLoggerWrapper.warn(caller, msg);
		}

		@Override
		public void error(String caller, String msg) {
			NoServerLoggerWrapper.error(caller, msg);
		}

		@Override
		public void forceInfo(String caller, String msg) {
			NoServerLoggerWrapper.forceInfo(caller, msg);
		}

		@Override
		public void forceWarn(String caller, String msg) {
			NoServerLoggerWrapper.forceWarn(caller, msg);
		}
	};

	/**
	 * The extension's script text is read as a class name, not as script. A new hook instance is
	 * made on every call, so hooks keep no state between calls through this method. Any
	 * construction failure is printed and rethrown with the class name and cause message.
	 */
	public static FFSSExtensionHook getHookFor(ExtensionResource extensionResource) throws FFSSException {
		String className = extensionResource.getScript().getScriptText();

		Class userClass = loadClassAndCheckAssignable(className, FFSSExtensionHook.class);

		FFSSExtensionHook userHook = null;
		try {
			userHook = (FFSSExtensionHook)userClass.newInstance();
		} catch(Exception e) {
			e.printStackTrace();
			throw new FFSSException("Could not create instance of " + className + " : " + e.getMessage());
		}

		return userHook;
	}

	/**
	 * Same load-check-instantiate steps as the extension overload, but the class name comes from
	 * the CRUD event's handler script and must implement `FFSSObjectEventHook`.
	 */
	public static FFSSObjectEventHook getHookFor(CrudEvent crudEvent) throws FFSSException {
		String className = crudEvent.getAppEventHandler().getScript().getScriptText();

		Class userClass = loadClassAndCheckAssignable(className, FFSSObjectEventHook.class);

		FFSSObjectEventHook userHook = null;
		try {
			userHook = (FFSSObjectEventHook)userClass.newInstance();
		} catch(Exception e) {
			e.printStackTrace();
			throw new FFSSException("Could not create instance of " + className + " : " + e.getMessage());
		}

		return userHook;
	}

	/**
	 * Takes the class name from the grab-bag event handler's script and requires
	 * `FFSSGrabBagEventHook`.
	 */
	public static FFSSGrabBagEventHook getHookFor(GrabBagEvent grabBagEvent) throws FFSSException {
		String className = grabBagEvent.getAppEventHandler().getScript().getScriptText();

		Class userClass = loadClassAndCheckAssignable(className, FFSSGrabBagEventHook.class);

		FFSSGrabBagEventHook userHook = null;
		try {
			userHook = (FFSSGrabBagEventHook)userClass.newInstance();
		} catch(Exception e) {
			e.printStackTrace();
			throw new FFSSException("Could not create instance of " + className + " : " + e.getMessage());
		}

		return userHook;
	}

	/**
	 * Takes the class name from the scheduled task's script and requires `FFSSScheduledHook`.
	 */
	public static FFSSScheduledHook getHookFor(ScheduledTask scheduledTask) throws FFSSException {
		String className = scheduledTask.getScript().getScriptText();

		Class userClass = loadClassAndCheckAssignable(className, FFSSScheduledHook.class);

		FFSSScheduledHook userHook = null;
		try {
			userHook = (FFSSScheduledHook)userClass.newInstance();
		} catch(Exception e) {
			e.printStackTrace();
			throw new FFSSException("Could not create instance of " + className + " : " + e.getMessage());
		}

		return userHook;
	}

	/**
	 * `Class.forName` with one argument resolves through the class loader that defined this class,
	 * so hook classes must be visible to it. A class that is not found or fails to initialise
	 * becomes an `FFSSException`. So does a class that loads but cannot be assigned to
	 * `hookClass`.
	 */
	private static Class loadClassAndCheckAssignable(String className, Class hookClass) {
		Class userClass = null;
		try {
			userClass = Class.forName(className);
		} catch(Exception e) {
			e.printStackTrace();
			throw new FFSSException("Could not load class for " + className + " : " + e.getMessage());
		}

		if(!hookClass.isAssignableFrom(userClass)) {
			throw new FFSSException(className + " is not an FFSSExtensionHook ");
		}

		return userClass;
	}

	/**
	 * Parses the query part of a request string into a name-to-value map. For example,
	 * "Orders?sort=name&count=10" gives {sort=name, count=10}. A part without '=' is skipped.
	 * Splitting with a limit of 2 keeps later '=' in the value, so "q=a=b" maps q to "a=b", and
	 * "k=" maps k to an empty string. A repeated name keeps its last value. With no '?', the map
	 * is empty.
	 */
	public static Map<String, String> parseParamsFromRequestUri(String requestUri) {
		String queryString = null;
		Map<String, String> map = new HashMap<String, String>();

		// The last '?'-separated segment is treated as the query, so "a?b?x=1" yields only x=1. A
		// trailing '?' leaves one segment after split drops trailing empties, giving no
		// parameters.
		String[] split = requestUri.split("\\?");
		if(split.length >= 2) {
			queryString = split[split.length-1];
			if(queryString != null && queryString.length() > 0) {
				String[] parts = queryString.split("\\&");
				if(parts != null && parts.length > 0) {
					for (String part : parts) {
						if(part.indexOf("=") != -1) {
							String[] nameValue = part.split("\\=", 2);
							// The one-argument `URLDecoder.decode` uses the platform default
							// charset for both name and value.
							map.put(URLDecoder.decode(nameValue[0]), URLDecoder.decode(nameValue[1]));
						}
					}
				}
			}
		}

		return map;
	}

	@Override
	public FFSSLogger getLogger() {
		return logger;
	}

	@Override
	public void sendEmail(FFSSEmailParams params) {
		// Serialises the params bean to JSON and parses it back, turning it into a plain Map that
		// the JS-facing email call accepts.
		FF_JS_API.getInstance().sendEmail((Map)JSUtils.deserialize(JSUtils.serialize(params)));
	}

	@Override
	public List<Object> sendPushNotifications(List<String> userGuids, String jsonPayload, boolean sendSynchronously) {
		try {
			// The JSON payload is parsed into a Map before sending. `FFHttpException` from the
			// push layer is rewrapped so callers only see `FFSSException`.
			return FF_JS_API.getInstance().sendPushNotificationsFromJava(userGuids, (Map)JSUtils.deserialize(jsonPayload), sendSynchronously).getPushResults();
		} catch(FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	@Override
	public List<Object> sendIOSPush(String notificationToken, String jsonPayload, String certFileName, String certPassword, boolean sendSynchronously) {
		// Also parses the payload into a Map, but does not rewrap any exception thrown by
		// `sendIOSPush`.
		return FF_JS_API.getInstance().sendIOSPush(notificationToken, (Map)JSUtils.deserialize(jsonPayload), certFileName, certPassword, sendSynchronously).getPushResults();
	}

	@Override
	public String toJSON(FFDataObject obj) {
		// Serialises the object's backing map rather than the object itself.
		return JSUtils.serialize(obj.getMap());
	}

	@Override
	public String toJSON(Object obj) {
		return JSUtils.serialize(obj);
	}

	/**
	 * An existing `FFSSException` is rethrown unchanged so it is not wrapped twice. Any other
	 * exception is wrapped.
	 */
	@Override
	public Object fromJSON(String json) throws FFSSException {
		try {
			return JSUtils.deserialize(json);
		} catch(FFSSException e) {
			throw e;
		} catch(Exception e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	@Override
	@SuppressWarnings({ "unchecked" })
	public <T> T fromJSON(String json, Class<T> aClass) {
		return (T) JSUtils.deserialize(json, aClass);
	}

	@Override
	public FFDataObject newObject(Map map) throws FFSSException {
		try {
			// Builds the model by serialising the map and parsing the JSON through
			// `FFModel.fromJSON`. Malformed content surfaces as a bad-request error, which is
			// rewrapped.
			return FFModel.fromJSON(JSUtils.serialize(map));
		} catch(FFHttpExceptionBadRequest e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	@Override
	public FFDataObject newObject(String collectionName, String clazz) {
		// Generates a URL-safe base64 UUID as the guid and marks the object as having a generated
		// guid, which the three-argument overload does not do.
		FFDataObject newObject = newObject(collectionName, clazz, UUIDUtil.getURLSafeBase64UUID());
		newObject.setGeneratedGuid(true);
		return newObject;
	}

	@Override
	public FFDataObject newObject(String collectionName, String clazz, String guid) {
		try {
			// `LEARNED` lookups create the collection and object type if they do not exist yet.
			// The model is made with `SYSTEM_USER_GUID` as its user; `createObjAtUri` later
			// overwrites createdBy.
			ResourceCollection rc = ResourceCollection.getOrCreateResourceCollection(AbstractMetadata.MetadataType.LEARNED, collectionName);
			ObjectType ot = ObjectType.getOrCreateObjectType(AbstractMetadata.MetadataType.LEARNED, clazz);
			return new FFModel(rc, ot, SYSTEM_USER_GUID, guid);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	/**
	 * Cache of per-user service chains keyed by user guid. It is read and written only inside the
	 * synchronized `getDataService`, and nothing in this class removes entries, so each chain
	 * lives for the life of the class.
	 */
	private static Map<String,AppDataService> adsMap = new HashMap<String, AppDataService>();

	/**
	 * Static synchronized, so concurrent first calls for the same guid build only one chain. An
	 * unknown guid throws not-found (rewrapped) and caches nothing, so a later call can succeed
	 * once the user exists.
	 */
	private static synchronized AppDataService getDataService(String userGuid) {
		try {
			AppDataService ads = adsMap.get(userGuid);
			if(ads == null) {
				FFUser user = FFUser.getUser(userGuid);
				if(user == null) {
					throw new FFHttpExceptionNotFound("User with guid " + userGuid + " not found");
				}
				// Wraps validating around secure around eventing around the main service, so each
				// request passes those layers in that order. The config flag tells the eventing
				// layer whether GET handlers run server-side.
				ads = new ValidatingAppDataService(new SecureAppDataService(new EventingAppDataService(MainAppDataService.getInstance(), user, AppConfig.getInstance().isExecuteGetHandlersServerSide()), user));
				adsMap.put(userGuid, ads);
			}
			return ads;
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	/**
	 * Delegate to the getDataService().createInstance().
	 */
	@Override
	public FFDataObject createObjAtUri(FFDataObject obj, String asUserGuid) {
		try {
			// createdBy is set before delegation. The cast means `obj` must be an `FFModel`, such
			// as one made by `newObject`.
			obj.setCreatedBy(asUserGuid);
			return getDataService(asUserGuid).createInstance((FFModel)obj);
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	/**
	 * Delegate to the getDataService().getInstanceFromFFUrl().
	 */
	@Override
	public FFDataObject getObjFromUri(String ffUrl, String asUserGuid) {
		try {
			return getDataService(asUserGuid).getInstanceFromFFUrl(ffUrl);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	/**
	 * Delegate to the getDataService().getAllFromRequestUri().
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<FFDataObject> getArrayFromUri(String requestString, String asUserGuid) {
		try {
			// Example: "Orders?sort=name" gives params {sort=name} and path "Orders", which the
			// two checks below turn into "/ff/resources/Orders".
			Map paramsMap = parseParamsFromRequestUri(requestString);
			String requestUri = requestString.split("\\?")[0];

			Crud.CountParams countParams = Crud.CountParams.fromRequestParameters(paramsMap);

			List<SortParam> sortParams = null;
			// Without a sort parameter, `sortParams` stays null and is passed to the service as
			// null.
			if (paramsMap.containsKey("sort")) {
				String sortParam = paramsMap.get("sort").toString();
				sortParams = SortParam.split(sortParam);
			}

			// The leading slash is added first so the prefix test below sees "/Orders", not
			// "Orders".
			if ( !requestUri.startsWith("/") ) requestUri = "/" + requestUri;
			if ( !requestUri.startsWith("/ff/resources") ) requestUri = "/ff/resources" + requestUri;

			AppDataService.BlobOrList getAllResult = getDataService(asUserGuid).getAllFromRequestUri(requestUri, sortParams, countParams);

			// A request path that resolves to a BLOB is rejected, because this method only returns
			// object lists.
			if ( getAllResult.getType() == AppDataService.BlobOrListType.Blob ) {
				throw new FFHttpExceptionBadRequest("Cannot retrieve BLOBs using getArrayFromUrl()");
			}

			List retrieved = getAllResult.getList();
			return retrieved;
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	/**
	 * Delegate to the getDataService().updateInstance().
	 */
	@Override
	public void updateObj(FFDataObject obj, String asUserGuid) {
		try {
			// The previous version is read from `MainAppDataService.getLatestInstance` rather than
			// through the per-user chain, and it is passed with the new object to
			// `updateInstance`.
			obj.setUpdatedBy(asUserGuid);
			getDataService(asUserGuid).updateInstance( (FFModel)obj, MainAppDataService.getInstance().getLatestInstance(obj.getUrl()));
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	/**
	 * Delegate to the getDataService().deleteInstance().
	 */
	@Override
	public void deleteObj(FFDataObject obj, String asUserGuid) {
		try {
			// Casts to `FFModel`, so `obj` must be one.
			getDataService(asUserGuid).deleteInstance( (FFModel)obj );
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	@Override
	public void deleteObjAtUri(String ffUrl, String asUserGuid) {
		try {
			// A missing object makes this a silent no-op, not an error. Otherwise the object is
			// deleted through `deleteObj`, which reuses the cached chain.
			FFModel obj = getDataService(asUserGuid).getInstanceFromFFUrl(ffUrl);
			if(obj == null) {
				return;
			}
			deleteObj(obj, asUserGuid);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	@Override
	public int deleteAllForQuery(String query, String asUserGuid) {
		// Walks a cursor over the query and deletes each object through the user's chain, counting
		// only deletions that return true. The query string is passed as-is, without the path
		// normalisation used by `getCursorForQuery`. The cursor is closed in `finally` even when a
		// delete fails partway, and objects already deleted stay deleted.
		IFFModelKeyValueCursor cursor = null;
		try {
			AppDataService ads = getDataService(asUserGuid);

			// Null sort and count parameters are passed, leaving both to the service.
			cursor = ads.getCursorForQuery(query, null, null);
			int numDeleted = 0;
			while(cursor.hasNext()) {
				FFModelKeyValueObject nextKV = cursor.next();
				FFModel obj = nextKV.getValue();
				NoServerLoggerWrapper.info(CLASS_NAME,"deleteAllForQuery: deleting " + obj.getUrl());
				if(ads.deleteInstance(obj)) {
					++numDeleted;
				}
			}

			return numDeleted;
		} catch(FFSSException e) {
			// Already the API's own exception type, so it is rethrown without another wrapper. Any
			// other exception is printed and wrapped.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FFSSException(e.getMessage(), e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Immutable key/value pair handed out by `FFSSKeyValueCursorImpl.next()`.
	 */
	public static class FFSSKeyValueObjectImpl implements FFSSKeyValueObject {
		private String key;
		private FFDataObject value;

		public FFSSKeyValueObjectImpl(String key, FFDataObject value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public FFDataObject getValue() {
			return value;
		}
	}

	/**
	 * Adapts a storage-level cursor to the public cursor type. Every method except `next()`
	 * forwards straight to the delegate.
	 */
	public static class FFSSKeyValueCursorImpl implements FFSSKeyValueCursor {
		private IKeyValueCursor delegate;

		public FFSSKeyValueCursorImpl(IKeyValueCursor delegate) {
			this.delegate = delegate;
		}

		@Override
		public FFSSKeyValueObject next() {
			try {
				// A null entry from the delegate is passed on as null.
				KeyValueObject nextKV = delegate.next();
				if(nextKV == null) {
					return null;
				}

				FFModel ffModel = null;
				MainAppDataService instance = MainAppDataService.getInstance();
				try {
					// Values that are already `FFModel` are used directly. Other values are
					// converted by the main service.
					ffModel = nextKV.getValue() instanceof FFModel ? (FFModel) nextKV.getValue() : instance._getFFModelFromKeyValueObject(nextKV);
				} catch (FFHttpException e) {
					throw new FFSSException(e.getMessage(), e);
				}

				return new FFSSKeyValueObjectImpl(nextKV.getKey(), ffModel);
			} catch (ServiceException e) {
				throw new FFSSException(e.getMessage(), e);
			}
		}

		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		@Override
		public void close() {
			// Closing this wrapper closes the underlying cursor. Callers that get a cursor from
			// `getCursorForQuery` must call this.
			delegate.close();
		}

		@Override
		public long lastUsed() {
			return delegate.lastUsed();
		}

		@Override
		public boolean isClosed() {
			return delegate.isClosed();
		}

		@Override
		public String getDescription() {
			return delegate.getDescription();
		}

		@Override
		public void setDescription(String description) {
			delegate.setDescription(description);
		}
	}

	/**
	 * Delegate to the getDataService().getCursorForQuery().
	 */
	@Override
	public FFSSKeyValueCursor getCursorForQuery(String requestString, String asUserGuid) {
		try {
			// Uses the same parameter parsing, sort and count handling, and `/ff/resources`
			// prefixing as `getArrayFromUri`, but returns a lazily read cursor instead of a full
			// list.
			Map paramsMap = parseParamsFromRequestUri(requestString);
			String requestUri = requestString.split("\\?")[0];

			Crud.CountParams countParams = Crud.CountParams.fromRequestParameters(paramsMap);

			List<SortParam> sortParams = null;
			if (paramsMap.containsKey("sort")) {
				String sortParam = paramsMap.get("sort").toString();
				sortParams = SortParam.split(sortParam);
			}

			if ( !requestUri.startsWith("/") ) requestUri = "/" + requestUri;
			if ( !requestUri.startsWith("/ff/resources") ) requestUri = "/ff/resources" + requestUri;

			return new FFSSKeyValueCursorImpl(getDataService(asUserGuid).getCursorForQuery(requestUri, sortParams, countParams));
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	/**
	 * Delegate to MainAppDataService.getResultCountForQuery().
	 */
	@Override
	public long getResultCountForQuery(String query) {
		try {
			// Runs on the main service with no user guid, so the count does not pass through the
			// per-user chain.
			return MainAppDataService.getInstance().getResultCountForQuery(query);
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (Exception e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	/**
	 * Delegate to grabBagGetAllForQuery() without a query.
	 */
	@Override
	public List<FFDataObject> grabBagGetAll(String parentUrl, String grabBagName, String asUserGuid) {
		return grabBagGetAllForQuery(parentUrl, grabBagName, null, asUserGuid);
	}

	@Override
	public int grabBagCountObjects(String parentUrl, String grabBagNames, String asUserGuid) {
		try {
			// The fragment is parsed into grab-bag names, each with its own query. Each grab bag
			// is fetched in full and its size added. For example, two names matching 3 and 5 items
			// give 8. The parent is looked up again for each name.
			Map<String,String> relNamesAndQueries = AppDataService.extractRelNamesAndQueriesFromUriFragment(grabBagNames);
			int total = 0;
			for (String relName : relNamesAndQueries.keySet()) {
				total += getDataService(asUserGuid).grabBagGetAll(getDataService(asUserGuid).getInstanceFromFFUrl(parentUrl), relName, relNamesAndQueries.get(relName)).size();
			}
			return total;
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	@Override
	public List<FFDataObject> grabBagGetAllForQuery(String parentUrl, String grabBagName, String query, String asUserGuid) {
		// Builds "<parent>/<name>" and, with a query, appends "/(<query>)". For example,
		// "/ff/resources/Orders/abc", "Items" and "price gt 5" give
		// "/ff/resources/Orders/abc/Items/(price gt 5)".
		String requestUri = parentUrl + "/" + grabBagName;
		if(query != null) {
			requestUri += "/(" + query + ")";
		}

		return getArrayFromUri(requestUri, asUserGuid);
	}

	@Override
	public void grabBagAdd(String itemUrl, String parentUrl, String grabBagName, String asUserGuid) {
		try {
			// Both objects are looked up through the user's chain. The forward link is added
			// through that chain first. A "BackReferences" link from the item back to the parent,
			// tagged with the grab-bag name, is then added on the main service. If the forward add
			// throws, no back reference is written.
			AppDataService delegate = getDataService(asUserGuid);
			FFModel fromObj = delegate.getInstanceFromFFUrl(parentUrl);
			FFModel toObj = delegate.getInstanceFromFFUrl(itemUrl);

			delegate.grabBagAdd(fromObj, grabBagName, toObj, null);
			MainAppDataService.getInstance().grabBagAdd(toObj, "BackReferences", fromObj, grabBagName);
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	@Override
	public void grabBagRemove(String itemUrl, String parentUrl, String grabBagName, String asUserGuid) {
		try {
			// Mirrors `grabBagAdd`: it removes the forward link through the user's chain, then the
			// matching "BackReferences" link on the main service.
			AppDataService delegate = getDataService(asUserGuid);
			FFModel fromObj = delegate.getInstanceFromFFUrl(parentUrl);
			FFModel toObj = delegate.getInstanceFromFFUrl(itemUrl);

			delegate.grabBagRemove(fromObj, grabBagName, toObj, null);
			MainAppDataService.getInstance().grabBagRemove(toObj, "BackReferences", fromObj, grabBagName);
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	/**
	 * Delegate to the getDataService().updateACL().
	 */
	@Override
	public void setPermissionOnObject(String ffUrl, List<String> readUsers, List<String> readGroups, List<String> writeUsers, List<String> writeGroups, String asUserGuid) {
		try {
			AppDataService delegate = getDataService(asUserGuid);
			// The ACL is built from the four lists, and the log line is written before the object
			// is looked up. A missing object raises not-found rather than being skipped.
			FFACL acl = FFACL.fromListsOfFfUrls(readUsers, readGroups, writeUsers, writeGroups);
			NoServerLoggerWrapper.info(CLASS_NAME,"setPermissionOnObject: Setting ACL " + acl + " on object " + ffUrl);
			FFModel objToUpdate = delegate.getInstanceFromFFUrl(ffUrl);
			if(objToUpdate != null) {
				delegate.updateACL(objToUpdate, acl);
			} else {
				throw new FFHttpExceptionNotFound("setPermissionOnObject failed - no object found at " + ffUrl);
			}
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	/**
	 * Delegate to the getDataService().updateACL().
	 */
	@Override
	public void setDefaultPermissionOnObject(String ffUrl, String asUserGuid) {
		try {
			AppDataService delegate = getDataService(asUserGuid);
			// Passes a null ACL to `updateACL`. The log message describes this as removing the
			// object's ACL. The object is not null-checked here, unlike in
			// `setPermissionOnObject`.
			FFModel objToUpdate = delegate.getInstanceFromFFUrl(ffUrl);
			NoServerLoggerWrapper.info(CLASS_NAME,"setDefaultPermissionOnObject: Removing ACL from object " + ffUrl);
			delegate.updateACL(objToUpdate, null);
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	@Override
	public FFSSACL getPermission(String ffUrl, String asUserGuid) {
		// Returns null when the object has no ACL, and throws not-found when the object is
		// missing. The returned view calls `obj.getACL()` on every getter call.
		try {
			AppDataService delegate = getDataService(asUserGuid);
			final FFModel obj = delegate.getInstanceFromFFUrl(ffUrl);
			if(obj == null) {
				throw new FFHttpExceptionNotFound("getPermission : Could not find " + ffUrl);
			}
			if(obj.getACL() == null) {
				return null;
			}
			return new FFSSACL() {
				@Override
				public List<String> getReadUsers() {
					return obj.getACL().getReadUsers();
				}
				@Override
				public List<String> getWriteUsers() {
					return obj.getACL().getWriteUsers();
				}
				@Override
				public List<String> getReadGroups() {
					return obj.getACL().getReadGroups();
				}
				@Override
				public List<String> getWriteGroups() {
					return obj.getACL().getWriteGroups();
				}
			};
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	@Override
	public String getHttpAppAddress() {
		return AppLoader.getHttpAppAddress();
	}

	@Override
	public String getHttpsAppAddress() {
		return AppLoader.getHttpsAppAddress();
	}

	@Override
	public String getRefUrl(FFDataObject obj, String refName) {
		return obj.getRefUrl(refName);
	}

	@Override
	public boolean refChanged(FFDataObject oldObj, FFDataObject newObj, String refName) {
		// Null-safe comparison of the two reference URLs. Both null gives false. Old null with new
		// set gives true. Otherwise `equals` decides, so an old value with a null new value gives
		// true.
		String oldRefUrl = getRefUrl(oldObj, refName);
		String newRefUrl = getRefUrl(newObj, refName);
		getLogger().info(CLASS_NAME, "refChanged determined that oldRefUrl is ["+oldRefUrl+"] and newRefUrl is ["+newRefUrl+"]");

		if(oldRefUrl == null) {
			if(newRefUrl == null) {
				return false;
			} else {
				// Old refUrl is null, but new one isn't, so it has changed
				return true;
			}
		} else {
			return ! oldRefUrl.equals(newRefUrl);
		}
	}

	@Override
	public void addReferenceToObj(String ffUrl, String refName, FFDataObject obj) {
		try {
			// Ensure ffUrl in correct form:
			if(!ffUrl.matches("^/ff/resources/[-A-Za-z0-9_@]+/[-A-Za-z0-9_@\\.]+")) {
				throw new FFSSException("addReferenceToObj: invalid ffUrl ["+ffUrl+"]: should be of form /ff/resources/<collection>/<guid>");
			}

			// The referred object is read from the main service directly, not through a user
			// chain. The reference is added to `obj` in memory, and this method makes no store
			// call.
			FFModel referredObj = MainAppDataService.getInstance().getInstanceFromFFUrl(ffUrl);
			if(referredObj == null) {
				throw new FFSSException("Cannot add reference to '" + ffUrl + "' - object does not exist");
			}

			((FFModel)obj).addObjectReference(refName, referredObj);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	/**
	 * Removes the named reference from `obj` in memory, with no store call. `obj` must be an
	 * `FFModel`.
	 */
	@Override
	public void removeReferenceFromObj(String refName, FFDataObject obj) {
		((FFModel)obj).deleteObjectReference(refName);
	}

	@Override
	public FFDataObject getReferredObject(String refName, FFDataObject obj, String asUserGuid) {
		try {
			// The reference URL is read from `obj`, and the target is fetched through the user's
			// chain.
			return getDataService(asUserGuid).getInstanceFromFFUrl(getRefUrl(obj, refName));
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	@Override
	public FFSSBLOB getBlob(String blobName, FFDataObject obj, String asUserGuid) {
		final FFBlob ffBlob;
		try {
			// The blob is resolved through the user's chain. The returned view calls
			// `getStreamWithLength()` again for each stream or length request.
			ffBlob = ((FFModel)obj).getReferredBlob(blobName, getDataService(asUserGuid));
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}

		return new FFSSBLOB() {
			@Override
			public String getMimeType() {
				return ffBlob.getMimeType();
			}

			@Override
			public InputStream getInputStream() {
				return ffBlob.getStreamWithLength().getStream();
			}

			@Override
			public long getLength() {
				return ffBlob.getStreamWithLength().getLength();
			}
		};
	}

	/**
	 * Use an AppDataService's createBlob() and updateInstance() to achieve the
	 * blob storage
	 */
	@Override
	public FFDataObject saveBlob(FFDataObject obj, String blobFieldName, byte[] data, String mimeType, String asUserGuid) {
		// Order matters here. The data is checked, the current object is read, the bytes are
		// written to a new file, and a blob is created. Then a copy of the stored object gets the
		// new reference and is saved. The previous blob is deleted only after that update
		// succeeds, so a failed update leaves the old blob still referenced. Only `obj`'s URL is
		// used, so other unsaved changes on `obj` are not stored.
		try {
			AppDataService delegate = getDataService(asUserGuid);
			// Null and empty byte arrays are both rejected as bad requests before any file is
			// written.
			if(data == null) {
				throw new FFHttpExceptionBadRequest("saveBlob: data may not be null");
			}
			if(data.length == 0) {
				throw new FFHttpExceptionBadRequest("saveBlob: data may not be zero-length");
			}
			// use the delegate as it will enforce permissions for us
			FFModel oldObj = delegate.getInstanceFromFFUrl(obj.getUrl());
			if(oldObj == null) {
				throw new FFHttpExceptionNotFound("saveBlob: no object found at " + obj.getUrl());
			}
			String existingBlobGuid = oldObj.getBlobGuid(blobFieldName);

			// The file name is a random UUID under the "store" folder of the directory named by
			// the deploy-directory system property.
			File file = new File(System.getProperty("com.zenlafen.system.deploy.directory") + File.separator + "store" + File.separator + UUID.randomUUID().toString());
			if(AppLoader.isUnitTesting()) {
				// If unit-testing, make sure the file doesn't hang around, polluting our filesystem
				file.deleteOnExit();
			}

			// Try-with-resources closes the stream. Write failures are wrapped directly as
			// `FFSSException`.
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(data);
				fos.flush();
			} catch (IOException e) {
				throw new FFSSException(e.getMessage(), e);
			}


			String blobGuid = delegate.createBlob(oldObj, file.toURI());
			// The copy is built from the stored object's map, not from `obj`.
			FFModel newObj = FFModel.cloneFromMap(oldObj.getMap());
			// Deleting before adding replaces any existing reference with the same field name.
			newObj.deleteObjectReference(blobFieldName);
			newObj.addObjectReference(new FFBlob(blobFieldName, mimeType, blobGuid));
			newObj.setUpdatedBy(asUserGuid);
			newObj = delegate.updateInstance(newObj, oldObj);
			// `existingBlobGuid` was read before the update, so this removes the blob the field
			// pointed to previously.
			if(existingBlobGuid != null) {
				// Delete the old blob
				delegate.deleteBlob(oldObj, existingBlobGuid);
			}

			return newObj;
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	/**
	 * Delegate to FF_JS_API.resetPassword( userGuid, password )
	 */
	@Override
	public void resetPassword(String userGuid, String password) {
		try {
			FF_JS_API.getInstance().resetPassword(userGuid, password);
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	@Override
	public FFDataObject registerUser(FFDataObject user, String password, boolean active, boolean fireEvents) {
		try {
			// `authDomain` is set to LOCAL and the password is put into the map returned by
			// `user.getMap()` before it is sent to registration.
			Map registerMap = user.getMap();
			registerMap.put("authDomain", UserAuthDomain.LOCAL.name());
			registerMap.put("password", password);

			DSSession dsSession = AppManagerUsersAndGroups.register(fireEvents, new AppManagerUsersAndGroups.RegisterRequest(registerMap, active));
			// Returns the user freshly loaded by the guid of the session that registration
			// returned.
			return FFUser.getUser(dsSession.getGuid());
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map getAppMetaData() {
		return AppConfig.getInstance().getFfdlAsMap(false);
	}

	@Override
	public List<String> executeFFDL(String ffdl) {
		try {
			// The fixed description string is passed along with the FFDL text. An `FFSSException`
			// is rethrown as-is, and other exceptions are wrapped.
			return AppConfig.getInstance().executeFFDL(ffdl, "Dynamic execution of FFDL from server-side Javascript", true);
		} catch(FFSSException e) {
			throw e;
		}
		catch(Exception e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	@Override
	public String getFfdlSetting(String paramName) {
		return AppConfig.getInstance().getAppConfigParamSingleVal(paramName);
	}

	@Override
	public List<FFDataObject> filterObjectsWithFFRQL(List<FFDataObject> objs, String queryFrag) {
		try {
			Map<String,FFModel> objectsMap = new HashMap<String, FFModel>();
			for (FFDataObject obj : objs) {
				Map map = obj.getMap();
				if(!map.containsKey("ffRL")) throw new IllegalArgumentException("When filtering objects, they MUST currently contain a valid collection name in the ffRL field");

				// `FORCED` metadata creates the named collection if it is absent.
				ResourceCollection resourceCollection  = ResourceCollection.getOrCreateResourceCollection(AbstractMetadata.MetadataType.FORCED, (String)map.get("ffRL"));
				FFModel ffo = VirtualCollection.toFFModel(resourceCollection, map);
				objectsMap.put(ffo.getUrl(), ffo);
			}

			Collection<FFModel> filtered = MainAppDataService.getInstance().runQuery(AppDataService.getTree(queryFrag), objectsMap);

			return new ArrayList<FFDataObject>(filtered);
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
	}

	@Override
	public void setBypassCache(boolean shouldBypassCache) {
		// The setting is stored per thread, so it affects later calls made on the same thread
		// only.
		AppConfig.setBypassCacheForCurrentThread(shouldBypassCache);
	}

	@Override
	public boolean isBypassCache() {
		return AppConfig.isBypassCacheForCurrentThread();
	}

	@Override
	public FFSSDepthQueryResponse executeDepthQuery(List<FFDataObject> objs, int depthRef, int depthGb, String asUserGuid) {
		// This map is an output parameter that `getReferences` fills in. The anonymous response
		// returns the same map.
		final Map<String, Map<String, LinkedHashSet<String>>> grabBagItems = new HashMap<String, Map<String, LinkedHashSet<String>>>();
		List<FFModel> base = new ArrayList<FFModel>();
		for (FFDataObject ffDataObject : objs ) {
			// Each input must be an `FFModel`, or the cast throws.
			base.add((FFModel) ffDataObject);
		}

		final List<FFDataObject> references;
		try {
			// `depthRef` and `depthGb` are passed through unchanged to `getReferences`, which runs
			// with the user's chain.
			references = new ArrayList<FFDataObject>(AppDataService.getReferences(getDataService(asUserGuid), base, grabBagItems, depthRef, depthGb));
		} catch (ServiceException e) {
			throw new FFSSException(e.getMessage(), e);
		} catch (FFHttpException e) {
			throw new FFSSException(e.getMessage(), e);
		}
		return new FFSSDepthQueryResponse() {
			@Override
			public List<FFDataObject> getReferences() {
				return references;
			}

			@Override
			public Map<String, Map<String, LinkedHashSet<String>>> getGrabBagItems() {
				return grabBagItems;
			}
		};
	}

	@Override
	public String xml2json(String xml) {
		Map<String, Object> xmlAsMap;
		try {
			// Any XML parsing failure is wrapped. The resulting map is then serialised as JSON.
			xmlAsMap = XMLUtil.convertNodesFromXml(xml);
		} catch (Exception e) {
			throw new FFSSException(e.getMessage(), e);
		}
		return JSUtils.serialize(xmlAsMap);
	}

	@Override
	public boolean lockMutex(String mutexName, long timeoutInSeconds) {
		// The mutex is kept in the application database, and the result of `createMutex` is
		// returned unchanged.
		return DatabaseMutex.createMutex(AppLoader.getDatabase(), mutexName, timeoutInSeconds);
	}

	@Override
	public boolean unlockMutex(String mutexName) {
		return DatabaseMutex.removeMutex(AppLoader.getDatabase(), mutexName);
	}

	@Override
	public boolean signatureMatchesSignedData(String base64PublicKey, String signedData, String signature) throws InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		// Delegates to the JS API and lets its checked crypto exceptions propagate unwrapped.
		return FF_JS_API.getInstance().signatureMatchesSignedData(base64PublicKey, signedData, signature);
	}
}
