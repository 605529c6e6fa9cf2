/*
 * Carries the HTTP status code alongside the status line, which becomes the exception message, so
 * callers can branch on the code.
 */
package com.garlelor.android.forms.net;

import java.io.IOException;

/**
 * Thrown for an HTTP status other than 200 or 202; callers tell a 404 apart by its status code.
 */
public class ServerResponseException extends IOException
{
    private static final long serialVersionUID = 1L;

    private final int statusCode;

    ServerResponseException(ServerResponse response)
    {
        super(response.getStatusLine());
        statusCode = response.getStatusCode();
    }

    public int getStatusCode()
    {
        return(statusCode);
    }
}
