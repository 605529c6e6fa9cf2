/*
 * Presents a selection question as one button labelled with the current choice. Tapping it opens
 * SelectQuestionActivity with only the answer's path, so the choice itself is made elsewhere, and
 * answer changes relabel the button on the UI thread.
 */
package com.garlelor.android.forms.controllers;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.SelectAnswer;
import com.garlelor.android.forms.ui.BaseActivity;
import com.garlelor.android.forms.ui.FormTrackingActivity;
import com.garlelor.android.forms.ui.SelectQuestionActivity;

public class SelectQuestionController extends QuestionController {
    private SelectAnswer answer;
    protected Button button;

    public SelectQuestionController(SelectAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    public SelectAnswer getAnswer() {
        return answer;
    }

    public View createView(FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        final View answerView = View.inflate(activity, R.layout.select_answer_view, null);
        button = (Button) answerView.findViewById(R.id.SelectAnswerButton);
        // The label is set before the listener is attached, so the button shows the stored choice
        // or the empty prompt as soon as it is built.
        updateButtonText();

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSelectActivity();
            }
        });

        return createView(activity, answerView);
    }

    public void answerChanged(Answer answer) {
        // The relabel is queued onto the UI thread and skipped while button is null, which it
        // stays until createView has run.
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                if (button != null) {
                    updateButtonText();
                }
            }
        });
    }

    protected void updateReadonly(boolean readonly) {
        button.setEnabled(!readonly);
    }

    private void startSelectActivity() {
        Intent intent = new Intent(activity, SelectQuestionActivity.class);
        // Only the answer's path goes into the intent, not the answer object.
        intent.putExtra(SelectQuestionActivity.INTENT_EXTRA_ANSWER_PATH_KEY, answer.getPath());
        activity.startActivity(intent);
    }

    private void updateButtonText() {
        // Without an answer the select_answer_empty string is shown instead of an empty label.
        if (answer.hasAnswer()) {
            button.setText(answer.getDisplayableAnswer());
        } else {
            button.setText(R.string.select_answer_empty);
        }
    }
}
