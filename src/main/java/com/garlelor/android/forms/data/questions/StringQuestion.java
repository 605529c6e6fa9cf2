package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.StringAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

/**
 * Represents a question that expects a simple string response from the user.
 */
public class StringQuestion extends Question {

	/** The name of the attribute for StringQuestion that indicates multi-line can be specified as an extra attribute */
	public static final String MULTI_LINE_ATTRIBUTE_NAME = "MultiLine";
	
	/** Whether the question should allow multiple lines via a more complex input field */
	private boolean isMultiLine;
	
	StringQuestion(ProtoQuestion proto) {
		super(proto);
		// Multi-line stays off unless the proto's MultiLine extra attribute counts as true.
		this.isMultiLine = proto.isExtraAttributeTrue(MULTI_LINE_ATTRIBUTE_NAME);
	}
	
	@Override
	public Question.Type getType() {
		return Question.Type.STRING;
	}

	@Override
	public StringAnswer createAnswer(DataModelNode parentNode, AnswerListener answerListener) {
		return new StringAnswer(this, parentNode, answerListener);
	}
	
	/**
	 * MultiLine=true is added only for multi-line questions. A single-line question returns the
	 * base attributes unchanged, so a false value is never written out.
	 */
	@Override
	public HashMap<String, String> getExtraAttributes() {
		HashMap<String, String> attributes;
		if (!this.isMultiLine) {
			attributes = super.getExtraAttributes();
		} else {
			// The non-null variant is used because the flag is put into the map straight after.
			attributes = getNonNullExtraAttributes();
			attributes.put(MULTI_LINE_ATTRIBUTE_NAME, Boolean.TRUE.toString());
		}
		
		return attributes;
	}
	
	/**
	 * Whether the question should allow multiple lines via a more complex input field.
	 * @return Whether the question should allow multiple lines via a more complex input field.
	 */
	public boolean isMultiLine() {
		return this.isMultiLine;
	}
	
}
