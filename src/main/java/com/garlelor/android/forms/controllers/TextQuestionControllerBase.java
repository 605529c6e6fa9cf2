/*
 * Shared base for questions answered by typing into a single EditText, with an optional speech
 * button. Subclasses supply the input type and convert between the answer and its text. The base
 * keeps the two in step both ways: afterTextChanged writes typed text into the answer, and
 * updateEditText writes the answer back into the field. Speech input starts through the activity's
 * tracked start, and activityResult passes the recognised phrases through the same setAnswerText
 * path as typing. Whether the device can recognise speech is checked once and cached for all
 * instances.
 */
package com.garlelor.android.forms.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.ui.FormActivityListener;
import com.garlelor.android.forms.ui.FormTrackingActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

abstract class TextQuestionControllerBase extends QuestionController implements TextWatcher, FormActivityListener {
    protected EditText editText;
    private ImageButton speechButton;
    /**
     * Static and filled on first use: null means the package manager has not been asked yet; after
     * that, every text controller reuses the answer.
     */
    private static Boolean deviceSupportsSpeechRecognition;

    protected TextQuestionControllerBase(Answer answer) {
        super(answer);
    }

    public View createView(FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        // Assigned first, because the speech launch and the failure toast both use this activity.
        this.activity = activity;

        final View answerView = View.inflate(activity, R.layout.text_answer_view, null);
        editText = (EditText) answerView.findViewById(R.id.TextAnswer);
        Utils.assertTrue(editText != null);
        // The field is filled from the answer before this controller registers as a watcher, so
        // the initial setText does not feed back into setAnswerText.
        updateEditText();
        editText.setInputType(getInputType());
        configureAnswerWidget(editText);
        editText.addTextChangedListener(this);

        speechButton = (ImageButton) answerView.findViewById(R.id.SpeechButton);
        if (supportsSpeech(activity)) {
            this.speechButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startSpeechRecognition();
                }
            });
        } else {
            speechButton.setVisibility(View.GONE);
        }

        return createView(activity, answerView);
    }

    public void afterTextChanged(Editable s) {
        String old = getAnswerText();
        // Null and empty count as the same, so clearing a field whose answer is already null
        // writes nothing.
        if ((s == null || s.length() == 0) && (old == null || old.length() == 0)) {
            // both empty, nothing to do
        } else if (s != null && old != null && old.equals(s.toString())) {
            // values are already equal, nothing to do
        } else {
            // normal case where values are different
            try {
                setAnswerText(s == null ? null : s.toString());
            } catch (ParseException e) {
                // When the subclass cannot parse the text, the field is reset to the stored
                // answer; that setText fires afterTextChanged again, which then finds equal values
                // and stops.
                updateEditText();
            }
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //noop
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //noop
    }

    protected void configureAnswerWidget(EditText editText) { /* intentional noop */ }

    protected void updateEditText() {
        String text = getAnswerText();
        // TextUtils.equals compares content, so setText, and the watcher callback it triggers,
        // only happens when the text really differs.
        if (!TextUtils.equals(text, this.editText.getText())) {
            this.editText.setText(text == null ? "" : text);
        }
    }

    protected void updateReadonly(boolean readonly) {
        editText.setEnabled(!readonly);
        // TYPE_NULL keeps the soft keyboard away. Leaving readonly restores the subclass's input
        // type. A multi-line type is kept, since TYPE_NULL would make the field single-line; being
        // disabled keeps the keyboard away too.
        int inputType = getInputType();
        editText.setInputType(readonly && (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0 ? InputType.TYPE_NULL : inputType);
        speechButton.setEnabled(!readonly);
    }

    @Override protected void focusOnAnswerInput() {
        // Used by the base controller to put the cursor in this question's field.
        editText.requestFocus();
    }

    protected abstract int getInputType();

    protected abstract String getAnswerText();

    protected abstract void setAnswerText(String value) throws ParseException;

    protected boolean supportsSpeech(Context context) {
        if (deviceSupportsSpeechRecognition == null) {
            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
            // An empty list means no activity on the device can resolve the speech intent, and the
            // speech button is then hidden.
            deviceSupportsSpeechRecognition = list.size() > 0;
        }

        return deviceSupportsSpeechRecognition;
    }

    private void startSpeechRecognition() {
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The question title is used as the prompt shown by the recogniser.
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getAnswer().getTitle());

        // The tracked start registers this controller and its answer, so the recogniser's result
        // is delivered to activityResult.
        activity.startAndTrackActivity(intent, this, getAnswer());
    }

    public void activityResult(int resultCode, Intent data, Context context, Answer answer) {
        // A cancelled or failed recognition returns silently; only RESULT_OK is looked at.
        if (resultCode == Activity.RESULT_OK) {
            // use the first result that can be set without error
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null) {
                // Phrases are tried in the recogniser's order: one that setAnswerText rejects is
                // logged and the next one is tried.
                for (String text : results) {
                    try {
                        setAnswerText(text);
                        return;
                    } catch (Exception e) {
                        FormsLog.logInfo(getClass().getName(), "Failed to set answer to '" + text + "' from voice");
                    }
                }
            }

            // Reached when no phrase was accepted or the result list was missing.
            Toast.makeText(activity, R.string.voice_recognition_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
