/*
 * Signature question built on ImageQuestionBase: it reports Type.SIGNATURE and creates a
 * SignatureAnswer for the given node and listener, and its constructor passes straight to the
 * base.
 */
package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.SignatureAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

public class SignatureQuestion extends ImageQuestionBase {
    public Type getType() { return Type.SIGNATURE; }
    public SignatureAnswer createAnswer(DataModelNode dataModelNode, AnswerListener answerListener) {
        return new SignatureAnswer(this, dataModelNode, answerListener);
    }

    SignatureQuestion(ProtoQuestion pq) {
        super(pq);
    }
}
