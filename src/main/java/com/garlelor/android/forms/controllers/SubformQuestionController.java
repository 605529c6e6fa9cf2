/*
 * Represents a subform as a single button that opens RepeatQuestionActivity on the first entry of
 * a repeat answer. The activity is given that entry's path, the answer's title and a flag saying
 * whether validation has been requested. The button shows a summary of entry 0 when there is text
 * to show, and a generic label otherwise. Once updateValidation has run, every later opening asks
 * the subform to validate as well.
 */
package com.garlelor.android.forms.controllers;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.RepeatAnswer;
import com.garlelor.android.forms.ui.BaseActivity;
import com.garlelor.android.forms.ui.FormTrackingActivity;
import com.garlelor.android.forms.ui.RepeatQuestionActivity;

public class SubformQuestionController extends QuestionController {
    private RepeatAnswer answer;
    private Button openButton;
    // Set once validation has been requested; passed on to the subform activity.
    private boolean validating;

    public SubformQuestionController(RepeatAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                if (view != null) {
                    setButtonText();
                }
            }
        });
    }

    public RepeatAnswer getAnswer() {
        return answer;
    }

    public View createView(FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        final View answerView = View.inflate(activity, R.layout.subform_answer_view, null);

        openButton = (Button) answerView.findViewById(R.id.SubformAnswerOpenButton);
        setButtonText();
        openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startEditActivity();
            }
        });

        return createView(activity, answerView);
    }

    @Override public boolean updateValidation() {
        // The flag is set before delegating and is not cleared anywhere in this class, so it stays
        // true for the life of the controller.
        validating = true;

        return super.updateValidation();
    }

    @Override protected void updateReadonly(boolean readonly) {
        openButton.setEnabled(!readonly);
    }

    private void setButtonText() {
        // Index 0, because this controller only ever opens and summarises the first entry.
        String text = answer.getAnswerSummary(0);
        // A null, empty or whitespace-only summary such as "  " falls back to the
        // subform_question_open label.
        if (text == null || text.trim().length() == 0) {
            openButton.setText(R.string.subform_question_open);
        } else {
            openButton.setText(text);
        }
    }

    private void startEditActivity() {
        Intent intent = new Intent(activity, RepeatQuestionActivity.class);
        intent.putExtra(RepeatQuestionActivity.INTENT_EXTRA_ANSWER_PATH_KEY, answer.getPath(0));
        intent.putExtra(RepeatQuestionActivity.INTENT_EXTRA_ANSWER_TITLE_KEY, answer.getTitle());
        // The flag is read at click time, so a validation requested after the view was built still
        // reaches the subform.
        intent.putExtra(RepeatQuestionActivity.INTENT_EXTRA_VALIDATING_KEY, validating);
        activity.startActivity(intent);
    }
}
