/*
 * Time-only variant of the shared date/time controller. It turns off the date part, turns on the
 * time part, and reads and writes the answer as a Date. Answer changes refresh the displayed time
 * on the UI thread once the view exists.
 */
package com.garlelor.android.forms.controllers;

import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.TimeAnswer;
import com.garlelor.android.forms.ui.BaseActivity;

import java.util.Date;

public class TimeQuestionController extends DateTimeControllerBase {
    private TimeAnswer answer;

    public TimeQuestionController(TimeAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                if (view != null) {
                    updateTime();
                }
            }
        });
    }

    public TimeAnswer getAnswer() {
        return answer;
    }

    @Override
    protected boolean showDate() {
        // The value is still a full Date, but only its time part is offered here.
        return false;
    }

    @Override
    protected boolean showTime() {
        return true;
    }

    @Override
    protected Date getAnswerValue() {
        // The Date is passed straight through to and from the TimeAnswer, with no conversion.
        return answer.getAnswer();
    }

    @Override
    protected void setAnswerValue(Date value) {
        answer.setAnswer(value);
    }
}
