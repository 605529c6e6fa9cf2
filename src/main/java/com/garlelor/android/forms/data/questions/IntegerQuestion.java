/*
 * Declares the INTEGER question type: getType reports Type.INTEGER, and createAnswer creates an
 * IntegerAnswer tied to this question, the given parent data node and the answer listener.
 */
package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.IntegerAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

public class IntegerQuestion extends Question {
    IntegerQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }


    @Override
    public Type getType() {
        return Type.INTEGER;
    }


    @Override
    public IntegerAnswer createAnswer(DataModelNode parent, AnswerListener answerListener) {
        return new IntegerAnswer(this, parent, answerListener);
    }
}
