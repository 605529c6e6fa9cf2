/*
 * Base for server tasks that announce their progress as broadcast intents. A subclass supplies run
 * and getCategory, and from run it reports progress through started, succeeded or one of the
 * failed overloads. Each broadcast carries the subclass's category, so a receiver filtering on
 * that category hears only that kind of task. started records startTime, which getRunningTime
 * reads to add the elapsed milliseconds to the log lines; if started was not called first, the
 * time is simply left off.
 */
package com.garlelor.android.forms.net;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.garlelor.android.forms.FormsLog;

import java.util.Date;

/**
 * Abstract base class for all the Android server tasks.
 */
abstract public class ServerTask implements Parcelable {

	/** Constant for start task broadcast. */
	public static final String ACTION_TASK_STARTED = "com.garlelor.android.forms.ACTION_TASK_STARTED";

	/** Constant for success task broadcast. */
	public static final String ACTION_TASK_SUCCEEDED 
			= "com.garlelor.android.forms.ACTION_TASK_SUCCEEDED";

	/** Constant for failed task broadcast. */
	public static final String ACTION_TASK_FAILED = "com.garlelor.android.forms.ACTION_TASK_FAILED";
	
	/** Time server task started at. */
	private Date startTime;
	
	/** Returns the category. */
	abstract protected String getCategory();

	/**
	 * Runs the task.
	 * 
	 * @param serverConnector - Intent based server connector.
	 */
	abstract public void run(ServerConnector serverConnector);
	
	/**
	 * Returns 0, the Parcelable value for contents with no special objects such as file
	 * descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
	}
	
	protected void started(ServerConnector serverConnector) {
		// Set before anything else so that the later succeeded or failed log lines can report a
		// running time.
		startTime = new Date();
		FormsLog.logInfo(getClass().getName(), "started");
		Intent intent = new Intent(ACTION_TASK_STARTED);
		// The category is what lets receivers tell this task's broadcasts from those of other
		// tasks that use the same three actions.
		intent.addCategory(getCategory());
		serverConnector.sendBroadcast(intent);
	}

	protected void succeeded(ServerConnector serverConnector) {
		FormsLog.logInfo(getClass().getName(), "succeeded" + getRunningTime());
		Intent intent = new Intent(ACTION_TASK_SUCCEEDED);
		intent.addCategory(getCategory());
		serverConnector.sendBroadcast(intent);
	}
	
	protected void failed(ServerConnector serverConnector) {
		// The failure broadcast is sent before the log call, so receivers hear of the failure
		// before any logging work is done.
		Intent intent = new Intent(ACTION_TASK_FAILED);
		intent.addCategory(getCategory());
		serverConnector.sendBroadcast(intent);
		FormsLog.logErrorLocally(getClass().getName(), "", "failed" +  getRunningTime());
	}
	
	protected void failed(ServerConnector serverConnector, Exception exception) {
		// Each detailed overload first sends the plain failure broadcast through this method and
		// then logs the exception, error or text with the running time.
		failed(serverConnector);
		FormsLog.logError(serverConnector, 
				getClass().getName(), "failed" + getRunningTime(), exception);
	}
	
	protected void failed(ServerConnector serverConnector, Error error) {
		failed(serverConnector);
		FormsLog.logError(serverConnector, 
				getClass().getName(), "failed" +  getRunningTime(), error);
	}
	
	protected void failed(ServerConnector serverConnector, String exceptionString) {
		failed(serverConnector);
		FormsLog.logError(serverConnector, 
				getClass().getName(), "failed" + getRunningTime(), exceptionString);
	}
	
	/**
	 * Returns string indicating how long it took the task to run.
	 * 
	 * @return String
	 */
	private String getRunningTime() {	
		String runningTime;
		// startTime is null when started was never called on this object, and the message then
		// gets no time suffix.
		if (startTime == null) {
			runningTime = "";
		} else {
			// For example, a task started at 1000 ms and ending at 1250 ms gives " in 250ms", so
			// the log reads "succeeded in 250ms". The leading space is part of the returned
			// string.
			long runningTimeMs = new Date().getTime() - startTime.getTime();
			runningTime = " in " + Long.toString(runningTimeMs) + "ms";
		}
		return runningTime;
	}
	
}
