/*
 * Runs server tasks on a background service and supplies the HTTP helpers those tasks use.
 * queueTask parcels a task into an intent and starts the service; onHandleIntent unparcels it and
 * calls its run with the service itself as the connector, sending any escaping exception to the
 * task's failed method. Tasks then use the static URL builders and the get, post and delete
 * helpers. All of these open connections through createConnection, so every request gets the same
 * timeouts and headers. Each helper reads the status into a ServerResponse and disconnects before
 * returning; helpers that take a ResponseHandler call it first so it can read the body while the
 * connection is open.
 */
package com.garlelor.android.forms.net;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Service that runs ServerTasks queued to it, one at a time, to manage network interactions with the server.
 * Broadcast events are used to communicate the success or failure of a given task to any component in the
 * application that wants to be aware of the success or failure of a given server request.
 */
public class ServerConnector extends IntentService implements Thread.UncaughtExceptionHandler
{
    // Intent request message constants
    private static final String QUEUE_TASK_INTENT_NAME        = "com.garlelor.android.forms.ServerConnector.queueTask";

    // HTTP timeouts
    private static final int    CONNECT_TIMEOUT_MS = 30 * 1000;
    /**
     * Both timeouts are 30 * 1000 = 30000 ms: 30 seconds to connect and 30 seconds for each read.
     */
    private static final int    READ_TIMEOUT_MS    = 30 * 1000;

    // Content types
    public  static final String FORM_URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";
    /**
     * Sent as Content-Type on every XML post, declaring the UTF-8 bytes that createPostConnection
     * writes.
     */
    public  static final String XML_CONTENT_TYPE = "application/xml; charset=utf-8";

    // client IDs are the device ID prefixed by the client platform (Playbook or Android)
    private static String ANDROID_DEVICE_ID_PREFIX  = "Android_";
    /**
     * Client ID prefix used when FormsApplication.isPlaybook() is true; the Android prefix is used
     * otherwise.
     */
    private static String PLAYBOOK_DEVICE_ID_PREFIX = "Playbook_";

    // URLs built up by these strings appended together make up the server's API URLs
    private static String DEVICE_MAGIC_BASE_URL       = "https://mobileforms.example/";
    /**
     * Path segments appended after getServerUrl's result, which always ends in a slash, so these
     * need no leading slash.
     */
    private static String CLIENTS_URL_PART            = "clients/";
    private static String USERS_URL_PART              = "users/";
    private static String APPEND_TO_DIAGNOSTICS_LOG_URL_PART = "append_to_diagnostics_log";

    /**
     * Whatever handler was the default when onCreate ran; uncaughtException delegates to it and
     * onDestroy puts it back.
     */
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    public ServerConnector()
    {
        // The name given to the IntentService worker thread.
        super("com.garlelor.android.forms.net.ServerConnector");
    }

    public static void reset(Context context)
    {
        context.stopService(new Intent(context, ServerConnector.class));
    }

    public static void queueTask(Context context, ServerTask task)
    {
        // A null task is ignored and no service start is requested.
        if (task != null)
        {
            Intent req = new Intent(context, ServerConnector.class);
            // The task travels as a Parcelable extra, so each task class needs a CREATOR that can
            // rebuild it inside the service.
            req.putExtra(QUEUE_TASK_INTENT_NAME, task);
            ComponentName service = context.startService(req);
            Utils.assertTrue(service != null);    // startService returns null if the service could not be found
        }
    }

    public static String appendToDiagnosticsLogUrl(Context context)
    {
        // For example, base "B/" and client ID "Android_42" give
        // "B/clients/Android_42/append_to_diagnostics_log".
        return(buildClientUrl(APPEND_TO_DIAGNOSTICS_LOG_URL_PART, context));
    }

    private static String getDeviceID(Context context)
    {
        return(FormsApplication.substituteDeviceId());
    }

