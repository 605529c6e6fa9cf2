/*
 * Records the status code and reason phrase of an HTTP exchange and classifies it; only 200 and
 * 202 count as success. Constructing it asks the connection for its status, which sends the
 * request if it has not been sent yet, so it is built only after any request body has been
 * written.
 */
package com.garlelor.android.forms.net;

import com.garlelor.android.forms.FormsLog;

import java.io.IOException;
import java.net.HttpURLConnection;

final class ServerResponse
{
    private String reasonPhrase;
    private int statusCode;

    public ServerResponse(HttpURLConnection connection) throws IOException
    {
        try
        {
             statusCode = connection.getResponseCode();
             reasonPhrase = connection.getResponseMessage();
        }
        catch (IOException e)
        {
            String logMsg = e.getClass().getName() + " : " + e.getMessage();
            FormsLog.logErrorLocally("ServerResponse", "ServerResponse", logMsg);
            // The IOException is logged locally and rethrown unchanged, so callers still see the
            // original failure.
            throw(e);
        }
    }

    public int getStatusCode()
    {
        return(statusCode);
    }

    public String getReasonPhrase()
    {
        return(reasonPhrase);
    }

    /**
     * For example, 404 with "Not Found" gives "404: Not Found"; a null or blank reason gives just
     * "404".
     */
    public String getStatusLine()
    {
        String result = Integer.toString(statusCode);
        if  (    (reasonPhrase != null)
              && (reasonPhrase.trim().length() > 0)
            )
        {
            result = result + ": " + reasonPhrase;
        }
        return(result);
    }

    public boolean succeeded()
    {
        // Any other code, such as 201, 204 or 409, makes succeeded false and failed true.
        return
                (   (statusCode == HttpURLConnection.HTTP_OK)
                    ||
                    (statusCode == HttpURLConnection.HTTP_ACCEPTED)
                );
    }

    public boolean failed()
    {
        return(!succeeded());
    }

    public ServerResponseException toException()
    {
        return(new ServerResponseException(this));
    }
}
