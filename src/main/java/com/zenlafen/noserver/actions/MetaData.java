/*
 * Serves and changes the app's metadata. A GET returns the metadata as a JSON map, or as FFDL text
 * when the Accept header is text/plain or the last path segment is "text"; if metadata protection
 * is on and the caller is not the system user, settings, scheduled tasks, extension and handler
 * content are left out. A POST lets only the system user execute FFDL and reports the errors. Any
 * other method is rejected.
 */
package com.zenlafen.noserver.actions;

import com.zenlafen.core.common.service.ActionResult;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionMethodNotHandled;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotImplemented;
import com.zenlafen.noserver.exceptions.FFHttpExceptionUnauthorized;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.service.CachingCollection;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

public class MetaData extends AbstractAction.DoesNotRequireHttps {

	private static final String CLASS_NAME = MetaData.class.getName();
	public static final String URI_PLAINTEXT = "/text";


	@Override
	@SuppressWarnings("unchecked")
	protected void privateExecute(Map data) throws FFHttpExceptionInternalServerError, FFHttpExceptionNotImplemented, FFHttpExceptionBadRequest,
			FFHttpExceptionUnauthorized, FFHttpExceptionMethodNotHandled, FFHttpExceptionForbidden, FFHttpExceptionNotFound, ServiceException {

		String cacheInfo = null;
	  // System callers always see everything; others are filtered only when the config flag is
	  // set.
	  boolean protectMetaData = AppConfig.getInstance().isProtectMetaData() && !"system".equals(getLoggedInUserGuid());
		if (getContext().getMethod().equalsIgnoreCase("GET")) {
			String acceptHeader = getContext().getRequestHeader("Accept");
			
			// For "/api/metadata/TEXT" the last segment gives "/TEXT", which matches URI_PLAINTEXT
			// case-insensitively.
			String[] uriSplit = getContext().getRequestUri().split("/");
			String lastPathPart = '/' + uriSplit[uriSplit.length - 1];

			if (!"text/plain".equalsIgnoreCase(acceptHeader) && !URI_PLAINTEXT.equalsIgnoreCase(lastPathPart)) {
				Map<String, Object> map = (Map<String, Object>) JSUtils.deserialize(JSUtils.serialize(AppConfig.getInstance().getFfdlAsMap(true)));
				if (protectMetaData) {
				  map.remove("extensionResources");
				  map.remove("scheduledTasks");
				  map.remove("settings");
				}
				getContext().addResponseCode(HTTP_CODE_200);
				getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
				getContext().addResponseObject(new ActionResult (map, "Retrieved metadata OK").toMap());
			} else {
				// isLoggedIn is checked first; the private FFDL goes only to the logged-in system
				// user.
				boolean canGetPrivateFfdl = isLoggedIn() && getLoggedInUserGuid().equals("system"); 
				String ffdl = AppConfig.getInstance().generateFFDL(canGetPrivateFfdl, false);
				if (protectMetaData) {
				  StringBuffer sb = new StringBuffer();
				  LineNumberReader r = new LineNumberReader( new StringReader(ffdl));
				  String line;
				  try {
	            boolean hiding = false;
	            while ((line = r.readLine()) != null) {
	              // Trace: "CREATE HANDLER h" sets hiding, so its script lines below stay hidden;
	              // a later "CREATE COLLECTION c" clears hiding and is kept. "SET" has no trailing
	              // space, so any line starting with "SET" counts as protected.
	              boolean protectedCommand = line.startsWith("SET") || 
	                  line.startsWith("SCHEDULE ") ||
	                  line.startsWith("PERMIT ") ||
	                  line.startsWith("CREATE HANDLER ") || 
	                  line.startsWith("CREATE EXTENSION ");
	              // a command's script goes on to the next command: hide a protected command whole
	              if (protectedCommand || line.startsWith("CREATE ")) hiding = protectedCommand;
	              if (hiding) continue;
	              sb.append(line).append('\n');
	            }
	            ffdl = sb.toString();
          } catch (IOException e) {
            // The reader wraps an in-memory string, so this turns the checked IOException into a
            // 500.
            throw new FFHttpExceptionInternalServerError("Failed to protect FFDL");
          }
				}
				getContext().addResponseObject(ffdl);
				getContext().addResponseHeader(HEADER_CONTENT_TYPE_TEXT_PLAIN);
				getContext().addResponseCode(HTTP_CODE_200);
			}

			// Always log if logCacheInfo set in request, regardless of ServerLogger log levels.
			if (getContext().getRequestParameters().get("logCacheInfo") != null) {
			  // Any failure here is swallowed so cache logging never changes the GET response.
			  try {
			    cacheInfo = CachingCollection.getCacheInfo();
			    NoServerLoggerWrapper.forceInfo(CLASS_NAME, '\n' + cacheInfo);
			  } catch (Throwable t) {
			  }
			}
			

		} else if (getContext().getMethod().equalsIgnoreCase("POST")) {
		  // The system-user check runs before the body is inspected, so others get 403 even with a
		  // bad body.
		  if (!"system".equals(getLoggedInUserGuid())) throw new FFHttpExceptionForbidden("Only the system user may execute FFDL");
			Object ffdl = data.get("ffdl");
			if (ffdl == null || !(ffdl instanceof String))
				throw new FFHttpExceptionBadRequest("Request body must contain ffdl field which is JUST ONE STRING (but which may contain multiple commands)");

			try {
				// A run with command errors still returns 200, e.g. two failing commands give
				// "FFDL executed with 2 errors" and the list.
				List<String> ffdlErrors = AppConfig.getInstance().executeFFDL((String) ffdl, "Dynamic execution of FFDL via MetaData action", true);
				getContext().addResponseCode(HTTP_CODE_200);
				getContext().addResponseHeader(HEADER_CONTENT_TYPE_JSON);
				getContext().addResponseObject(new ActionResult (ffdlErrors, "FFDL executed with " + ffdlErrors.size() + " errors").toMap());
			} catch (Throwable t) {
				// Any exception from executing FFDL is reported as a 400 carrying its message.
				throw new FFHttpExceptionBadRequest("Dynamic execution of FFDL failed - " + t.getMessage(), t);
			}
		} else {
			throw new FFHttpExceptionMethodNotHandled("HTTP method " + getContext().getMethod() + " not handled");
		}
	}

}
