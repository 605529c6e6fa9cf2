/*
 * Fetches this client's assignment record as XML and brings the local application state in line
 * with it. run clears the parsed fields, then parseResponse walks the children of a
 * client_assignment root and fills in the status, operator, organization key and organization
 * name, each allowed at most once. processResponse maps the result to an ApplicationState,
 * validating the fields unless the server says not assigned. It then updates the app state, clears
 * the form store when not assigned, and resets the activity stack on a real state change. Any
 * parse or validation problem ends in failed instead of succeeded.
 */
package com.garlelor.android.forms.net;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garlelor.android.forms.ApplicationState;
import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.data.FormStore;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class CheckAssignmentTask
	extends ServerTask
{
	public static final String CATEGORY_ASSIGNMENT_CHECK =
		"com.garlelor.android.forms.CATEGORY_ASSIGNMENT_CHECK";
	
	public static final Parcelable.Creator<CheckAssignmentTask> CREATOR =
		new Parcelable.Creator<CheckAssignmentTask>()
		{
			public CheckAssignmentTask createFromParcel(Parcel source)
			{
				return new CheckAssignmentTask();
			}
			
			public CheckAssignmentTask[] newArray(int size)
			{
				return new CheckAssignmentTask[size];
			}
		};

	/**
	 * Set by parseStatusId; Unknown also marks that no status_id element has been seen yet.
	 */
	private AssignmentStatus assignmentStatus;
	/**
	 * Operator, organization key and organization name stay null until their element appears; a
	 * second occurrence of any of them is rejected.
	 */
	private String operator;
	private String orgKey;
	private String orgName;

	
	public CheckAssignmentTask()
	{
	}


	public void run(ServerConnector connector)
	{
		try
		{
			started(connector);

			// The fields are cleared on every run so a reused task never mixes in values from an
			// earlier response, and the at-most-once checks start fresh.
			assignmentStatus = AssignmentStatus.Unknown;
			operator = null;
			orgKey = null;
			orgName = null;

			String url = connector.buildClientUrl(null);
			Document doc = connector.httpGetDocument(url);
			parseResponse(doc);
			processResponse();

			succeeded(connector);
		}
		catch (ServerResponseException e)
		{
			failed(connector, e);
		}
		catch (IOException e)
		{
			// Network failures use the no-exception failed overload; all parse and validation
			// errors pass their exception on.
			failed(connector);
		}
		catch (ParserConfigurationException e)
		{
			failed(connector, e);
		}
		catch (SAXException e)
		{
			failed(connector, e);
		}
		catch (ServerTaskException e)
		{
			failed(connector, e);
		}
	}


	protected String getCategory()
	{
		return( CATEGORY_ASSIGNMENT_CHECK );
	}


	private void parseResponse(Document doc)
		throws ServerTaskException
	{
		if (doc == null)
		{
			throw new ServerTaskException("CheckAssignmentTask.parseResponse - empty server response XML");
		}

		Element root = doc.getDocumentElement();
		// The root name is matched ignoring case, so CLIENT_ASSIGNMENT is accepted too.
		if ((root == null) || !("client_assignment".equalsIgnoreCase(root.getNodeName())))
		{
			throw new ServerTaskException("CheckAssignmentTask.parseResponse - unrecognized server XML");
		}

		NodeList children = root.getChildNodes();
		if (children != null)
		{
			for (int i = 0; i < children.getLength(); i++)
			{
				parseAssignmentNode(children.item(i));
			}
		}
	}


	/**
	 * Unknown elements, text and comment nodes are skipped and return false, so extra children in
	 * the response do not fail the check.
	 */
	private boolean parseAssignmentNode(Node node)
		throws ServerTaskException
	{
		boolean parsed = false;
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			String nodeName = node.getNodeName();
			if ("status_id".equalsIgnoreCase(nodeName))
			{
				parseStatusId(node.getTextContent());
				parsed = true;
			}
			else
			{
				if ("operator_name".equalsIgnoreCase(nodeName))
				{
					// Duplicate detection relies on the null reset in run. An empty operator
					// element still counts as set; emptiness is checked later in validateResponse.
					if (operator == null)
					{
						operator = node.getTextContent();
					}
					else
					{
						throw new ServerTaskException("CheckAssignmentTask.parseAssignmentNode - multiple operators");
					}
					
					parsed = true;
				}
				else
				{
					if ("organization_id".equalsIgnoreCase(nodeName))
					{
						if (orgKey == null)
						{
							orgKey = node.getTextContent();
						}
						else
						{
							throw new ServerTaskException("CheckAssignmentTask.parseAssignmentNode - multiple organization IDs");
						}
						
						parsed = true;
					}
					else
					{
						if ("organization_name".equalsIgnoreCase(nodeName))
						{
							if (orgName == null)
							{
								orgName = node.getTextContent();
							}
							else
							{
								throw new ServerTaskException("CheckAssignmentTask.parseAssignmentNode - multiple organization names");
							}
							
							parsed = true;
						}
					}
				}
			}
		}

		return( parsed );
	}
	

	private void parseStatusId(String rawStatusId)
		throws ServerTaskException
	{
		// For example, status_id 2 maps to AssignmentPending. A second status_id, or any value
		// other than exactly 1, 2 or 3 (such as 4 or " 2"), throws.
		if (assignmentStatus == AssignmentStatus.Unknown)
		{
			if ("1".equalsIgnoreCase(rawStatusId))
			{
				assignmentStatus = AssignmentStatus.NotAssigned;
			}
			else
			{
				if ("2".equalsIgnoreCase(rawStatusId))
				{
					assignmentStatus = AssignmentStatus.AssignmentPending;
				}
				else if ("3".equalsIgnoreCase(rawStatusId))
				{
					assignmentStatus = AssignmentStatus.Assigned;
				}
				else
				{
					throw new ServerTaskException("CheckAssignmentTask.parseStatusId - unrecognized status ID:" +
						rawStatusId);
				}
			}
		}
		else
		{
			throw new ServerTaskException("CheckAssignmentTask.parseStatusId - multiple status IDs");
		}
	}


	private void processResponse()
		throws ServerTaskException
	{
		ApplicationState newState;
		ApplicationState currentState = FormsApplication.getState();
		// A not-assigned answer needs no operator or organization, so validation is skipped on
		// this path.
		if (assignmentStatus == AssignmentStatus.NotAssigned)
		{
			switch (currentState)
			{
				// If the app is already not assigned, or is signing up or requesting an
				// assignment, it returns before any update, leaving the state and the store
				// untouched.
				case NOT_ASSIGNED:
				case SIGNING_UP:
				case REQUEST_ASSIGNMENT:
					// Consistent with current state
					return;

				case ASSIGNMENT_PENDING:
				case ASSIGNED:
				// From ASSIGNMENT_PENDING, ASSIGNED or any other state, the server's not-assigned
				// answer wins and the app falls back to NOT_ASSIGNED.
				default:
					newState = ApplicationState.NOT_ASSIGNED;
			}
		}
		else
		{
			newState = validateResponse();
		}

		
		// True when the app was already pending for the same organization key, for example stored
		// key 42 and response key 42; TextUtils.equals also treats two nulls as equal. Such a
		// repeat check must not reset the activity stack even if updateState reports a change.
		boolean reentrantAssignmentPending = ((newState == ApplicationState.ASSIGNMENT_PENDING) &&
			(currentState == ApplicationState.ASSIGNMENT_PENDING) &&
			TextUtils.equals(orgKey, FormsApplication.getOrgKey()));

		// The stored email is passed back unchanged, since the response does not carry one.
		String email = FormsApplication.getEmailAddress();
		boolean stateChanged =
			FormsApplication.updateState(newState, operator, email, orgKey, orgName);
		// The assignment ended: the organization's data goes with it.
		if (newState == ApplicationState.NOT_ASSIGNED)
		{
			FormStore.getInstance().reset();
		}

		// The activity stack is reset only when the state actually changed and this is not a
		// repeat pending check for the same organization.
		if (stateChanged && !reentrantAssignmentPending)
		{
			FormsApplication.resetActivityStack();
		}
	}


	/**
	 * Requires a non-blank operator, organization key and organization name, then maps the status.
	 * Unknown, meaning no status_id element was present, is rejected with the missing status
	 * message.
	 */
	private ApplicationState validateResponse()
		throws ServerTaskException
	{
		// Operator, organization key and name checks
		if ((operator == null) || (operator.trim().length() == 0))
		{
			throw new ServerTaskException("CheckAssignmentTask.processResponse - missing operator in response");
		}

		if ((orgKey == null) || (orgKey.trim().length() == 0))
		{
			throw new ServerTaskException("CheckAssignmentTask.processResponse - missing organization ID in response");
		}

		if ((orgName == null) || (orgName.trim().length() == 0))
		{
			throw new ServerTaskException("CheckAssignmentTask.processResponse - missing organization name in response");
		}

		// Status check.
		ApplicationState state;
		switch (assignmentStatus)
		{
			case AssignmentPending:
				state = ApplicationState.ASSIGNMENT_PENDING;
				break;

			case Assigned:
				state = ApplicationState.ASSIGNED;
				break;

			default:
				throw new ServerTaskException("CheckAssignmentTask.processResponse - missing status ID in response");
		}

		return( state );
	}
}
