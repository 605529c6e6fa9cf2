/*
 * A checked exception carrying a message and, optionally, a cause; FormStore either logs it or
 * stores its message as a form's error.
 */
package com.garlelor.android.forms.data;

/**
 * Thrown when a form, its definition, a submission or a theme is not what the code expects.
 */
public class FormException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FormException(String detailMessage)
	{
		super(detailMessage);
	}

	public FormException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
