/*
 * Exposes one Java object to server-side JavaScript running in a Rhino engine built by the Ringo
 * library. Through it, scripts can send push notifications and SMTP email, register users and
 * reset passwords, read app metadata and config, run raw SQL, take database mutexes, check RSA
 * signatures, publish real-time messages and write to the log. getEngine builds the engine once,
 * places the singleton in the global scope as FF_JS_API and adds a native print function. It then
 * sets the fs module's working directory and installs JSON support. The singleton caches per-user
 * data services, scribe wrappers and mail Sessions in maps, and keeps one JDBC connection for SQL
 * until an SQL error or terminate discards it.
 */
package com.zenlafen.noserver.serverside;

import com.zenlafen.core.common.interfaces.DatabaseMutex;
import com.zenlafen.core.common.interfaces.IPubSub;
import com.zenlafen.core.common.model.DSSession;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.JdbcUtil;
import com.zenlafen.core.common.util.UUIDUtil;
import com.zenlafen.core.common.util.XMLUtil;
import com.zenlafen.noserver.actions.AppLoader;
import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;
import com.zenlafen.noserver.exceptions.FFHttpExceptionForbidden;
import com.zenlafen.noserver.exceptions.FFHttpExceptionInternalServerError;
import com.zenlafen.noserver.exceptions.FFHttpExceptionNotFound;
import com.zenlafen.noserver.javascript.JSUtils;
import com.zenlafen.noserver.logging.NoServerLoggerWrapper;
import com.zenlafen.noserver.metadata.AppConfig;
import com.zenlafen.noserver.models.FFModel;
import com.zenlafen.noserver.models.FFUser;
import com.zenlafen.noserver.pub.JSONScribeWrapper;
import com.zenlafen.noserver.pub.api.FFSSException;
import com.zenlafen.noserver.push.PushData;
import com.zenlafen.noserver.push.PushManager;
import com.zenlafen.noserver.security.AppManagerUsersAndGroups;
import com.zenlafen.noserver.security.UserAuthDomain;
import com.zenlafen.noserver.service.MainAppDataService;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.FF_NativeJSON;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.ringojs.engine.RhinoEngine;
import org.ringojs.engine.RingoConfig;
import org.ringojs.engine.RingoWrapFactory;
import org.ringojs.repository.FileRepository;
import org.ringojs.security.SecureWrapFactory;
import org.ringojs.wrappers.ScriptableMap;

/**
 * A single instance is kept in a static field, and every public method on it can be called from
 * scripts once getEngine has put that instance into the engine scope.
 */
public class FF_JS_API
{
   private static final String CLASS_NAME = FF_JS_API.class.getName();

   /**
    * Null until the first getEngine call, then reused for the process. getThreadLocalObject reads
    * this field directly, so getEngine must have run before that method is used.
    */
   private static RhinoEngine engine = null;

   /**
    * Synchronized on the class, so concurrent first callers build exactly one engine; later calls
    * only return the cached field.
    */
   public static synchronized RhinoEngine getEngine() throws Exception
   {
      if (engine == null)
      {
         // Try to load JTDS driver
         try
         {
            // Loaded by name through reflection so the jTDS driver is optional at runtime; any
            // failure, including a missing class, only logs a warning and engine setup carries on.
            Driver driver = (Driver)Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            DriverManager.registerDriver(driver);
         }
         catch (Throwable t)
         {
            NoServerLoggerWrapper.forceWarn(CLASS_NAME, "Failed to load jtds driver");
         }

         String[] systemModulePath =
         {
            "modules", "packages"
         };
         String[] userModulePath = new String[0]; // no user module paths
         // The FileRepository rooted at "." resolves the system module directories against the
         // process working directory, and the empty user path adds no other module roots.
         RingoConfig config = new RingoConfig(new FileRepository("."), userModulePath, systemModulePath);

         // When the java.security.policy system property is set, policy checks are enabled and
         // SecureWrapFactory wraps Java objects; otherwise the plain RingoWrapFactory is used.
         boolean hasPolicy = System.getProperty("java.security.policy") != null;
         config.setPolicyEnabled(hasPolicy);
         config.setWrapFactory(hasPolicy ? new SecureWrapFactory() : new RingoWrapFactory());

         // Level 9 is Rhino's highest optimisation level, so scripts are compiled rather than
         // interpreted.
         config.setOptLevel(9);
         config.setVerbose(true);
         config.setReloading(false); // ensure JS code loaded once and once only
         engine = new RhinoEngine(config, null);

         Scriptable engineScope = engine.getScope();
         // Calling getInstance here creates the singleton if it does not exist yet, and scripts
         // then reach every public method below as FF_JS_API.method(...).
         engineScope.put("FF_JS_API", engineScope, getInstance());

         // The method is found by name through reflection because FunctionObject needs a
         // java.lang.reflect.Method. The first match found is taken, so a second method named
         // print would make the choice depend on getMethods order.
         Method printMethod = null;
         for (Method method : FF_JS_API.class.getMethods())
         {
            if (method.getName().equals("print"))
            {
               printMethod = method;
               break;
            }
         }
         if (printMethod != null)
         {
            // print has Rhino's variable-argument signature (Context, Scriptable, Object[],
            // Function), so the wrapped function accepts any number of script arguments.
            engineScope.put("print", engineScope, new FunctionObject("print", printMethod, engineScope));
         }
         else
         {
            // Throwing here propagates to the caller of getEngine, so a missing print method
            // aborts startup instead of leaving scripts without logging.
            throw new Exception("Unable to locate FF_JS_API.print method!!!!");
         }

         // Backslashes are doubled because the path is spliced into a single-quoted JS string
         // literal below; for example, C:\apps\a becomes C:\\apps\\a, which the JS parser reads
         // back as C:\apps\a.
         String workingDirectory = AppLoader.getApplication().getApplicationPath().replace("\\", "\\\\");
         if (AppLoader.isUnitTesting()) // make working directory for FS api be zenlafen-noserver/src/test/resources rather than zenlafen-noserver
         {
            // During unit tests the fs working directory points at the test resources. The replace
            // collapses a doubled project directory segment for when the application path already
            // ended in that directory.
            workingDirectory += "/" + "zenlafen-noserver/src/test/resources";
            workingDirectory = workingDirectory.replace("/zenlafen-noserver/zenlafen-noserver", "/zenlafen-noserver");
         }
         // Runs a one-line setup script, passing a fresh unique id for this execution. After it,
         // relative paths used with the fs module in scripts resolve against the application
         // directory.
         JSUtils.executeJS(false, engine, UUIDUtil.getURLSafeBase64UUID(), "var fs = require('fs'); fs.changeWorkingDirectory('" + workingDirectory + "');");
         // Installs the JSON object into the global scope after the fs setup script has run.
         FF_NativeJSON.init(engineScope, false);
      }
      return engine;
   }

