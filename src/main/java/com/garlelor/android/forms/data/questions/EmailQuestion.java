/*
 * Email question that reads one flag, ValidateFormat, from the ProtoQuestion when constructed,
 * exposes it through validateFormat(), and builds EmailAnswer instances for the data model.
 */
package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.EmailAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

public class EmailQuestion extends Question {
    public static final String EMAIL_VALIDATE_FORMAT_ATTRIBUTE_NAME = "ValidateFormat";
    private boolean validateFormat;

    EmailQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
        String vf = protoQuestion.getExtraAttribute(EMAIL_VALIDATE_FORMAT_ATTRIBUTE_NAME);
        // Only "true" in any case turns validation on; an absent attribute gives false.
        validateFormat = Boolean.parseBoolean(vf);
    }


    @Override
    public Type getType() {
        return Type.EMAIL;
    }


    @Override
    public EmailAnswer createAnswer(DataModelNode parent, AnswerListener answerListener) {
        return new EmailAnswer(this, parent, answerListener);
    }


    @Override
    public HashMap<String, String> getExtraAttributes() {
        // When validation is off nothing is added and the base map is returned as is. When it is
        // on, the flag is written back as the string "true".
        if (!validateFormat)
            return super.getExtraAttributes();
        HashMap<String, String> attrs = getNonNullExtraAttributes();
        attrs.put(EMAIL_VALIDATE_FORMAT_ATTRIBUTE_NAME, Boolean.toString(validateFormat));
        return attrs;
    }


    public boolean validateFormat() {
        return validateFormat;
    }
}
