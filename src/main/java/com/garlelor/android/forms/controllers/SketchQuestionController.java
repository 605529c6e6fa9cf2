/*
 * Handles a sketch question with a capture button and a view button. They start
 * SketchCaptureActivity and ImageViewActivity respectively, and both are handed only the answer's
 * path. The view button is shown only when the answer has a value, and is refreshed right after
 * the view is built and on each answer change, which is queued onto the UI thread. Readonly mode
 * disables both buttons.
 */
package com.garlelor.android.forms.controllers;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.SketchAnswer;
import com.garlelor.android.forms.ui.BaseActivity;
import com.garlelor.android.forms.ui.FormTrackingActivity;
import com.garlelor.android.forms.ui.ImageViewActivity;
import com.garlelor.android.forms.ui.SketchCaptureActivity;

public class SketchQuestionController extends QuestionController {
    private SketchAnswer answer;

    private Button captureButton;
    private Button viewButton;

    public SketchQuestionController(SketchAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    public SketchAnswer getAnswer() {
        return answer;
    }

    public View createView(FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        final View answerView = View.inflate(activity, R.layout.sketch_answer_view, null);

        captureButton = (Button) answerView.findViewById(R.id.SketchAnswerCaptureButton);
        captureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                captureSketch();
            }
        });

        viewButton = (Button) answerView.findViewById(R.id.SketchAnswerViewButton);
        viewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewSketch();
            }
        });

        View v = createView(activity, answerView);
        // Runs after the base createView, so the view button matches the stored answer before the
        // view is first displayed.
        updateButtonVisibility();
        return v;
    }

    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // The refresh waits until a view exists; before that, nothing on screen needs
                // updating.
                if (view != null) {
                    updateButtonVisibility();
                }
            }
        });
    }

    protected void updateReadonly(boolean readonly) {
        // Both buttons stay null until createView assigns them, hence the checks.
        if (captureButton != null) {
            captureButton.setEnabled(!readonly);
        }
        if (viewButton != null) {
            viewButton.setEnabled(!readonly);
        }
    }

    private void updateButtonVisibility() {
        if (viewButton != null) {
            // With no sketch stored, the view button is removed from the layout (GONE) instead of
            // being left as a blank gap.
            viewButton.setVisibility(answer.hasAnswer() ? View.VISIBLE : View.GONE);
        }
    }

    private void captureSketch() {
        Intent intent = new Intent(activity, SketchCaptureActivity.class);
        intent.putExtra(SketchCaptureActivity.INTENT_EXTRA_ANSWER_PATH_KEY, answer.getPath());
        // No result is awaited; a new sketch shows up here only through answerChanged.
        activity.startActivity(intent);
    }

    private void viewSketch() {
        Intent intent = new Intent(activity, ImageViewActivity.class);
        intent.putExtra(ImageViewActivity.INTENT_EXTRA_ANSWER_PATH_KEY, answer.getPath());
        activity.startActivity(intent);
    }
}
