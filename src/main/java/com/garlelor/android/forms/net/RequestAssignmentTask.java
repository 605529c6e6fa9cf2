/*
 * Asks the server to assign this client to an organization. It posts an XML document holding the
 * client ID, organization key and operator name to the clients base URL. run reports the start,
 * builds the payload, sends it through the connector's document post and maps the HTTP status to
 * an application state change and a success, failure or bad-organization broadcast. The connector
 * is the live service running this task, so it is only used within run.
 */
package com.garlelor.android.forms.net;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.garlelor.android.forms.ApplicationState;
import com.garlelor.android.forms.FormsApplication;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class RequestAssignmentTask extends ServerTask
{
    public static final Parcelable.Creator<RequestAssignmentTask> CREATOR = new Parcelable.Creator<RequestAssignmentTask>()
    {
        @Override
        public RequestAssignmentTask createFromParcel(Parcel in)
        {
            // The task carries no fields of its own, so unparcelling ignores the parcel and yields
            // a fresh task.
            return(new RequestAssignmentTask());
        }

        @Override
        public RequestAssignmentTask[] newArray(int size)
        {
            return(new RequestAssignmentTask[size]);
        }
    };

    /**
     * Action broadcast for a 400 reply; receivers filter on it together with
     * CATEGORY_REQUEST_ASSIGNMENT.
     */
    public static final String
            ACTION_TASK_FAILED_WITH_BAD_ORG_ID = "com.garlelor.android.forms.ACTION_TASK_FAILED_WITH_BAD_ORG_ID",
            CATEGORY_REQUEST_ASSIGNMENT = "com.garlelor.android.forms.CATEGORY_REQUEST_ASSIGNMENT";

    @Override
    public void run(ServerConnector connector)
    {
        // NOTE: connector's context is a service which is destroyed as soon as onHandleIntent invocation returns;
        //       do not keep a reference to it as a Context beyond this call
        try
        {
            // Called first, so the start is reported before any later step can throw.
            started(connector);

            String target_url = ServerConnector.getClientsBaseUrl();

            Document payload = buildPayload(connector);

            // Uses the post overload that returns only the status; the response body is never read
            // here.
            ServerResponse response = connector.httpPost(target_url, payload);

            processResponse(connector, response);
        }
        catch (IOException e)
        {
            // I/O failures, including connector timeouts, are reported as failures without the
            // exception object.
            failed(connector);
        }
        catch (Exception e)
        {
            // Any other exception, such as a parser or transformer configuration error while
            // building or sending the payload, is reported together with the exception.
            failed(connector, e);
        }
    }

    @Override
    protected String getCategory()
    {
        return(CATEGORY_REQUEST_ASSIGNMENT);
    }

    /**
     * Builds a client_assignment root with client_id, organization_id and operator_name children,
     * each holding one text node; the organization key is what fills organization_id.
     */
    private Document buildPayload(ServerConnector connector) throws ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        Document payload = builder.newDocument();

        Node rootElement = payload.createElement("client_assignment");
        payload.appendChild(rootElement);

        Node clientID = payload.createElement("client_id");
        clientID.appendChild(payload.createTextNode(connector.getClientID()));
        rootElement.appendChild(clientID);

        Node orgKey = payload.createElement("organization_id");
        orgKey.appendChild(payload.createTextNode(FormsApplication.getOrgKey()));
        rootElement.appendChild(orgKey);

        Node operatorName = payload.createElement("operator_name");
        operatorName.appendChild(payload.createTextNode(FormsApplication.getOperatorName()));
        rootElement.appendChild(operatorName);

        return(payload);
    }

    private void processResponse(ServerConnector connector, ServerResponse response)
    {
        switch (response.getStatusCode())
        {
            // Both 200 and 202 mean the request was taken; the application moves to
            // ASSIGNMENT_PENDING before success is reported.
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_ACCEPTED:
                FormsApplication.updateState(ApplicationState.ASSIGNMENT_PENDING);
                succeeded(connector);
                break;

            // A 400 sends a broadcast tagged with this task's category so listeners can react to a
            // rejected organization key.
            case HttpURLConnection.HTTP_BAD_REQUEST:    // treated as a bad organization id
                Intent bad_orgid = new Intent(ACTION_TASK_FAILED_WITH_BAD_ORG_ID);
                bad_orgid.addCategory(CATEGORY_REQUEST_ASSIGNMENT);
                connector.sendBroadcast(bad_orgid);
                break;

            case HttpURLConnection.HTTP_CONFLICT:    // client state conflicts with the server's
                FormsApplication.stateInConflictWithServer();
                // A conflict still ends as success once the application has been told of it.
                succeeded(connector);
                break;

            // Any other status fails with its status line; for example, a 500 with reason
            // "Internal Server Error" yields a message ending "500: Internal Server Error".
            default:

                // all other cases we handle as unexpected

                failed(connector, "RequestAssignmentTask.processResponse unexpected HTTP response: " + response.getStatusLine());
        }

    }
}
