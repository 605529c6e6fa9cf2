package com.garlelor.android.forms.net;

/**
 * User defined Exception.
 */
public class ServerTaskException extends Exception {

	/**
	 * Typical 'serialVersionUID'.
	 */
	private static final long serialVersionUID = 8605364644809427315L;

	/**
	 * Construct object with no exception msg.
	 * 
	 */
	public ServerTaskException() {
		
	}

	/**
	 * Construct object with the passed in exception msg.
	 * 
	 * @param msg Error msg text.
	 */
	public ServerTaskException(String msg) {
		super(msg);
	}

	/**
	 * Construct object with an underlying exception.
	 * 
	 * @param throwable Underlying exception.
	 */
	public ServerTaskException(Throwable throwable) {
		// The message defaults to the cause's toString(), as for any Throwable built from a cause
		// alone.
		super(throwable);
	}

	/**
	 * Construct object with the passed in exception msg.
	 * 
	 * @param msg Error msg text.
	 * @param throwable Underlying exception.
	 */
	public ServerTaskException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
		
}
