/*
 * Connects a PasswordAnswer to the shared text-question editing flow. The answer string is shown
 * and stored without conversion, the edit box masks typed characters through a password
 * transformation and a password input type, and speech input is turned off. Answer changes are
 * posted to the UI thread and refresh the edit box only while a view exists.
 */
package com.garlelor.android.forms.controllers;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.PasswordAnswer;
import com.garlelor.android.forms.ui.BaseActivity;

//PasswordQuestionController表示PasswordAnswer的界面组件。
public class PasswordQuestionController extends TextQuestionControllerBase {

    public PasswordQuestionController(PasswordAnswer answer) {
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
    public PasswordAnswer getAnswer() {
        return answer;
    }

    @Override
    protected String getAnswerText() {
        // A null answer is returned as is, and the base class decides how an empty box is shown.
        return answer.getAnswer();
    }

    @Override
    protected void setAnswerText(String answerText) {
        answer.setAnswer(answerText);
    }

//在编辑框上设置PasswordTransformationMethod
    @Override
    protected void configureAnswerWidget(EditText v) {
        // The transformation masks what is displayed only; getAnswerText and setAnswerText still
        // work with the plain string.
        v.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    protected int getInputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }

    @Override
    protected boolean supportsSpeech(Context context) {
        return false;
    }
    
    // 数据成员
    private PasswordAnswer answer;
}