   /**
    * Custom implementation of the JS 'print' function. The arguments are joined with spaces and written to the noserver log.
    */
   public static Object print(Context cx, Scriptable thisObj, Object[] args, Function funObj)
   {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < args.length; i++)
      {
         if (i > 0)
         {
            sb.append(' ');
         }
         // Context.toString applies JavaScript string conversion, so, for example, print('a', 1,
         // undefined) logs "a 1 undefined", and the function returns undefined just as the JS
         // built-in does.
         sb.append(Context.toString(args[i]));
      }
      NoServerLoggerWrapper.getLogger().info("noserver.javascript.print", sb.toString());
      return Context.getUndefinedValue();
   }

   /**
    * enterContext attaches a Rhino Context to the calling thread, or reuses one already attached.
    * The thread-local value is read from that Context, and Context.exit in finally balances the
    * enter even when the read throws.
    */
   public Object getThreadLocalObject(String objName)
   {
      try
      {
         Context context = engine.getContextFactory().enterContext();
         return context.getThreadLocal(objName);
      }
      finally
      {
         Context.exit();
      }
   }

   /*
    * Fields and methods
    */
   private Map<String, JSONAppDataService> /* userGuid */jadsMap = new HashMap<String, JSONAppDataService>();
   /**
    * Created on first use by getPaymentService and then shared by all callers.
    */
   private JSONPaymentService jsonPaymentService;
   /**
    * One JSONScribeWrapper per auth service name; reads and writes happen only inside the
    * synchronized getScribeWrapper.
    */
   private Map<String, JSONScribeWrapper> scribeMap = new HashMap<String, JSONScribeWrapper>();

   private static FF_JS_API singleton;

   /**
    * Private so that instances come only from getInstance.
    */
   private FF_JS_API() throws FFSSException
   {

   }

   /**
    * The first call creates the instance and every later call returns the same object; getEngine
    * makes this call while holding the class lock.
    */
   public static FF_JS_API getInstance() throws FFSSException
   {
      if (singleton == null)
      {
         singleton = new FF_JS_API();
      }
      return singleton;
   }

   /**
    * Synchronized on the instance, so concurrent first calls create one payment service.
    */
   public synchronized JSONPaymentService getPaymentService()
   {
      if (jsonPaymentService == null)
      {
         jsonPaymentService = new JSONPaymentService();
      }
      return jsonPaymentService;
   }

   /**
    * Keeps one JSONAppDataService per user guid, built on the first request after loading the
    * user. An unknown guid throws NotFound and caches nothing, so a later call repeats the lookup.
    * Nothing in this class removes entries.
    */
   public synchronized JSONAppDataService getDataService(String userGuid) throws FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest,
         FFHttpExceptionForbidden, FFHttpExceptionNotFound, ServiceException
   {
      JSONAppDataService jads = jadsMap.get(userGuid);
      if (jads == null)
      {
         FFUser user = FFUser.getUser(userGuid);
         if (user == null)
         {
            throw new FFHttpExceptionNotFound("User with guid " + userGuid + " not found");
         }
         jads = new JSONAppDataService(user);
         jadsMap.put(userGuid, jads);
      }
      return jads;
   }

   /*
    * Getter returns a cached JSONScribeWrapper
    */
   public synchronized JSONScribeWrapper getScribeWrapper(String authService)
   {
      // Synchronized so that two scripts asking for the same auth service at once share one
      // wrapper; the authService string is the only cache key.
      JSONScribeWrapper scribe = scribeMap.get(authService);
      if (scribe == null)
      {
         scribe = new JSONScribeWrapper(authService);
         scribeMap.put(authService, scribe);
      }
      return scribe;
   }

   /**
    * Both address getters delegate to AppLoader, so scripts can build absolute links back to the
    * application.
    */
   public String getHttpAppAddress()
   {
      return AppLoader.getHttpAppAddress();
   }

   public String getHttpsAppAddress()
   {
      return AppLoader.getHttpsAppAddress();
   }

   /**
    * Converts the script object into a Java map through JSUtils, passing "JS.sendPush" as the
    * label. The map and sendSynchronously go to PushManager unchanged; this overload makes no
    * production or sandbox choice and leaves that to PushManager.
    */
   public PushData sendIOSPush(String notificationToken, Map jsMap, String certFilename, String certPassword, boolean sendSynchronously)
   {
      Map javaMap = JSUtils.getJavaMap(jsMap, "JS.sendPush");
      NoServerLoggerWrapper.info(CLASS_NAME, "sendIOSPush: Sending " + javaMap + " to notificationToken " + notificationToken + " using cert file " + certFilename);
      return PushManager.getInstance().sendIOSPush(notificationToken, javaMap, certFilename, certPassword, sendSynchronously);
   }

   // overload that also selects the production or sandbox APNS
   public PushData sendIOSPush(String notificationToken, Map jsMap, String certFilename, String certPassword, boolean sendSynchronously, boolean useProdAPNS)
   {
      Map javaMap = JSUtils.getJavaMap(jsMap, "JS.sendPush");
      NoServerLoggerWrapper.info(CLASS_NAME, "sendIOSPush: Sending " + javaMap + " to notificationToken " + notificationToken + " using cert file " + certFilename);
      // useProdAPNS is passed straight through to PushManager along with the converted map.
      return PushManager.getInstance().sendIOSPush(notificationToken, javaMap, certFilename, certPassword, sendSynchronously, useProdAPNS);
   }

   public PushData sendPushNotifications(NativeArray jsUserGuids, NativeObject jsMap, boolean sendSynchronously) throws FFHttpExceptionBadRequest
   {
      Map javaMap = JSUtils.getJavaMap(jsMap, "JS.sendPush");
      // Rhino's NativeArray implements java.util.List, so copying it into an ArrayList gives a
      // plain Java list of the script's guid values.
      ArrayList<String> userGuids = new ArrayList<String>(jsUserGuids);
      NoServerLoggerWrapper.info(CLASS_NAME, "sendPushNotifications: Sending " + javaMap + " to JSON user list " + userGuids);
      // Routing through the Java entry point applies the ios/gcm key completion below to script
      // callers too.
      return sendPushNotificationsFromJava(userGuids, javaMap, sendSynchronously);
   }

   /**
    * Edits the caller's map in place. For example, {ios: {...}} becomes {ios: {...}, gcm: null},
    * so PushManager always receives both keys once either one is given; a map with neither key is
    * passed through unchanged.
    */
   public PushData sendPushNotificationsFromJava(List<String> userGuids, Map javaMap, boolean sendSynchronously) throws FFHttpExceptionBadRequest
   {
      // if only one of iOS and GCM is specified, add the other with a null value
      if (javaMap.containsKey("ios") && !javaMap.containsKey("gcm"))
         javaMap.put("gcm", null);

      if (javaMap.containsKey("gcm") && !javaMap.containsKey("ios"))
         javaMap.put("ios", null);

      return PushManager.getInstance().sendPushNotifications(userGuids, javaMap, sendSynchronously);
   }

   /**
    * The plain-message overload skips the ios/gcm key completion and hands the message string
    * straight to PushManager.
    */
   public PushData sendPushNotifications(NativeArray jsUserGuids, String message, boolean sendSynchronously) throws FFHttpExceptionBadRequest
   {
      ArrayList<String> userGuids = new ArrayList<String>(jsUserGuids);
      NoServerLoggerWrapper.info(CLASS_NAME, "sendPushNotifications: Sending " + message + " to JSON user list " + userGuids);
      return PushManager.getInstance().sendPushNotifications(userGuids, message, sendSynchronously);
   }

   public void sendEmail(Map map) throws FFSSException
   {
      try
      {
         // Host, port, auth, authPort, username, password, from, fromName (optional), to, cc (optional), bcc (optional), subject, text, html (optional)

         String params[] =
         { "host", "port", "auth", "authPort", "username", "password", "from", "to", "subject", "text" };
         // Each listed key must be present with a non-empty toString value; cc, bcc, html,
         // fromName and startTls are optional. A missing key throws a 400 FFSSException, which the
         // first catch logs and rethrows unchanged.
         for (int i = 0; i < params.length; i++)
         {
            Object obj = map.get(params[i]);
            if (obj == null || obj.toString().length() == 0)
            {
               throw new FFSSException(HttpServletResponse.SC_BAD_REQUEST, "Cannot send email - mandatory parameter " + params[i] + " not supplied");
            }
         }
         // Validation guarantees text is non-null here. html may still be null, and that choice
         // later decides between a plain-text and a multipart body.
         Object value = map.get("text");
         String text = (value == null ? null : value.toString());
         value = map.get("html");
         String html = (value == null ? null : value.toString());

         // Build mail session properties
         Properties props = new Properties();

         String authPort = map.get("authPort").toString();
         // STARTTLS is used when authPort is "587" or startTls equals the String "true". For
         // example, authPort "465" with no startTls falls to the SSL socket-factory branch.
         Boolean startTls = "587".equals(authPort) || "true".equals(map.get("startTls"));

         if (startTls)
            props.put("mail.smtp.starttls.enable", true);
         else
         {
            // Implicit SSL: the factory wraps the socket on the "port" value, while mail.smtp.port
            // below uses authPort. The fallback setting lets JavaMail try a plain socket if the
            // SSL factory cannot be used.
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.port", map.get("port").toString());
            props.put("mail.smtp.socketFactory.fallback", true);
         }

         props.put("mail.smtp.host", map.get("host").toString());
         props.put("mail.smtp.auth", map.get("auth").toString());
         props.put("mail.smtp.port", authPort);

         // Set timeout of socket connections
         props.put("mail.smtp.connectiontimeout", "10000");
         // These values are milliseconds, so connect, read and write each give up after 10 seconds
         // rather than blocking the script thread.
         props.put("mail.smtp.timeout", "10000");
         props.put("mail.smtp.writetimeout", "10000");

         // Intercept example addresses and skip sending
         if (map.get("to").toString().endsWith("@example.com") || map.get("to").toString().endsWith("@example.org") || map.get("to").toString().endsWith("@example.net"))
         {
            // Only the end of the whole "to" string is tested, so in a comma-separated list only
            // the last address decides the skip. The method returns normally, so the caller sees
            // success.
            NoServerLoggerWrapper.warn(CLASS_NAME, "SMTP email addressed to " + map.get("to").toString() + " : Not attempting to send");
            return;
         }
         // cc and bcc are cast to String, so a non-String value throws ClassCastException, which
         // the generic catch logs and wraps.
         if (!FFModel.nullOrBlank((String)map.get("cc"))
               && (((String)map.get("cc")).endsWith("@example.com") || ((String)map.get("cc")).endsWith("@example.org") || ((String)map.get("cc"))
                     .endsWith("@example.net")))
         {
            NoServerLoggerWrapper.warn(CLASS_NAME, "SMTP email copied to " + map.get("cc") + " : Not attempting to send");
            return;
         }
         if (!FFModel.nullOrBlank((String)map.get("bcc"))
               && (((String)map.get("bcc")).endsWith("@example.com") || ((String)map.get("bcc")).endsWith("@example.org") || ((String)map.get("bcc"))
                     .endsWith("@example.net")))
         {
            NoServerLoggerWrapper.warn(CLASS_NAME, "SMTP email blind copied to " + map.get("bcc") + " : Not attempting to send");
            return;
         }

         // Properties is built fresh on each call, but getMailSession compares keys by content, so
         // calls with the same settings and credentials share one Session.
         Session session = getMailSession(props, map.get("username").toString(), map.get("password").toString());

         Message message = new MimeMessage(session);

         // Get fromName and create from address
         Object fromName = map.get("fromName");
         // With fromName the address carries a display name; the two-argument InternetAddress
         // constructor can throw an encoding exception, which the generic catch wraps.
         if (fromName != null)
         {
            message.setFrom(new InternetAddress(map.get("from").toString(), fromName.toString()));
         }
         else
         {
            message.setFrom(new InternetAddress(map.get("from").toString()));
         }

         // InternetAddress.parse accepts a comma-separated list, so "to", "cc" and "bcc" can each
         // hold several recipients.
         message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(map.get("to").toString()));
         if (!FFModel.nullOrBlank((String)map.get("cc")))
         {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse((String)map.get("cc")));
         }
         if (!FFModel.nullOrBlank((String)map.get("bcc")))
         {
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse((String)map.get("bcc")));
         }

         message.setSubject(map.get("subject").toString());

         // An HTML body becomes multipart/related holding one part that wraps
         // multipart/alternative. Text comes first and HTML last, because mail clients show the
         // last alternative they can render.
         if (html != null)
         {
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(html, "text/html");

            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(text);

            MimeMultipart alternatives = new MimeMultipart("alternative");
            alternatives.addBodyPart(textPart);
            alternatives.addBodyPart(htmlPart);

            MimeBodyPart wrap = new MimeBodyPart();
            wrap.setContent(alternatives);

            MimeMultipart related = new MimeMultipart("related");
            related.addBodyPart(wrap);

            message.setContent(related);
         }
         else
         {
            // Without html the message is a single text/plain body.
            message.setText(text);
         }

         message.setSentDate(new Date());

         // Transport.send opens a connection using the Session's properties, and the Session's
         // Authenticator supplies the credentials when mail.smtp.auth is true.
         Transport.send(message);
      }
      catch (FFSSException e)
      {
         // Validation errors are rethrown as they are, keeping their 400 status. Any other failure
         // is logged with its stack trace and wrapped with its message and cause.
         NoServerLoggerWrapper.error(CLASS_NAME, e.getMessage());
         throw e;
      }
      catch (Exception e)
      {
         NoServerLoggerWrapper.error(CLASS_NAME, e.getMessage());
         NoServerLoggerWrapper.logStackTrace(e);
         throw new FFSSException(e.getMessage(), e);
      }
   }

   public void sendEmailWithAttachment(Map map, String attachmentName, byte[] attachmentData, String attachmentMimeType) throws FFSSException
   {
      // The attachment checks run before the try block, so these three exceptions reach the caller
      // without being logged by the catch blocks below.
      if (attachmentData == null || attachmentData.length == 0)
      {
         throw new FFSSException(HttpServletResponse.SC_BAD_REQUEST, "Cannot sendEmailWithAttachment - no attachment data supplied");
      }
      if (attachmentName == null || attachmentName.length() == 0)
      {
         throw new FFSSException(HttpServletResponse.SC_BAD_REQUEST, "Cannot sendEmailWithAttachment - no attachment name supplied");
      }
      if (attachmentMimeType == null || attachmentMimeType.length() == 0)
      {
         throw new FFSSException(HttpServletResponse.SC_BAD_REQUEST, "Cannot sendEmailWithAttachment - no attachment mime type supplied");
      }
      try
      {
         // Host, port, auth, authPort, username, password, from, fromName (optional), to, cc (optional), bcc (optional), subject, text, html (optional)

         String params[] =
         { "host", "port", "auth", "authPort", "username", "password", "from", "to", "subject", "text" };
         // Same mandatory keys and empty-value rule as sendEmail.
         for (int i = 0; i < params.length; i++)
         {
            Object obj = map.get(params[i]);
            if (obj == null || obj.toString().length() == 0)
            {
               throw new FFSSException(HttpServletResponse.SC_BAD_REQUEST, "Cannot send email - mandatory parameter " + params[i] + " not supplied");
            }
         }
         Object value = map.get("text");
         String text = (value == null ? null : value.toString());
         value = map.get("html");
         String html = (value == null ? null : value.toString());

         // Build mail session properties
         Properties props = new Properties();

         String authPort = map.get("authPort").toString();
         // Same STARTTLS-or-SSL choice as sendEmail, based on authPort "587" or the startTls
         // value.
         Boolean startTls = "587".equals(authPort) || "true".equals(map.get("startTls"));

         if (startTls)
            props.put("mail.smtp.starttls.enable", true);
         else
         {
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.port", map.get("port").toString());
            props.put("mail.smtp.socketFactory.fallback", true);
         }

         props.put("mail.smtp.host", map.get("host").toString());
         props.put("mail.smtp.auth", map.get("auth").toString());
         props.put("mail.smtp.port", authPort);

         // Set timeout of socket connections
         props.put("mail.smtp.connectiontimeout", "10000");
         props.put("mail.smtp.timeout", "10000");
         props.put("mail.smtp.writetimeout", "10000");

         // Intercept example addresses and skip sending
         if (map.get("to").toString().endsWith("@example.com") || map.get("to").toString().endsWith("@example.org") || map.get("to").toString().endsWith("@example.net"))
         {
            NoServerLoggerWrapper.warn(CLASS_NAME, "SMTP email addressed to " + map.get("to").toString() + " : Not attempting to send");
            return;
         }
         if (!FFModel.nullOrBlank((String)map.get("cc"))
               && (((String)map.get("cc")).endsWith("@example.com") || ((String)map.get("cc")).endsWith("@example.org") || ((String)map.get("cc"))
                     .endsWith("@example.net")))
         {
            NoServerLoggerWrapper.warn(CLASS_NAME, "SMTP email copied to " + map.get("cc") + " : Not attempting to send");
            return;
         }
         if (!FFModel.nullOrBlank((String)map.get("bcc"))
               && (((String)map.get("bcc")).endsWith("@example.com") || ((String)map.get("bcc")).endsWith("@example.org") || ((String)map.get("bcc"))
                     .endsWith("@example.net")))
         {
            NoServerLoggerWrapper.warn(CLASS_NAME, "SMTP email blind copied to " + map.get("bcc") + " : Not attempting to send");
            return;
         }

         Session session = getMailSession(props, map.get("username").toString(), map.get("password").toString());

         Message message = new MimeMessage(session);

         // Get fromName and create from address
         Object fromName = map.get("fromName");
         if (fromName != null)
         {
            message.setFrom(new InternetAddress(map.get("from").toString(), fromName.toString()));
         }
         else
         {
            message.setFrom(new InternetAddress(map.get("from").toString()));
         }

         message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(map.get("to").toString()));
         if (!FFModel.nullOrBlank((String)map.get("cc")))
         {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse((String)map.get("cc")));
         }
         if (!FFModel.nullOrBlank((String)map.get("bcc")))
         {
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse((String)map.get("bcc")));
         }

         message.setSubject(map.get("subject").toString());

         // The no-argument MimeMultipart has subtype "mixed": the body goes in the first part and
         // the attachment in the last.
         MimeMultipart mimeMultipart = new MimeMultipart();

         if (html != null)
         {
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(html, "text/html");

            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(text);

            MimeMultipart alternatives = new MimeMultipart("alternative");
            alternatives.addBodyPart(textPart);
            alternatives.addBodyPart(htmlPart);

            MimeBodyPart wrap = new MimeBodyPart();
            wrap.setContent(alternatives);

            // Unlike sendEmail, no "related" wrapper is used; the wrapped alternative part sits
            // directly inside the mixed multipart.
            mimeMultipart.addBodyPart(wrap);
         }
         else
         {
            // The plain-text body still needs its own part, because the message content is always
            // multipart here.
            MimeBodyPart textBodyPart = new MimeBodyPart();
            textBodyPart.setText(text);
            mimeMultipart.addBodyPart(textBodyPart);
         }

         MimeBodyPart attachmentBodyPart = new MimeBodyPart();
         // ByteArrayDataSource serves the bytes with the declared MIME type, and setFileName sets
         // the filename that mail clients show for the attachment.
         DataSource source = new ByteArrayDataSource(attachmentData, attachmentMimeType);
         attachmentBodyPart.setDataHandler(new DataHandler(source));
         attachmentBodyPart.setFileName(attachmentName);
         mimeMultipart.addBodyPart(attachmentBodyPart);

         message.setContent(mimeMultipart);

         message.setSentDate(new Date());

         Transport.send(message);
      }
      catch (FFSSException e)
      {
         NoServerLoggerWrapper.error(CLASS_NAME, e.getMessage());
         throw e;
      }
      catch (Exception e)
      {
         NoServerLoggerWrapper.error(CLASS_NAME, e.getMessage());
         NoServerLoggerWrapper.logStackTrace(e);
         throw new FFSSException(e.getMessage(), e);
      }
   }

   /**
    * A leaner sender with no parameter validation: it always uses the SSL socket factory with no
    * fallback or STARTTLS branch, sends to one To value and uses body.toString() as plain text.
    * MessagingException reaches the caller unwrapped, and a null toAddress or body throws
    * NullPointerException.
    */
   public void sendSMTPEmail(String host, String port, String auth, String authPort, final String username, final String password, String fromAddress, String toAddress,
         String subject, Object body) throws MessagingException
   {
      // Build mail session properties
      Properties props = new Properties();
      props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
      props.put("mail.smtp.host", host);
      props.put("mail.smtp.socketFactory.port", port);
      props.put("mail.smtp.auth", auth);
      props.put("mail.smtp.port", authPort);

      // Set timeout of socket connections
      props.put("mail.smtp.connectiontimeout", "10000");
      props.put("mail.smtp.timeout", "10000");
      props.put("mail.smtp.writetimeout", "10000");

      // Intercept example addresses and skip sending
      if (toAddress.endsWith("@example.com") || toAddress.endsWith("@example.org") || toAddress.endsWith("@example.net"))
      {
         NoServerLoggerWrapper.warn(CLASS_NAME, "SMTP email addressed to " + toAddress + " : Not attempting to send");
         return;
      }
      // Shares the Session cache with the map-based email methods.
      Session session = getMailSession(props, username, password);

      // Create a default MimeMessage object.
      Message message = new MimeMessage(session);

      // Set From: header field of the header.
      message.setFrom(new InternetAddress(fromAddress));

      // Set To: header field of the header.
      message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress));

      // Set Subject: header field
      message.setSubject(subject);

      // Set the plain text body
      message.setText(body.toString());

      // Send message
      Transport.send(message);
   }

   public void resetPassword(String userGuid, String password) throws FFHttpExceptionNotFound, FFHttpExceptionInternalServerError, FFHttpExceptionBadRequest,
         FFHttpExceptionForbidden, ServiceException
   {
      // An unknown guid throws NotFound before any password change is attempted.
      FFUser user = FFUser.getUser(userGuid);
      if (user == null)
         throw new FFHttpExceptionNotFound("User with guid [" + userGuid + "] not found");

      AppManagerUsersAndGroups.resetPassword(user, password);
   }

   /**
    * Converts the script map, then overwrites any authDomain and password in it with LOCAL and the
    * password argument. After registration the user is loaded again by the session's guid, and the
    * user's map is returned as a ScriptableMap.
    */
   public ScriptableMap registerUser(Map jsMap, String password, boolean active, boolean triggerEvent) throws ServiceException, Exception
   {
      Map registerMap = JSUtils.getJavaMap(jsMap, "registerUser");
      registerMap.put("authDomain", UserAuthDomain.LOCAL.name());
      registerMap.put("password", password);

      DSSession dsSession = AppManagerUsersAndGroups.register(triggerEvent, new AppManagerUsersAndGroups.RegisterRequest(registerMap, active));
      return JSUtils.getScriptableMap(FFUser.getUser(dsSession.getGuid()).getMap());
   }

   public List<String> executeFFDL(String ffdl) throws Exception
   {
      // The description string and the true flag are passed to AppConfig as they are.
      return AppConfig.getInstance().executeFFDL(ffdl, "Dynamic execution of FFDL from server-side Javascript", true);
   }

   public String getAppMetaData() throws Exception
   {
      // Serializes the map from getFfdlAsMap(false) into a JSON string for scripts.
      return JSUtils.serialize(AppConfig.getInstance().getFfdlAsMap(false));
   }

   public String getFfdlSetting(String paramName) throws Exception
   {
      // Returns a single value for the named config parameter from AppConfig.
      return AppConfig.getInstance().getAppConfigParamSingleVal(paramName);
   }

   public Scriptable executeSQL(String sql) throws Exception
   {
      // Wraps the row maps from javaExecuteSQL in a NativeArray so scripts can index rows like a
      // JS array.
      return JSUtils.getNativeArray(javaExecuteSQL(sql));
   }

   public String xml2json(String xml) throws Exception
   {
      // XMLUtil turns the XML nodes into nested maps, and JSUtils serializes those maps to a JSON
      // string.
      Map<String, Object> xmlAsMap = XMLUtil.convertNodesFromXml(xml);
      return JSUtils.serialize(xmlAsMap);
   }

   public boolean lockMutex(String mutexName, long timeoutInSeconds)
   {
      // Returns whether the named mutex was created within timeoutInSeconds. A caller that gets
      // true is expected to release the mutex with unlockMutex and the same name.
      return DatabaseMutex.createMutex(AppLoader.getDatabase(), mutexName, timeoutInSeconds);
   }

   public boolean unlockMutex(String mutexName)
   {
      return DatabaseMutex.removeMutex(AppLoader.getDatabase(), mutexName);
   }

   /**
    * One JDBC connection shared by all SQL calls. It is read and written only inside the
    * synchronized javaExecuteSQL and terminate, is null until the first query, and is set back to
    * null after an SQL error or terminate.
    */
   Connection conn;

   /**
    * Once set by terminate, no method here resets it, so every later javaExecuteSQL call is
    * refused.
    */
   boolean terminating = false;

   public synchronized void terminate()
   {
      /*
       * Marks the API as terminating so no further SQL is run, and closes the cached SQL connection.
       */
      NoServerLoggerWrapper.forceWarn(CLASS_NAME, "Terminating");
      // The flag is set before the close, and both methods lock the instance, so any SQL call that
      // starts afterwards fails with Forbidden instead of reopening a connection.
      terminating = true;
      if (conn != null)
      {
         NoServerLoggerWrapper.forceWarn(CLASS_NAME, "Closing SQL Connection");
         try
         {
            conn.close();
         }
         catch (Throwable t)
         {
            // A failed close is only logged; the field is cleared anyway, so the connection is
            // dropped either way.
            NoServerLoggerWrapper.error(CLASS_NAME, "Caught exception " + t.toString() + " while closing SQL Connection");
         }
         conn = null;
      }
   }

   public synchronized List<Map> javaExecuteSQL(String sql) throws Exception
   {
      // The connection is cached and closed by terminate()
      if (terminating)
         throw new FFHttpExceptionForbidden("application is being unloaded");

      Statement stmt = null;

      // Checked after the terminating flag, so an unloading application reports Forbidden even
      // when relational support is off.
      if (!AppLoader.isRelationalEnabled())
      {
         throw new FFHttpExceptionInternalServerError("Your application is not enabled for relational collections - please contact support");
      }
      try
      {
         // Opened lazily with the DbUserName and DbPassword config values and reused by every
         // later call.
         if (this.conn == null)
         {
            this.conn = AppLoader.getDatabase().getConnection(AppConfig.getInstance().getAppConfigParamSingleVal("DbUserName"),
                  AppConfig.getInstance().getAppConfigParamSingleVal("DbPassword"));
         }
         stmt = this.conn.createStatement();
         try
         {
            // Selects the application's database by its lowercased name; any failure is ignored,
            // and the query runs against whatever database the connection already uses.
            stmt.execute("USE " + AppLoader.getDatabase().getDatabaseName().toLowerCase());
         }
         catch (Throwable t)
         {
         }
         // Limits each statement to 20 seconds.
         stmt.setQueryTimeout(20);
         // execute returns true when the first result is a ResultSet. Only that first result is
         // read; an update or DDL statement returns an empty list.
         boolean hasResults = stmt.execute(sql);
         if (hasResults)
         {
            return JdbcUtil.getListFromResultSet(stmt.getResultSet());
         }
         else
         {
            return new ArrayList<Map>();
         }

      }
      catch (SQLException e)
      {
         // After an SQLException the cached connection is closed and cleared, so the next call
         // opens a fresh one. Exceptions of other types leave the connection cached.
         if (this.conn != null)
         {
            try
            {
               this.conn.close();
            }
            catch (Throwable t)
            {
            }
            this.conn = null;
         }
         throw e;
      }
      finally
      {
         // The statement is always closed and close errors are ignored, while the connection stays
         // open for reuse.
         if (stmt != null)
         {
            try
            {
               stmt.close();
            }
            catch (Throwable t)
            {
            }
         }
      }
   }

   // Mail Sessions cached by their Properties and credentials, so equal properties and credentials reuse one Session
   private Map<List<Object>, Session> sessionMap = new ConcurrentHashMap<List<Object>, Session>();

   /**
    * The key is a list of the Properties, username and password. List equality compares elements
    * and Properties compares by content, so equal settings share one Session. Callers must not
    * change props after this call, because it becomes part of a map key.
    */
   private Session getMailSession(Properties props, final String username, final String password)
   {
      List<Object> key = Arrays.<Object>asList(props, username, password);
      Session session = sessionMap.get(key);
      if (session == null)
      {
         NoServerLoggerWrapper.warn(CLASS_NAME, "Creating new javax.mail.Session instance for " + props.toString());
         session = Session.getInstance(props, new Authenticator()
         {
            protected PasswordAuthentication getPasswordAuthentication()
            {
               // JavaMail asks this Authenticator for credentials when mail.smtp.auth is enabled;
               // it returns the username and password captured when the Session was created.
               return new PasswordAuthentication(username, password);
            }
         });
         sessionMap.put(key, session);
      }
      return session;
   }

   public void setBypassCache(boolean shouldBypassCache)
   {
      // The bypass setting is kept per thread by AppConfig, so it affects only the script running
      // on the calling thread.
      AppConfig.setBypassCacheForCurrentThread(shouldBypassCache);
   }

   public boolean isBypassCache()
   {
      return AppConfig.isBypassCacheForCurrentThread();
   }

   /**
    * One shared logger instance; it holds no state, so all scripts can use it.
    */
   private static ScriptLogger scriptLogger = new ScriptLogger();

   //Provide access to logging
   public ScriptLogger getLogger()
   {
      return scriptLogger;
   }

   // Exposed inner class for the logger
   public static class ScriptLogger
   {
      /**
       * A separate tag from the outer class, so script-written messages can be told apart from the
       * API's own log lines. Each level method writes only when that level is enabled, while the
       * force methods always write.
       */
      private static final String CLASS_NAME = ScriptLogger.class.getName();

      public void trace(String msg)
      {
         if (NoServerLoggerWrapper.isTrace())
         {
            NoServerLoggerWrapper.trace(CLASS_NAME, msg);
         }
      }

      public void info(String msg)
      {
         if (NoServerLoggerWrapper.isInfo())
         {
            NoServerLoggerWrapper.info(CLASS_NAME, msg);
         }
      }

      public void warn(String msg)
      {
         if (NoServerLoggerWrapper.isWarn())
         {
            NoServerLoggerWrapper.warn(CLASS_NAME, msg);
         }
      }

      public void error(String msg)
      {
         if (NoServerLoggerWrapper.isError())
         {
            NoServerLoggerWrapper.error(CLASS_NAME, msg);
         }
      }

      // forceInfo always logs, regardless of configuration
      public void forceInfo(String msg)
      {
         NoServerLoggerWrapper.forceInfo(CLASS_NAME, msg);
      }

      // forceWarn always logs, regardless of configuration
      public void forceWarn(String msg)
      {
         NoServerLoggerWrapper.forceWarn(CLASS_NAME, msg);
      }
   }

   /**
    * Public keys are RSA, and signatures are SHA-1 digests signed with RSA.
    */
   private static final String KEY_FACTORY_ALGORITHM = "RSA";
   private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

   /**
    * A null signedData returns false without decoding the key. Otherwise the base64 key is parsed
    * and the check goes to the PublicKey overload.
    */
   public boolean signatureMatchesSignedData(String base64PublicKey, String signedData, String signature) throws InvalidKeySpecException, NoSuchAlgorithmException,
         SignatureException, InvalidKeyException
   {
      if (signedData == null)
         return false;

      return signatureMatchesSignedData(generatePublicKey(base64PublicKey), signedData, signature);
   }

   public PublicKey generatePublicKey(String encodedPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException
   {
      // The key must be base64 of an X.509 SubjectPublicKeyInfo DER encoding, which is what
      // X509EncodedKeySpec expects.
      byte[] decodedKey = Base64.decodeBase64(encodedPublicKey);
      KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
      return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
   }

   public boolean signatureMatchesSignedData(PublicKey publicKey, String signedData, String signature) throws NoSuchAlgorithmException, InvalidKeyException,
         SignatureException
   {
      Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
      sig.initVerify(publicKey);
      // getBytes uses the platform default charset, so non-ASCII data verifies only if the signer
      // encoded it the same way.
      sig.update(signedData.getBytes());
      // The signature is base64-decoded first. verify returns false on a mismatch and can throw
      // SignatureException for a malformed signature.
      return sig.verify(Base64.decodeBase64(signature));
   }

   public void realTimePublish(String topicName, String payload) throws ServiceException
   {
      // Publishes the payload's default-charset bytes with null as the second argument; when the
      // server has no real-time service, the call throws instead of silently dropping the message.
      IPubSub realTimeService = AppLoader.getRealTimeService();
      if (realTimeService != null)
         realTimeService.publish(topicName, null, payload.getBytes());
      else
         throw new ServiceException("RealTime not enabled on this server");
   }

   public void beginInteraction()
   {
      // beginInteraction and endInteraction both delegate to the shared MainAppDataService, so
      // scripts are expected to call them as a pair around a unit of work.
      MainAppDataService.getInstance().beginInteraction();
   }

   public void endInteraction()
   {
      MainAppDataService.getInstance().endInteraction();
   }
}
