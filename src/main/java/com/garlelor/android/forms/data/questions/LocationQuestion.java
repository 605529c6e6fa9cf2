/*
 * Location question that reads an AutoResolve flag from the ProtoQuestion when built, exposes it
 * through autoResolve(), creates LocationAnswer objects, and always records the flag in the extra
 * attributes it returns.
 */
package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.LocationAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

public class LocationQuestion extends Question {
    public static final String AUTO_RESOLVE_ATTRIBUTE_NAME = "AutoResolve";
    private boolean autoResolve;

    LocationQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
        String resolve = protoQuestion.getExtraAttribute(AUTO_RESOLVE_ATTRIBUTE_NAME);
        // Boolean.parseBoolean accepts only "true" in any case; a missing attribute or "yes" gives
        // false.
        autoResolve = Boolean.parseBoolean(resolve);
    }


    @Override
    public Type getType() {
        return Type.LOCATION;
    }


    @Override
    public LocationAnswer createAnswer(DataModelNode parent, AnswerListener answerListener) {
        return new LocationAnswer(this, parent, answerListener);
    }


    public boolean autoResolve() {
        return autoResolve;
    }


    @Override
    public HashMap<String, String> getExtraAttributes() {
        // The flag is written back even when false, so the returned map always holds an
        // AutoResolve entry.
        HashMap<String, String> attrs = getNonNullExtraAttributes();
        attrs.put(AUTO_RESOLVE_ATTRIBUTE_NAME, Boolean.toString(autoResolve));
        return attrs;
    }
}
