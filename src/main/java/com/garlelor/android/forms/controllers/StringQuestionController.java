/*
 * Handles free-text questions on top of the shared text controller. It reads and writes the answer
 * as a plain string, and it switches the field between single-line and multi-line according to the
 * question's isMultiLine flag.
 */
package com.garlelor.android.forms.controllers;

import android.text.InputType;
import android.view.View;

import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.StringAnswer;
import com.garlelor.android.forms.ui.BaseActivity;
import com.garlelor.android.forms.ui.FormTrackingActivity;

public class StringQuestionController extends TextQuestionControllerBase {
    private StringAnswer answer;

    public StringQuestionController(StringAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public View createView(FormTrackingActivity activity) {
        // The base view is built first, so editText exists before the line settings are applied.
        View v = super.createView(activity);

        if (answer.getQuestion().isMultiLine()) {
            this.editText.setSingleLine(false);
            // A multi-line question shows at least three lines; a single-line one is pinned back
            // to one line.
            this.editText.setMinLines(3);
        } else {
            this.editText.setMinLines(1);
            this.editText.setSingleLine(true);
        }

        return v;
    }

    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // The refresh is skipped until the view has been built, since editText is only set
                // in createView.
                if (view != null) {
                    updateEditText();
                }
            }
        });
    }

    public StringAnswer getAnswer() {
        return answer;
    }

    protected void setAnswerText(String value) {
        // This override declares no ParseException, so any typed string is stored as it is and the
        // base class never has to reset the field.
        answer.setAnswer(value);
    }

    protected String getAnswerText() {
        return answer.getAnswer();
    }

    protected int getInputType() {
        // Also the type restored when readonly is lifted, so a multi-line question keeps its flag.
        return answer.getQuestion().isMultiLine() ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT;
    }
}
