/*
 * Declares the question kind that expects a time response, reporting TIME as its type and creating
 * a TimeAnswer bound to itself for each answer node.
 */
package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.TimeAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

/**
 * Represents a question that expects a time response from the user.
 */
public class TimeQuestion extends Question {
	
	TimeQuestion(ProtoQuestion proto) {
		super(proto);
	}
	
	@Override
	public Question.Type getType() {
		return Question.Type.TIME;
	}

	@Override
	public TimeAnswer createAnswer(DataModelNode parentNode, AnswerListener answerListener) {
		return new TimeAnswer(this, parentNode, answerListener);
	}
	
}
