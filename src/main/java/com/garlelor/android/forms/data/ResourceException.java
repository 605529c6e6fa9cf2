/*
 * Checked exception for resource failures; Resource throws it with no message when a stored
 * content file fails its MD5 check, after deleting that file.
 */
package com.garlelor.android.forms.data;

public class ResourceException extends Exception
{
	private static final long serialVersionUID = 7158145653613777823L;

	public ResourceException()
	{
		super();
	}

	public ResourceException(String detailMessage)
	{
		super(detailMessage);
	}

	public ResourceException(Throwable throwable)
	{
		super(throwable);
	}

	public ResourceException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
