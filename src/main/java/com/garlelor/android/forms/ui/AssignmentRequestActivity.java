/*
 * Collects the operator name and organization key, and enables submit only when both, once
 * trimmed, are non-empty. Submitting stores them with the state REQUEST_ASSIGNMENT and opens the
 * pending screen. On creation, if the stored state is already REQUEST_ASSIGNMENT or
 * ASSIGNMENT_PENDING, the pending screen is opened at once on top of this one.
 */
package com.garlelor.android.forms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garlelor.android.forms.ApplicationState;
import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;

public class AssignmentRequestActivity extends Activity implements TextWatcher {

	private EditText operatorEditText;
	
	private EditText orgKeyEditText;
	
	private Button submitButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	   	super.onCreate(savedInstanceState);
	   	
	   	setTitle(R.string.assignment_request_activity_title);
	   	
	   	setContentView(R.layout.assignment_request);
	   	
	   	operatorEditText = (EditText) findViewById(R.id.AssignmentRequestOperatorEditText);
	   	operatorEditText.setText(FormsApplication.getOperatorName());
	   	// The watcher is added after setText; otherwise the initial text change would call
	   	// updateButtonState before submitButton is assigned.
	   	operatorEditText.addTextChangedListener(this);
	   	
	   	orgKeyEditText = (EditText) findViewById(R.id.AssignmentRequestOrgKeyEditText);
	   	orgKeyEditText.setText(FormsApplication.getOrgKey());
		orgKeyEditText.addTextChangedListener(this);
		
		submitButton = (Button) findViewById(R.id.AssignmentRequestSubmitButton);
	   	submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitAssignmentRequest();
			}
	   	});
			
	   	// Sets the first enabled state, since the watchers were added after the initial text was
	   	// set.
	   	updateButtonState();
	   	startChildActivity();
	}  
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing tells a real close apart from a destroy caused by a configuration change.
		// Only a close while still NOT_ASSIGNED rewrites the stored state with the four values
		// passed as null.
		if (isFinishing() && FormsApplication.getState() == ApplicationState.NOT_ASSIGNED) {
			FormsApplication.updateState(ApplicationState.NOT_ASSIGNED, null, null, null, null);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		updateButtonState();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	private String getOperatorName() {
		Editable e = operatorEditText.getText();
		// Trimming makes a field of spaces count as empty: "  " becomes "", and the submit button
		// stays disabled.
		return (e != null) ? e.toString().trim() : null;
	}

	private String getOrganizationKey() {
		Editable e = orgKeyEditText.getText();
		return (e != null) ? e.toString().trim() : null;
	}
	
	private void updateButtonState() {
		// Enabled only when neither value is null or empty. For example, "Ann" with "" gives
		// isEmpty true for the key, so the button is disabled.
		submitButton.setEnabled(! (TextUtils.isEmpty(getOperatorName())
								|| TextUtils.isEmpty(getOrganizationKey())));
	}
	
	private void startChildActivity() {
		ApplicationState state = FormsApplication.getState();
		switch (state) {
			// No assignment is in progress, so the form stays in front for the user.
			case NOT_ASSIGNED: break;
			case REQUEST_ASSIGNMENT: 
			case ASSIGNMENT_PENDING: {
				Intent intent = new Intent(this, AssignmentPendingActivity.class);
				startActivity(intent);
				break;
			}
			default: {
				Utils.assertError();
				break;
			}
		}
	}
	
	private void submitAssignmentRequest() {
		
		// The trimmed field values go in the second and fourth positions, with null passed for the
		// other two. The pending screen then reads REQUEST_ASSIGNMENT and sends the request.
		FormsApplication.updateState(ApplicationState.REQUEST_ASSIGNMENT,
				getOperatorName(), null, getOrganizationKey(), null);
										
		Intent intent = new Intent(this, AssignmentPendingActivity.class);
		startActivity(intent); 
	}
}