    private static boolean isValidDeviceId(String deviceID)
    {
        if (FormsApplication.isSimulator())
        {
            return(false);
        }

        return
                (   (deviceID != null)
                    &&
                    ((deviceID.trim().replace("0", "")).length() > 0)
                );
    }

    public static String getClientID(Context context)
    {
        // The platform prefix is joined to the substituted device ID; for example, "Android_" plus
        // "42" gives "Android_42".
        String model = FormsApplication.isPlaybook() ? PLAYBOOK_DEVICE_ID_PREFIX : ANDROID_DEVICE_ID_PREFIX;
        return(model + getDeviceID(context));
    }

    static String getServerUrl()
    {
        // A null or empty private server URL falls back to the built-in base URL.
        String url = FormsApplication.getPrivateServerUrl();
        if (url == null  ||  url.length() == 0)
        {
            url = DEVICE_MAGIC_BASE_URL;
        }

        // Guarantees a trailing slash so appended parts form a path; for example, a private URL
        // ending in "api" becomes "api/".
        if (url.charAt(url.length() - 1) != '/')
        {
            url = url + "/";
        }

        return(url);
    }

    static String getClientsBaseUrl()
    {
        return(getServerUrl() + CLIENTS_URL_PART);
    }

    static String getUsersBaseUrl()
    {
        return(getServerUrl() + USERS_URL_PART);
    }

