/*
 * Links the BOOLEAN question type to its answer class: getType reports Type.BOOLEAN and
 * createAnswer builds a BooleanAnswer from this question, the parent data node and the listener.
 */
package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.BooleanAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

public class BooleanQuestion extends Question {
    BooleanQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }


    @Override
    public Type getType() {
        return Type.BOOLEAN;
    }


    @Override
    public BooleanAnswer createAnswer(DataModelNode parent, AnswerListener answerListener) {
        return new BooleanAnswer(this, parent, answerListener);
    }
}
