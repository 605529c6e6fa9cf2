/*
 * Binds an IntegerAnswer to the shared text-question editing flow: the base class calls back here
 * to read the value as text, to parse edited text back into the answer, and to choose a
 * signed-number input type with speech input off. Answer changes are posted to the UI thread and
 * refresh the edit box only while a view exists.
 */
package com.garlelor.android.forms.controllers;

import android.content.Context;
import android.text.InputType;

import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.IntegerAnswer;
import com.garlelor.android.forms.ui.BaseActivity;

import java.text.ParseException;

///IntegerQuestionController表示IntegerAnswer的一个界面组件
public class IntegerQuestionController extends TextQuestionControllerBase {

    public IntegerQuestionController(IntegerAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                if (view != null) {
                    updateEditText();
                }
            }
        });
    }

    @Override
    public IntegerAnswer getAnswer() {
        return answer;
    }

    @Override
    protected String getAnswerText() {
        Long answerValue = answer.getAnswer();
        // A missing value gives null text, not the string "null"; a value of 42 gives "42".
        return answerValue == null ? null : answerValue.toString();
    }

    @Override
    protected void setAnswerText(String answerText) throws ParseException {
        // parseAnswer may throw ParseException, which is passed on to the caller.
        answer.parseAnswer(answerText);
    }

    @Override
    protected int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }

    @Override
    protected boolean supportsSpeech(Context context) {
        return false;
    }

    private IntegerAnswer answer;
}
