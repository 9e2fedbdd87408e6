package com.zenlafen.noserver.actions;

import com.zenlafen.core.common.service.ActionResult;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.nio.protocol.http.HttpResponseCodes;
import com.zenlafen.core.nio.protocol.http.HttpResponseHeader;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionConflict;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionJavascriptError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionMethodNotHandled;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotImplemented;
import com.zenlafen.noserver.exceptions.FFHttpExceptionUnauthorized;
import com.zenlafen.noserver.exceptions.FFHttpExceptionUnsupportedMediaType;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.ExtensionResource;
import com.zenlafen.noserver.pub.api.FFDataObject;
import com.zenlafen.noserver.pub.api.FFSSException;
import com.zenlafen.noserver.pub.api.FFSSExtensionHook;
import com.zenlafen.noserver.pub.api.FFSSExtensionRequestData;
import com.zenlafen.noserver.serverside.FFSSApiImpl;
import com.zenlafen.noserver.serverside.FFSSHttpResponseImpl;
import com.zenlafen.noserver.serverside.FF_JS_API;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;
import org.ringojs.engine.ReloadableScript;
import org.ringojs.engine.RhinoEngine;
import org.ringojs.engine.RingoWorker;
import org.ringojs.repository.Resource;
import org.ringojs.repository.StringResource;
import org.ringojs.wrappers.ScriptableMap;

/**
 * Handler for extensions to the Server-Side API
 *
 */
public class Extension extends AbstractAction.DoesNotRequireHttps
{
	/**
	 * Shared by every request on every thread and guarded by synchronized(scriptMap). Entries are
	 * only ever added, so each extension location is compiled once and kept for the life of the
	 * class.
	 */
	private static final String CLASS_NAME = Extension.class.getName();
	private static final HashMap<String,ReloadableScript> scriptMap = new HashMap<String, ReloadableScript>();

	@Override
	protected void privateExecute(List httpReq) throws ServiceException, FFHttpExceptionNotFound, FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, FFHttpExceptionBadRequest, FFHttpExceptionUnauthorized, FFHttpExceptionNotImplemented, FFHttpExceptionMethodNotHandled, FFHttpExceptionConflict, FFHttpExceptionUnsupportedMediaType, FFHttpExceptionJavascriptError, NoSuchAlgorithmException, UnsupportedEncodingException
	{
		// The cast makes this call resolve to the private Object overload. Without it, the call
		// would bind back to this method and recurse until the stack overflows.
		privateExecute((Object)httpReq);
	}

	@Override
	protected void privateExecute(Map httpReq) throws ServiceException, FFHttpExceptionNotFound, FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, FFHttpExceptionBadRequest, FFHttpExceptionUnauthorized, FFHttpExceptionNotImplemented, FFHttpExceptionMethodNotHandled, FFHttpExceptionConflict, FFHttpExceptionUnsupportedMediaType, FFHttpExceptionJavascriptError, NoSuchAlgorithmException, UnsupportedEncodingException
	{
		// The cast makes this call resolve to the private Object overload. Without it, the call
		// would bind back to this method and recurse until the stack overflows.
		privateExecute((Object)httpReq);
	}

