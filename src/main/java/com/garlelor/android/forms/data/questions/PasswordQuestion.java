/*
 * Declares the PASSWORD question type: getType reports Type.PASSWORD, and createAnswer creates a
 * PasswordAnswer tied to this question, the given parent data node and the answer listener.
 */
package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.PasswordAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

public class PasswordQuestion extends Question {
    PasswordQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }


    @Override
    public Type getType() {
        return Type.PASSWORD;
    }


    @Override
    public PasswordAnswer createAnswer(DataModelNode parent, AnswerListener answerListener) {
        return new PasswordAnswer(this, parent, answerListener);
    }
}
