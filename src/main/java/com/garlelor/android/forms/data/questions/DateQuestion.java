/*
 * Declares the DATE question type: getType reports Type.DATE, and createAnswer creates a
 * DateAnswer tied to this question, the given parent data node and the answer listener.
 */
package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.DateAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

public class DateQuestion extends Question {
    DateQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }


    @Override
    public Type getType() {
        return Type.DATE;
    }


    @Override
    public DateAnswer createAnswer(DataModelNode parent, AnswerListener answerListener) {
        return new DateAnswer(this, parent, answerListener);
    }
}
