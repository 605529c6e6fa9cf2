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

/**
 * UI for requesting a sign-up to the forms server.
 */
public class SignUpRequestActivity extends Activity implements TextWatcher {

    /**
     * The email and organization name fields are read only through getEmail() and getOrgName(),
     * which trim the text.
     */
    private EditText emailEditText;
    private EditText orgNameEditText;
    private Button submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_up_request_activity_title);
        setContentView(R.layout.sign_up_request);

        // get the User interface for editing the user's email
        emailEditText = (EditText) findViewById(R.id.SignUpRequestEmailEditText);
        // load the user email address from the global state
        // this allows this UI to start with the user's last given email address
        emailEditText.setText(FormsApplication.getEmailAddress());
        // add a listener to have the screen's button update when the text changes
        emailEditText.addTextChangedListener(this);

        // get the User interface for editing the user's organization name
        orgNameEditText = (EditText) findViewById(R.id.SignUpRequestOrgNameEditText);
        // default the organization name to the user's last-provided organization name
        orgNameEditText.setText(FormsApplication.getOrgName());
        // add a listener to have the screen's button update when the text changes
        orgNameEditText.addTextChangedListener(this);

        submitButton = (Button) findViewById(R.id.SignUpRequestSubmitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitSignUpRequest();
            }
        });
        // The saved values were set before the listeners were attached, so no afterTextChanged
        // fired for them; the button's initial state has to be computed here.
        updateButtonState();

        // This runs after the screen is built. If a sign-up is already under way, the progress
        // screen opens on top, and this screen is still usable when that one finishes.
        startChildActivity();
    }

    /**
     * isFinishing() tells a real exit apart from a configuration-change teardown. The state is
     * reset only when the user leaves without having moved it to SIGNING_UP.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // if the user is backing out of this activity, make sure the app state gets reset
        if (isFinishing() /* the user is exiting this activity */
            && FormsApplication.getState() == ApplicationState.NOT_ASSIGNED /* the sign-up request was not submitted */) {

            // reset the sign-up status
            FormsApplication.updateState(ApplicationState.NOT_ASSIGNED, null, null, null, null);
        }
    }

    // text field listener overrides

    @Override
    public void afterTextChanged(Editable s) {
        updateButtonState();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no-op
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // no-op
    }

    private String getEmail() {
        Editable e = emailEditText.getText();
        // The text is trimmed, so whitespace-only input counts as empty for the button check.
        return e != null ? e.toString().trim() : null;
    }

    private String getOrgName() {
        Editable e = orgNameEditText.getText();
        return e != null ? e.toString().trim() : null;
    }

    /**
     * This runs on every edit to either field, so the button always matches the current text.
     */
    private void updateButtonState() {
        // only enable the sign-up request button if there's both an email address and an organization name specified
        submitButton.setEnabled(!TextUtils.isEmpty(getEmail()) && !TextUtils.isEmpty(getOrgName()));
    }

    /**
     * Starts the sign-up progress screen if a sign-up is already in progress.
     */
    private void startChildActivity() {
        switch (FormsApplication.getState()) {
            case NOT_ASSIGNED:
                // the application starts here with required input for assignment
                break;
            case SIGNING_UP:
                // the user is currently in the sign-up request state
                Intent i = new Intent(this, SigningUpActivity.class);
                startActivity(i);
                break;
            // Only NOT_ASSIGNED and SIGNING_UP are expected while this screen is showing.
            default:
                // any other state is unexpected here since this is the state where the user needs to provide input
                Utils.assertError();
                break;
        }
    }

    /**
     * The state must be updated before the activity starts, because SigningUpActivity reads the
     * email and organization name from FormsApplication in its onCreate.
     */
    private void submitSignUpRequest() {
        // move the application into the sign-up state with the entered details
        FormsApplication.updateState(ApplicationState.SIGNING_UP, getEmail(), getEmail(), null, getOrgName());

        // start the sign-up activity to show the progress
        startActivity(new Intent(this, SigningUpActivity.class));
    }
}
