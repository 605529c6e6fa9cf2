/*
 * Declares the DECIMAL question type: getType reports Type.DECIMAL, and createAnswer creates a
 * DecimalAnswer tied to this question, the given parent data node and the answer listener.
 */
package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.DecimalAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

public class DecimalQuestion extends Question {
    DecimalQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }


    @Override
    public Type getType() {
        return Type.DECIMAL;
    }


    @Override
    public DecimalAnswer createAnswer(DataModelNode parent, AnswerListener answerListener) {
        return new DecimalAnswer(this, parent, answerListener);
    }
}