	/**
	 * Checks that the caller may invoke the extension, then runs it according to its script type
	 *
	 */
	private void privateExecute(Object httpReq) throws ServiceException, FFHttpExceptionNotFound, FFHttpExceptionInternalServerError, FFHttpExceptionForbidden, FFHttpExceptionBadRequest, FFHttpExceptionUnauthorized, FFHttpExceptionNotImplemented, FFHttpExceptionMethodNotHandled, FFHttpExceptionConflict, FFHttpExceptionUnsupportedMediaType, FFHttpExceptionJavascriptError
	{
		RequestUriParser rup = RequestUriParser.getExtParser(getContext().getRequestUri());
		ExtensionResource er = rup.getExtensionResource();
		if(er == null)
		{
			throw new FFHttpExceptionNotFound("No extension at " + getContext().getRequestUri());
		}
		if(NoServerLoggerWrapper.isTrace()) NoServerLoggerWrapper.trace(CLASS_NAME, "Executing " + er.getResourceLocation() +
			" :  Invokable Anonymously: " + er.isInvokableAnonymously() +
			" Logged In : " + isLoggedIn() + " Logged In User Name : " + getLoggedInUser().getUserName() +
			" LoggedInUser IsActive : " + getLoggedInUser().isActive());
		{
			// Extensions marked anonymous skip both checks. Otherwise login is checked before
			// activation, and either failure answers 401.
			if(!er.isInvokableAnonymously())
			{
				if(!isLoggedIn())
				{
					throw new FFHttpExceptionUnauthorized("Permission denied - user is not authenticated");
				}
				else if(!getLoggedInUser().isActive())
				{
					throw new FFHttpExceptionUnauthorized("Permission denied - user account has not yet been activated");
				}
			}
		}
		switch(er.getScript().getScriptType())
		{
			case javascript:
				executeJavaScript(httpReq, er);
				break;
			case java:
				executeJava(httpReq, er);
				break;
			default:
				throw new FFHttpExceptionInternalServerError("Unknown script type: " + er.getScript().getScriptType());
		}
	}

