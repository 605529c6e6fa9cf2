/*
 * Callbacks for a state check's success, failure or opening of settings.
 */
package com.garlelor.android.forms.ui;

interface ApplicationStateDialogListener {

	void stateChangeSucceeded();
	
	void stateChangeFailed();
	
	void settingsActivityStarted();
}
