/*
 * Declares the PHONE_NUMBER question type: getType reports Type.PHONE_NUMBER, and createAnswer
 * creates a PhoneNumberAnswer tied to this question, the given parent data node and the answer
 * listener.
 */
package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.PhoneNumberAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

public class PhoneNumberQuestion extends Question {
    PhoneNumberQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }


    @Override
    public Type getType() {
        return Type.PHONE_NUMBER;
    }


    @Override
    public PhoneNumberAnswer createAnswer(DataModelNode parent, AnswerListener answerListener) {
        return new PhoneNumberAnswer(this, parent, answerListener);
    }
}