    static String buildClientUrl(String remotePath, Context context)
    {
        // A null remotePath leaves the URL ending with the client ID and a slash.
        return(getClientsBaseUrl() + getClientID(context) + "/" + ((remotePath == null) ? "" : remotePath));
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // Logs first, then hands the exception to the previous default handler so the usual crash
        // handling still happens.
        FormsLog.logError(this, "ServerConnector", "uncaughtException", e, false);
        defaultUncaughtExceptionHandler.uncaughtException(t, e);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The previous handler must be saved before installing this one, because uncaughtException
        // delegates to it.
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        FormsLog.logInfo("ServerConnector", "service created");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        FormsLog.logInfo("ServerConnector", "service destroyed");
        // Restored only after super.onDestroy, so this service still logs anything uncaught during
        // teardown.
        Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionHandler);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on its single worker thread, one intent at a time, so tasks run
        // strictly in the order they were queued.
        if (intent != null)
        {
            ServerTask task = intent.getParcelableExtra(QUEUE_TASK_INTENT_NAME);
            if (task != null)
            {
                try
                {
                    task.run(this);
                }
                catch (Exception e)
                {
                    // Any exception that a task's run lets escape becomes a failure report for
                    // that task, and the worker goes on to the next intent.
                    task.failed(this, e);
                }
            }
        }
    }

    /**
     * Return the client ID of this device.
     * @return client ID
     */
    String getClientID()
    {
        // Instance form of the static getClientID, using this service as the context.
        return getClientID(this);
    }

    String buildClientUrl(String remotePath)
    {
        return buildClientUrl(remotePath, this);
    }

    /**
     * Callback that receives the status and the buffered body stream while the connection is still
     * open; whatever it throws propagates out of the calling helper.
     */
    interface ResponseHandler
    {
        void processResponse(ServerResponse response, InputStream responsePayloadStream) throws Exception;
    }

    /**
     * Building the ServerResponse sends the request and reads the status. With
     * throwResponseExceptionOnFailure set, any status other than 200 or 202 throws a
     * ServerResponseException before the body is touched. Otherwise the handler, if given, reads
     * the body before the finally block disconnects.
     */
    void httpGet(String httpURL, String contentType, ResponseHandler handler, boolean throwResponseExceptionOnFailure) throws Exception
    {
        HttpURLConnection connection = createConnection(httpURL, "GET", contentType);
        try
        {
            ServerResponse response = new ServerResponse(connection);
            if  (throwResponseExceptionOnFailure  &&  response.failed())
            {
                throw(response.toException());
            }
            // For 4xx and 5xx replies HttpURLConnection's input stream throws, so any status other
            // than 200 or 202 is read from the error stream instead.
            InputStream responsePayloadStream = new BufferedInputStream(response.failed() ? connection.getErrorStream() : connection.getInputStream());
            if (handler != null)
            {
                handler.processResponse(response, responsePayloadStream);
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    Document httpGetDocument(String httpURL) throws IOException, ParserConfigurationException, SAXException
    {
        // Any status other than 200 or 202 throws a ServerResponseException instead of being
        // parsed; namespace awareness keeps namespace URIs on the parsed elements.
        HttpURLConnection connection = createConnection(httpURL, "GET", XML_CONTENT_TYPE);
        try
        {
            ServerResponse response = new ServerResponse(connection);
            if (response.failed())
            {
                throw(response.toException());
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder parser = factory.newDocumentBuilder();
            InputStream responsePayloadStream = new BufferedInputStream(connection.getInputStream());
            return(parser.parse(responsePayloadStream));
        }
        finally
        {
            connection.disconnect();
        }
    }

    ServerResponse httpDelete(String httpURL) throws IOException
    {
        // A null content type leaves the Content-Type header off; only the status is read.
        HttpURLConnection connection = createConnection(httpURL, "DELETE", null);
        try
        {
            return(new ServerResponse(connection));
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * Posts with no body and returns only the status.
     */
    ServerResponse httpPost(String httpURL, String contentType) throws IOException
    {
        HttpURLConnection connection = createConnection(httpURL, "POST", contentType);
        try
        {
            return(new ServerResponse(connection));
        }
        finally
        {
            connection.disconnect();
        }
    }

    ServerResponse httpPost(String httpURL, Document payload) throws IOException, TransformerFactoryConfigurationError, TransformerException
    {
        // createPostConnection has already written the whole body, so reading the status here
        // completes the exchange.
        HttpURLConnection connection = createPostConnection(httpURL, payload);
        try
        {
            return(new ServerResponse(connection));
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * Same flow as httpGet except the XML payload is written first; RequestSignUpTask passes false
     * so that error bodies reach its handler.
     */
    void httpPost(String httpURL, Document payload, ResponseHandler handler, boolean throwResponseExceptionOnFailure) throws Exception
    {
        HttpURLConnection connection = createPostConnection(httpURL, payload);
        try
        {
            ServerResponse response = new ServerResponse(connection);
            if  (throwResponseExceptionOnFailure  &&  response.failed())
            {
                throw(response.toException());
            }
            InputStream responsePayloadStream = new BufferedInputStream(response.failed() ? connection.getErrorStream() : connection.getInputStream());
            if (handler != null)
            {
                handler.processResponse(response, responsePayloadStream);
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    ServerResponse httpPost(String httpURL, File payload, String contentType) throws IOException
    {
        HttpURLConnection connection = createConnection(httpURL, "POST", contentType);
        try
        {
            connection.setDoOutput(true);
            // Fixed-length streaming sends the file without buffering it in memory; exactly the
            // declared number of bytes must then be written.
            connection.setFixedLengthStreamingMode((int)payload.length());
            InputStream source = new BufferedInputStream(new FileInputStream(payload));
            try
            {
                OutputStream destination = new BufferedOutputStream(connection.getOutputStream());
                Utils.copyIO(source, destination);
                destination.flush();
                return(new ServerResponse(connection));
            }
            finally
            {
                // Closes the file even when the copy or the status read throws; the outer finally
                // then disconnects.
                source.close();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    private HttpURLConnection createConnection(String httpURL, String requestMethod, String contentType) throws IOException
    {
        HttpURLConnection result = (HttpURLConnection)(new URL(httpURL).openConnection());

        // Every request made by this class gets these timeouts, since all helpers open their
        // connections here.
        result.setConnectTimeout(CONNECT_TIMEOUT_MS);
        result.setReadTimeout(READ_TIMEOUT_MS);
        // A null method leaves HttpURLConnection's default, GET.
        if (requestMethod != null)
        {
            result.setRequestMethod(requestMethod);
        }
        setRequestProperties(result, contentType);

        return(result);
    }

    private HttpURLConnection createPostConnection(String httpURL, Document payload) throws IOException, TransformerFactoryConfigurationError, TransformerException
    {
        // Serializes the DOM through an identity transformer into a string, then encodes it as
        // UTF-8, so the declared length counts bytes rather than characters; for example, "é" is
        // one character but two bytes.
        StringWriter string_writer = new StringWriter();
        Transformer xml_transformer = TransformerFactory.newInstance().newTransformer();
        xml_transformer.transform(new DOMSource(payload),  new StreamResult(string_writer));
        byte[] payload_utf8 = string_writer.getBuffer().toString().getBytes("UTF-8");

        HttpURLConnection connection = createConnection(httpURL, "POST", XML_CONTENT_TYPE);
        connection.setDoOutput(true);
        // Must be set before getOutputStream, and the body written next is exactly
        // payload_utf8.length bytes.
        connection.setFixedLengthStreamingMode(payload_utf8.length);
        // The body is written here, but the stream is not closed; the caller reads the response
        // and disconnects.
        connection.getOutputStream().write(payload_utf8);

        return(connection);
    }

    private void setRequestProperties(HttpURLConnection connection, String contentType)
    {
        connection.setRequestProperty("Accept", "text/xml");
        if (contentType != null)
        {
            connection.setRequestProperty("Content-Type", contentType);
        }
        connection.setRequestProperty("Pragma", "no-cache");

        // Device, build, locale and app details follow as custom headers on every request.
        TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // Custom headers describing the device and the app to the server

        connection.setRequestProperty("X-DeviceMagic-Android-Brand", Build.BRAND);
        connection.setRequestProperty("X-DeviceMagic-Android-DeviceID", tel.getDeviceId());
        connection.setRequestProperty("X-DeviceMagic-Android-Display", Build.DISPLAY);
        connection.setRequestProperty("X-DeviceMagic-Android-Hardware", Build.HARDWARE);
        connection.setRequestProperty("X-DeviceMagic-Android-Manufacturer", Build.MANUFACTURER);
        connection.setRequestProperty("X-DeviceMagic-Android-Model", Build.MODEL);
        connection.setRequestProperty("X-DeviceMagic-Android-Product", Build.PRODUCT);
        connection.setRequestProperty("X-DeviceMagic-Android-Version", Build.VERSION.RELEASE);

        connection.setRequestProperty("X-DeviceMagic-ClientLocale", Locale.getDefault().toString());
        String package_name = getPackageName();
        connection.setRequestProperty("X-DeviceMagic-MobileForms-AppPackageName", package_name);
        try
        {
            // The app's version name and code come from the package manager's entry for this
            // package.
            PackageInfo package_info = getPackageManager().getPackageInfo(package_name, 0);
            connection.setRequestProperty("X-DeviceMagic-MobileForms-AppVersion", package_info.versionName);
            connection.setRequestProperty("X-DeviceMagic-MobileForms-AppVersionCode", Integer.toString(package_info.versionCode));
        }
        catch  (PackageManager.NameNotFoundException e)
        {   // ignored; the version headers are simply left out
        }

        // The registration ID header is added only when GCMRegistration reports this context as
        // registered.
        if (GCMRegistration.isRegistered(this))
        {
            connection.setRequestProperty("X-DeviceMagic-Android-GCM-Registration-ID", GCMRegistration.getRegistrationID(this));
        }

        // A null organization or operator name becomes an empty string, so both headers are always
        // present.
        String org = FormsApplication.getOrgName();
        if (org == null)
        {
            org = "";
        }
        connection.setRequestProperty("X-DeviceMagic-MobileForms-Organization", org);
        String operator = FormsApplication.getOperatorName();
        if (operator == null)
        {
            operator = "";
        }
        connection.setRequestProperty("X-DeviceMagic-MobileForms-Operator", operator);
    }
}