	/**
	 * Runs a JavaScript extension and turns the response it set into the HTTP response
	 *
	 */
	private void executeJavaScript(Object httpReq, ExtensionResource er) throws FFHttpExceptionInternalServerError, FFHttpExceptionJavascriptError
	{
		// Prepare the extension request data in JSON format
		Map requestDataMap = getRequestDataMap(getContext());
		requestDataMap.put("httpRawContent", getContext().getBytes());
		FileInputStream blobInputStream = null;
		// An uploaded body stored as a file is handed to the script as a stream in place of the
		// parsed request. The finally block at the end closes that stream and deletes the file.
		if(getContext().getUri() != null)
		{
			try
			{
				blobInputStream = new FileInputStream(new File(getContext().getUri()));
				requestDataMap.put("httpContent", blobInputStream);
			}
			catch (IOException e)
			{
				throw new FFHttpExceptionInternalServerError("Failed to open binary content URI " + getContext().getUri().toString() + " with IOException : " + e.getMessage(), e);
			}
		}
		else
		{
			requestDataMap.put("httpContent", httpReq);
		}
		requestDataMap.put("ffUser", getLoggedInUserGuid());
		String requestDataJson = null;
		try
		{
			// If serialization fails, the error is only logged. The script still runs, with
			// FF_EXTENSION_REQUEST_DATA_JSON set to null.
			requestDataJson = JSUtils.serialize(requestDataMap);
		}
		catch(RuntimeException e)
		{
			NoServerLoggerWrapper.error(CLASS_NAME, "Failed to serialize a " + requestDataMap.getClass() + " : " + e.getMessage());
		}
		
		try
		{
			// Prepare the variables
			FF_RESPONSE javaScriptResponseHolder = new FF_RESPONSE();
			// These defaults replace the FF_RESPONSE field defaults. A script that sets nothing
			// answers 200 with a JSON placeholder message.
			javaScriptResponseHolder.responseCode = HTTP_CODE_200.getCode();
			javaScriptResponseHolder.mimeType = "application/json";
			javaScriptResponseHolder.result = "{extensionResponse:'Extension did not set a response'}";
			RhinoEngine engine = FF_JS_API.getEngine();
			// Must be paired with the Context.exit() in the inner finally.
			Context context = engine.getContextFactory().enterContext();
			// The locked scope is per request and must be unlocked in the inner finally. Scopes
			// are not shared between threads, but the engine and compiled scripts are.
			Scriptable scope = JSUtils.lockScope();			
			scope.put("FF_EXTENSION_REQUEST_DATA_JSON",scope,requestDataJson);
			context.putThreadLocal("FF_EXTENSION_REQUEST_DATA_JSON", requestDataJson);
			ScriptableMap requestData = JSUtils.getScriptableMap(scope, requestDataMap);
			context.putThreadLocal("FF_EXTENSION_REQUEST_DATA", requestData);
			context.putThreadLocal("FF_HTTP_REQUEST_DATA", requestData);
			context.putThreadLocal("FF_RESPONSE", javaScriptResponseHolder);
			context.putThreadLocal("FF_ACTIVE_USER", new ScriptableMap(scope, getLoggedInUser().getMap()));
			NoServerLoggerWrapper.info(CLASS_NAME,"Executing script " + er.getScript().getScriptText());
			
			// RESPECT RHINO THREADING 
			// After the first load every script must be a ReloadableScript indexed by a unique scriptkey
			// We cannot share scope between threads (other than the shared scope)
			// however we can share compiled scripts and the rhino engine
			
			String reloadableScriptKey = "<extension name = " + er.getResourceLocation()+ ">"; 
					
			// The outer finally releases the first-load lock even when compilation or evaluation
			// throws.
			try 
			{
				// Lock so that we can be absolutely sure the first load is not a package load
				// during a first load all other threads should be blocked from accessing jsapi
				
				JSUtils.lockForFirstLoad(reloadableScriptKey);

				ReloadableScript script;
				
				// Check to see if this is the first time we run this script
				// If it is the first time we have to compile a ReloadableScript
				// The ReloadableScript we put on the scriptMap is intended to serve multi threaded repeat executions
				// of the same compiled script, Since it is also shared by Ringo we have to respect Ringo threading

				synchronized(scriptMap) 
				{
					// Respect ringo threading - 
					// If the synchronized code is running we can be sure the first load is not a package load 
					// since we can only be here after successfully locking for first load
					
					script = scriptMap.get(reloadableScriptKey);
					// The script text is read only when the entry is created. Later calls with the
					// same location reuse the compiled script.
					if(script == null)
					{
						// Wrap our request engine script and compile it into a new ReloadableScript
						// Note that this is pretty expensive - so we want to reuse this stuff as much as possible.
						NoServerLoggerWrapper.forceInfo(CLASS_NAME,"Creating ReloadableScript for " + reloadableScriptKey);
						Resource res = new StringResource(reloadableScriptKey, er.getScript().getScriptText(), 1);
						script = new ReloadableScript(res, engine);
						// Add this script to the collection so that we can reuse it 
						scriptMap.put(reloadableScriptKey, script);
					}
				}
			
				// Get a worker and run the script:
				RingoWorker worker = engine.getWorker();
				try
				{
					// The script reaches the request data and the response holder through the
					// context thread locals set above, and writes its result into the FF_RESPONSE
					// holder.
					worker.evaluateScript(context, script, scope);
				}
				finally
				{
					// Cleanup order: release the worker, then clear this request's JSON from the
					// scope before unlocking it, so the next holder of the scope does not see it.
					// Then remove the thread locals so a reused thread carries nothing over, and
					// exit the context last.
					worker.release();
					// Clean up the context
					scope.put("FF_EXTENSION_REQUEST_DATA_JSON", scope, null);
					JSUtils.unlockScope(scope);					
					context.removeThreadLocal("FF_EXTENSION_REQUEST_DATA_JSON");
					context.removeThreadLocal("FF_EXTENSION_REQUEST_DATA");
					context.removeThreadLocal("FF_HTTP_REQUEST_DATA");
					context.removeThreadLocal("FF_RESPONSE");
					context.removeThreadLocal("FF_ACTIVE_USER");
					Context.exit();			
				}
			}
			finally
			{	
				JSUtils.unlockForFirstLoad(reloadableScriptKey);
			}
			if(NoServerLoggerWrapper.isTrace()) NoServerLoggerWrapper.trace(CLASS_NAME, "Script set response to " + javaScriptResponseHolder.toString());

			// Set up the response
			Object jsResult;
			// This is an exact string match. A value such as "application/json; charset=utf-8"
			// takes the non-JSON branch.
			if (javaScriptResponseHolder.mimeType.equals("application/json"))
			{
				if(javaScriptResponseHolder.result == null)
				{
					jsResult = null;
				}
				else if(javaScriptResponseHolder.result instanceof String)
				{
					try
					{
						// A string result is parsed as JSON so it can be embedded. If parsing
						// fails, the raw string is sent instead.
						jsResult = JSUtils.deserialize((String)javaScriptResponseHolder.result);
					}
					catch(RuntimeException e)
					{
						jsResult = javaScriptResponseHolder.result;
					}				
				}
				else
				{
					// Script objects are converted to plain Java objects before they are added to
					// the response.
					jsResult = JSUtils.getJavaObject(javaScriptResponseHolder.result, "ExtResponse");
				}
				// wrap defaults to true. The result is then placed inside an ActionResult together
				// with the status message.
				if(javaScriptResponseHolder.isWrap())
				{
					ActionResult ar = new ActionResult(jsResult, javaScriptResponseHolder.getStatusMessage());
					getContext().addResponseObject(ar.toMap());
				}
				else
				{
					// Files are streamed back as the response body
					if(jsResult instanceof File)
					{
						File f = (File)jsResult;
						getContext().addResponseStream(new FileInputStream(f), f.length());
						getContext().addResponseHeader(new HttpResponseHeader("Content-Length", Long.toString(f.length())));
					}
					else
					{
						getContext().addResponseObject(jsResult);
					}
				}
			}
			else
			{
				// Files are streamed back as the response body
				if(javaScriptResponseHolder.result instanceof File)
				{
					File f = (File)javaScriptResponseHolder.result;
					getContext().addResponseStream(new FileInputStream(f), f.length());
					getContext().addResponseHeader(new HttpResponseHeader("Content-Length", Long.toString(f.length())));
				}
				else
				{
					getContext().addResponseObject(JSUtils.getJavaObject(javaScriptResponseHolder.result, "NonJsonExtResponse"));
				}
			}
			// The script sets the code as a string, and it is converted to the matching HTTP
			// response code here.
			getContext().addResponseCode(HttpResponseCodes.getHttpResponseCode(javaScriptResponseHolder.responseCode));
			getContext().addResponseHeader(new HttpResponseHeader("Content-Type", javaScriptResponseHolder.mimeType));
		}
		catch (WrappedException e)
		{
			// The exception thrown by Java code called from the script is reported, rather than
			// Rhino's wrapper.
			Throwable we = e.getWrappedException();
			throw new FFHttpExceptionJavascriptError(we.getMessage(), we);
		}
		catch (JavaScriptException jse)
		{
			throw new FFHttpExceptionJavascriptError(jse.getMessage(), jse);
		}
		catch(OutOfMemoryError e)
		{
			NoServerLoggerWrapper.logStackTrace(e);
			throw e;
		}
		catch (Exception e)
		{
			NoServerLoggerWrapper.logStackTrace(e);
			String msg = "JavaScript at " + getContext().getRequestUri() + " failed: " + e.getMessage();
			NoServerLoggerWrapper.error(CLASS_NAME, msg);
			throw new FFHttpExceptionJavascriptError(msg, e);
		}
		finally
		{
			// Runs on success and on failure. A failed close is ignored so that deleting the
			// uploaded file is still attempted.
			if(blobInputStream != null)
			{
				try
				{
					blobInputStream.close();
				}
				catch(Throwable e)
				{
					// ignore
				}
				File f = new File(getContext().getUri());
				f.delete();
			}
		}
	}

