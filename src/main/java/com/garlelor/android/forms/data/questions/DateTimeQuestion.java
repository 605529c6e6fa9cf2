/*
 * Declares the DATE_TIME question type: getType reports Type.DATE_TIME, and createAnswer creates a
 * DateTimeAnswer tied to this question, the given parent data node and the answer listener.
 */
package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.DateTimeAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

public class DateTimeQuestion extends Question {
    DateTimeQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }


    @Override
    public Type getType() {
        return Type.DATE_TIME;
    }


    @Override
    public DateTimeAnswer createAnswer(DataModelNode parent, AnswerListener answerListener) {
        return new DateTimeAnswer(this, parent, answerListener);
    }
}
