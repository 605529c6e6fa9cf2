/*
 * Declares the IMAGE question type on top of the shared image settings: getType reports
 * Type.IMAGE, and createAnswer creates an ImageAnswer tied to this question, its parent node and
 * the listener.
 */
package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.ImageAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

public class ImageQuestion extends ImageQuestionBase {
    ImageQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }


    @Override
    public Type getType() {
        return Type.IMAGE;
    }


    @Override
    public ImageAnswer createAnswer(DataModelNode parent, AnswerListener answerListener) {
        return new ImageAnswer(this, parent, answerListener);
    }
}