	/**
	 * Runs a Java extension hook. The request and response are exposed through the server-side
	 * API, and the hook's response is then turned into the HTTP response.
	 */
	private void executeJava(Object httpReq, ExtensionResource er) throws FFSSException
	{
		FFSSExtensionHook userHook = FFSSApiImpl.getHookFor(er);
		// Make a request and fill in required elements
		FileInputStream fileInputStream=null;
		try {
			if(getContext().getUri() != null)
			{
				try
				{
					fileInputStream = new FileInputStream(new File(getContext().getUri()));
				}
				catch (IOException e)
				{
					throw new FFSSException("Failed to open binary content URI " + getContext().getUri().toString() + " with IOException : " + e.getMessage(), e);
				}
			}
			else
			{
				fileInputStream = null;
			}
			final InputStream blobInputStream=fileInputStream;
			FFSSExtensionRequestData request = new FFSSExtensionRequestData() {
				@Override public Map getHttpContent() { return (Map)httpReq; }

				@Override 
				public InputStream getBinaryContent() { 
					return blobInputStream;
				}
				
				// These getters read the action context at the moment the hook calls them, not
				// when the request object is created.
				@Override public byte[] getHttpRawContent() { return getContext().getBytes(); }
				@Override public String getHttpMethod() { return getContext().getMethod(); }
				@Override public String getRequestUri() { return getContext().getRequestUri(); }
				@Override public Map getHttpParameters() { return getContext().getRequestParameters(); }
				@Override public Map getHttpHeaders() { return getContext().getRequestHeaders(); }
				@Override public Map getHttpCookies() { return getContext().getCookies(); }
				@Override public FFDataObject getActiveUser() { return getLoggedInUser(); }
			};
			FFSSHttpResponseImpl response = new FFSSHttpResponseImpl(200, "", null, "application/json", true);
			// Then call the user's code:
			userHook.execute(new FFSSApiImpl(), request, response);
			// Then set up the context's response code, stream, and headers:
			getContext().addResponseHeader(new HttpResponseHeader("Content-Type", response.getMimeType()));
			getContext().addResponseCode(HttpResponseCodes.getHttpResponseCode(Integer.toString(response.getResponseCode())));
			// With no result, an unwrapped response sends an empty body, and a wrapped one sends a
			// null result. In both cases any status message set by the hook is replaced.
			if(response.getResponseObject() == null)
			{
				if(!response.isWrap())
				{
					response.setResponseObject("");
				}
				response.setStatusMessage("Extension did not set a response");
			}
			else if(response.getResponseObject() instanceof FFDataObject)
			{
				// Data objects are reduced to their maps so the serializer receives plain
				// collections.
				response.setResponseObject(((FFDataObject)response.getResponseObject()).getMap());
			}
			else if(response.getResponseObject() instanceof List)
			{
				List list = (List)response.getResponseObject();
				// Only the first element is inspected. When it is an FFDataObject, every element
				// is cast to one. An empty list is left unchanged.
				if(list.size() > 0 && list.get(0) instanceof FFDataObject)
				{
					List<Map> newResponseObject = new ArrayList<Map>();
					for(Object o : list)
					{
						newResponseObject.add(((FFDataObject)o).getMap());
					}
					response.setResponseObject(newResponseObject);
				}
			}

			// Wrap the response object if necessary
			if (response.getMimeType().equals("application/json"))
			{
				// If the extention result e.g. response.setResult is already serialized JSON then we are able to wrap it
				// otherwise we just return it as a String Java Object for the client to deal with

				Object extResult;
				if(response.getResponseObject() == null)
				{
					extResult = null;
				}
				else if(response.getResponseObject() instanceof String)
				{
					try
					{
						// A string that is already JSON is parsed so it can be wrapped. Any other
						// string is returned as-is.
						extResult = JSUtils.deserialize((String)response.getResponseObject());
					}
					catch(Exception e)
					{
						extResult = response.getResponseObject();
					}				
				}
				else
				{
					extResult = response.getResponseObject();
				}
				if(response.isWrap())
				{
					ActionResult ar = new ActionResult(extResult, response.getStatusMessage());
					getContext().addResponseObject(false, JSUtils.serialize(ar.toMap()));
				}
				else
				{	
					// Files are streamed back as the response body
					if(extResult instanceof File)
					{
						try
						{
							File f = (File)extResult;
							getContext().addResponseStream(new FileInputStream(f), f.length());
							getContext().addResponseHeader(new HttpResponseHeader("Content-Length", Long.toString(f.length())));
						}
						catch(Exception e)
						{
							throw new FFSSException("Failed to open file response stream");
						}
					}
					else
					{
						getContext().addResponseObject(false, JSUtils.serialize(extResult));
					}
				}
			}
			else
			{
				// Not JSON explicitly specified by the extension
				if(response.getResponseObject() instanceof File)
				{
					try
					{
						File f = (File)response.getResponseObject();
						getContext().addResponseStream(new FileInputStream(f), f.length());
						getContext().addResponseHeader(new HttpResponseHeader("Content-Length", Long.toString(f.length())));
					}
					catch(Exception e)
					{
						throw new FFSSException("Failed to open file response stream");
					}
				}
				else
				{
					getContext().addResponseObject(response.getResponseObject());
				}
			}			
		}
		finally
		{
			// Same cleanup as the JavaScript path: close the uploaded stream, ignoring failures,
			// then delete its file.
			if(fileInputStream != null)
			{
				try
				{
					fileInputStream.close();
				}
				catch(Throwable e)
				{
					// ignore
				}
				File f = new File(getContext().getUri());
				f.delete();
			}
		}

	}

