/*
 * Registers a new account by posting an XML document with the client ID, e-mail address and
 * organization name to the users base URL. The server's reply then becomes state changes and
 * broadcasts. run gives the connector a response handler with throwing turned off, so every
 * status, errors included, reaches processServerResponse along with the body stream. Success and
 * conflict statuses update the application and report success. For any other status the XML error
 * body is parsed, and a known error identifier is broadcast as a specific failure action under
 * this task's category; a body that cannot be parsed or holds no known identifier ends as a plain
 * failure.
 */
package com.garlelor.android.forms.net;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.garlelor.android.forms.ApplicationState;
import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.data.FormException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RequestSignUpTask extends ServerTask
{
    public static final Parcelable.Creator<RequestSignUpTask> CREATOR = new Parcelable.Creator<RequestSignUpTask>()
    {
        @Override
        public RequestSignUpTask createFromParcel(Parcel in)
        {
            // The task carries no fields of its own, so unparcelling ignores the parcel and yields
            // a fresh task.
            return(new RequestSignUpTask());
        }

        @Override
        public RequestSignUpTask[] newArray(int size)
        {
            return(new RequestSignUpTask[size]);
        }
    };

    /**
     * Failure actions, each paired with one server error identifier below; receivers filter on
     * CATEGORY_REQUEST_SIGN_UP.
     */
    public static final String
            ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING = "com.garlelor.android.forms.ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING",
            ACTION_TASK_FAILED_WITH_EMAIL_INVALID    = "com.garlelor.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_INVALID",
            ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT  = "com.garlelor.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT",
            ACTION_TASK_FAILED_WITH_EMAIL_TAKEN      = "com.garlelor.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TAKEN",
            CATEGORY_REQUEST_SIGN_UP = "com.garlelor.android.forms.CATEGORY_REQUEST_SIGN_UP";

    /**
     * Server error identifiers, compared with equalsIgnoreCase against the text of the first error
     * element.
     */
    private static final String
            MISSING_ORGANIZATION_ERROR_TYPE = "Organization_Name[MISSING]",
            TOO_SHORT_EMAIL_ERROR_TYPE      = "User_Email[TOO_SHORT]",
            INVALID_EMAIL_ERROR_TYPE        = "User_Email[INVALID]",
            EMAIL_IN_USE_ERROR_TYPE         = "User_Email[TAKEN]";

    @Override
    public void run(final ServerConnector connector)
    {
        // NOTE: connector's context is a service which is destroyed as soon as onHandleIntent invocation returns;
        //       do not keep a reference to it as a Context beyond this call
        try
        {
            started(connector);

            String target_url = ServerConnector.getUsersBaseUrl();

            Document payload = buildPayload(connector);

            // Passing false stops the connector from throwing when the status is not 200 or 202,
            // so error replies reach the handler instead of the catch blocks below. The handler
            // runs inside httpPost before the connection is disconnected, so the stream is still
            // readable.
            connector.httpPost(target_url, payload, new ServerConnector.ResponseHandler()
            {
                @Override
                public void processResponse(ServerResponse response, InputStream responsePayloadStream) throws Exception
                {
                    processServerResponse(connector, response, responsePayloadStream);
                }
            }, false);
        }
        catch (IOException e)
        {
            // I/O failures, including connector timeouts, are reported without the exception
            // object.
            failed(connector);
        }
        catch (Exception e)
        {
            // Other exceptions, including any thrown out of the response handler, are reported
            // together with the exception.
            failed(connector, e);
        }
    }

    @Override
    protected String getCategory()
    {
        return(CATEGORY_REQUEST_SIGN_UP);
    }

    /**
     * Builds an account root with client_id, email and organization children, each holding one
     * text node; the connector serializes it when posting.
     */
    private Document buildPayload(ServerConnector connector) throws ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        Document payload = builder.newDocument();

        Node rootElement = payload.createElement("account");
        payload.appendChild(rootElement);

        Node clientID = payload.createElement("client_id");
        clientID.appendChild(payload.createTextNode(connector.getClientID()));
        rootElement.appendChild(clientID);

        Node email = payload.createElement("email");
        email.appendChild(payload.createTextNode(FormsApplication.getEmailAddress()));
        rootElement.appendChild(email);

        Node organization = payload.createElement("organization");
        organization.appendChild(payload.createTextNode(FormsApplication.getOrgName()));
        rootElement.appendChild(organization);

        return(payload);
    }

    private void processServerResponse(ServerConnector connector, ServerResponse response, InputStream stream)
    {
        switch (response.getStatusCode())
        {
            // 200, 201 and 202 all count as an accepted sign-up, moving the application to
            // ASSIGNMENT_PENDING before success is reported.
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_ACCEPTED:
                FormsApplication.updateState(ApplicationState.ASSIGNMENT_PENDING);
                succeeded(connector);
                break;

            case HttpURLConnection.HTTP_CONFLICT:    // client state conflicts with the server's
                FormsApplication.stateInConflictWithServer();
                // A conflict still ends as success once the application has been told of it.
                succeeded(connector);
                break;

            default:
                try
                {
                    // Every other status is explained by the body: this overload either broadcasts
                    // a specific failure and returns, or throws.
                    processServerResponse(connector, stream);
                }
                catch (Exception e)
                {
                    // if the parse threw, we have no more info on why the server rejected the request ... nothing
                    // sensible to do but call the request failed

                    failed(connector, "RequestSignUpTask.processResponse unparsable error: "
                                       + "server returned '" + response.getStatusLine() + "', and parsing response payload threw "
                                       + e.getClass().getName() + ": " + e.getMessage());
                }
        }

    }

    /**
     * Parses the error body and maps it to a broadcast. For example, a body of errors holding one
     * error element with text "user_email[taken]" matches EMAIL_IN_USE_ERROR_TYPE when case is
     * ignored, so ACTION_TASK_FAILED_WITH_EMAIL_TAKEN is broadcast.
     */
    private void processServerResponse(ServerConnector connector, InputStream responsePayloadStream)
        throws ParserConfigurationException, SAXException, IOException, FormException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        Document errorResponse = builder.parse(responsePayloadStream);
        org.w3c.dom.Element root = errorResponse.getDocumentElement();

        // The root name is compared ignoring case, so "Errors" is accepted; any other root, or a
        // root with no error elements, falls through to the exception.
        if (root != null  &&  "errors".equalsIgnoreCase(root.getNodeName()))
        {
            NodeList errors = root.getElementsByTagName("error");
            if (errors != null  &&  errors.getLength() > 0)
            {
                // The error response includes a root <errors> element, holding <error> elements, each containing the string identifier
                // of a particular error type; only the first error element is used: its string ID is converted to a
                // request-specific ACTION, which is broadcast with this request's category

                // Here's an example error payload response from the server:
                //
                // <?xml version="1.0" encoding="UTF-8"?>
                // <errors>
                //     <error>User_Email[TAKEN]</error>
                // </errors>

                // Here's another example error payload response from the server:
                //
                // <?xml version="1.0" encoding="UTF-8"?>
                // <errors>
                //     <error>Organization_Name[MISSING]</error>
                // </errors>

                org.w3c.dom.Element error = (org.w3c.dom.Element)errors.item(0);
                // getTextContent returns the element's full text including whitespace, and it is
                // not trimmed, so text padded with spaces or newlines matches none of the
                // identifiers.
                String errorText = error.getTextContent();

                // action stays null for an unrecognised identifier, which then falls through to
                // the exception below.
                String action = null;
                if (MISSING_ORGANIZATION_ERROR_TYPE.equalsIgnoreCase(errorText))
                {
                    action = ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING;
                }
                else if (TOO_SHORT_EMAIL_ERROR_TYPE.equalsIgnoreCase(errorText))
                {
                    action = ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT;
                }
                else if (INVALID_EMAIL_ERROR_TYPE.equalsIgnoreCase(errorText))
                {
                    action = ACTION_TASK_FAILED_WITH_EMAIL_INVALID;
                }
                else if (EMAIL_IN_USE_ERROR_TYPE.equalsIgnoreCase(errorText))
                {
                    action = ACTION_TASK_FAILED_WITH_EMAIL_TAKEN;
                }

                if (action != null)
                {
                    Intent broadcast = new Intent(action);
                    broadcast.addCategory(CATEGORY_REQUEST_SIGN_UP);
                    connector.sendBroadcast(broadcast);
                    // Returning here skips the exception, so the broadcast is the only report of
                    // this failure and the caller's catch never runs.
                    return;
                }
            }
        }

        // all other cases we handle as unexpected --- throw an exception and the caller reports the request as failed

        throw(new FormException("Failed to parse server response for failed sign-up request"));
    }
}
