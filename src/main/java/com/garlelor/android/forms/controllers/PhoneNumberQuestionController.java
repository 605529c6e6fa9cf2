/*
 * Connects a PhoneNumberAnswer to the shared text-question editing flow. The answer string is
 * shown and stored with no parsing or checks in this class, the input type requests phone-number
 * entry, and speech input is turned off. Answer changes are posted to the UI thread and refresh
 * the edit box only while a view exists.
 */
package com.garlelor.android.forms.controllers;

import android.content.Context;
import android.text.InputType;

import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.PhoneNumberAnswer;
import com.garlelor.android.forms.ui.BaseActivity;

// PhoneNumberQuestionController 表示PhoneNumberAnswer的界面组件
public class PhoneNumberQuestionController extends TextQuestionControllerBase {

    public PhoneNumberQuestionController(PhoneNumberAnswer answer) {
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
    public PhoneNumberAnswer getAnswer() {
        return answer;
    }

    @Override
    protected String getAnswerText() {
        return answer.getAnswer();
    }

    @Override
    protected void setAnswerText(String answerText) {
        // Whatever text the box holds is stored as typed, including an empty string.
        answer.setAnswer(answerText);
    }

    @Override
    protected int getInputType() {
        return InputType.TYPE_CLASS_PHONE;
    }

    @Override
    protected boolean supportsSpeech(Context context) {
        return false;
    }

    //数据成员
    private PhoneNumberAnswer answer;
}