	/**
	 * For use with requests from JavaScript running on the server.
	 * It is expected that JavaScript extensions will set properties of this and trigger processing.
	 *
	 */
	public class FF_RESPONSE
	{
		/**
		 * FF_RESPONSE is an inner class, so headers and cookies set by a script go straight to
		 * this action's context, ahead of the result.
		 */
		public void addResponseHeader(String headerName, String headerValue)
		{
			getContext().addResponseHeader(new HttpResponseHeader(headerName, headerValue));
		}

		public void setCookie(String name, String value, long maxAge)
		{
			AbstractAction.setCookie(getContext(), name, value, maxAge);
		}

		public void setCookie(String name, String value, long maxAge, long now)
		{
			AbstractAction.setCookie(getContext(), name, value, maxAge, now);
		}

		private String responseCode;
		private String statusMessage;
		private String mimeType;
		/**
		 * This default and wrap=true apply only until they are overwritten. executeJavaScript
		 * replaces result, responseCode and mimeType before the script runs.
		 */
		private Object result = "No response content";
		private boolean wrap = true;

		public String getResponseCode()
		{
			return responseCode;
		}

		public void setResponseCode(String responseCode)
		{
			this.responseCode = responseCode;
		}

		public String getStatusMessage()
		{
			return statusMessage;
		}

		public void setStatusMessage(String statusMessage)
		{
			this.statusMessage = statusMessage;
		}

		public String getMimeType()
		{
			return mimeType;
		}

		public void setMimeType(String mimeType)
		{
			this.mimeType = mimeType;
		}

		public Object getResult()
		{
			return result;
		}

		public void setResult(Object result)
		{
			this.result = result;
		}

		public boolean isWrap()
		{
			return wrap;
		}

		public void setWrap(boolean wrap)
		{
			this.wrap = wrap;
		}

		@Override
		public String toString()
		{
			return "FF_RESPONSE{" +
					"responseCode='" + responseCode + '\'' +
					", statusMessage='" + statusMessage + '\'' +
					", mimeType='" + mimeType + '\'' +
					", result='" + result + '\'' +
					", wrap=" + wrap +
					'}';
		}
	}
}
