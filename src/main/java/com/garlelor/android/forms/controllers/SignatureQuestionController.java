/*
 * Lets the user capture a signature and look at a captured one, using two buttons that start
 * SignatureCaptureActivity and ImageViewActivity, each given only the answer's path. The view
 * button is visible only while the answer holds a value. Its visibility is worked out once the
 * view is built and again on each answer change. Readonly mode disables both buttons.
 */
package com.garlelor.android.forms.controllers;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.SignatureAnswer;
import com.garlelor.android.forms.ui.BaseActivity;
import com.garlelor.android.forms.ui.FormTrackingActivity;
import com.garlelor.android.forms.ui.ImageViewActivity;
import com.garlelor.android.forms.ui.SignatureCaptureActivity;

public class SignatureQuestionController extends QuestionController {
    private SignatureAnswer answer;

    private Button captureButton;
    private Button viewButton;

    public SignatureQuestionController(SignatureAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    public SignatureAnswer getAnswer() {
        return answer;
    }

    public View createView(FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        final View answerView = View.inflate(activity, R.layout.signature_answer_view, null);

        captureButton = (Button) answerView.findViewById(R.id.SignatureAnswerCaptureButton);
        captureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                captureSignature();
            }
        });

        viewButton = (Button) answerView.findViewById(R.id.SignatureAnswerViewButton);
        viewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewSignature();
            }
        });

        View v = createView(activity, answerView);
        // Set after the base createView returns, so a form opened with a stored signature shows
        // the view button at once, and an empty answer hides it.
        updateButtonVisibility();
        return v;
    }

    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // Nothing is refreshed until a view exists, and updateButtonVisibility also
                // tolerates a null viewButton.
                if (view != null) {
                    updateButtonVisibility();
                }
            }
        });
    }

    protected void updateReadonly(boolean readonly) {
        // Either button is null until createView has run, so each is checked before use.
        if (captureButton != null) {
            captureButton.setEnabled(!readonly);
        }
        if (viewButton != null) {
            viewButton.setEnabled(!readonly);
        }
    }

    private void updateButtonVisibility() {
        if (viewButton != null) {
            // GONE rather than INVISIBLE, so the hidden button takes no room in the layout.
            viewButton.setVisibility(answer.hasAnswer() ? View.VISIBLE : View.GONE);
        }
    }

    private void captureSignature() {
        Intent intent = new Intent(activity, SignatureCaptureActivity.class);
        intent.putExtra(SignatureCaptureActivity.INTENT_EXTRA_ANSWER_PATH_KEY, answer.getPath());
        // Started with plain startActivity, so no result comes back here; the view button only
        // updates through answerChanged.
        activity.startActivity(intent);
    }

    private void viewSignature() {
        Intent intent = new Intent(activity, ImageViewActivity.class);
        intent.putExtra(ImageViewActivity.INTENT_EXTRA_ANSWER_PATH_KEY, answer.getPath());
        // The image viewer gets the same answer path as the capture screen.
        activity.startActivity(intent);
    }
}
