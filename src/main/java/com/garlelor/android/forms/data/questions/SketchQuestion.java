package com.garlelor.android.forms.data.questions;

import com.garlelor.android.forms.data.Resource;
import com.garlelor.android.forms.data.ResourceStore;
import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.SketchAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

/**
 * Represents a sketch question, which allows the user to draw on a canvas.
 */
public class SketchQuestion extends ImageQuestionBase {

	/** The extra attribute name with the id of the background image, if any */
	public static final String BACKGROUND_RESOURCE_ATTRIBUTE_NAME = "backgroundResource";
	
	/** The identifier of the resource that contains the background image, or null if no background image */
	private String backgroundResourceIdentifier;

	/**
	 * The background identifier is read once here from the proto's extra attributes, and the base
	 * class handles the rest of the proto.
	 */
	SketchQuestion(ProtoQuestion proto) {
		super(proto);
		this.backgroundResourceIdentifier = proto.getExtraAttribute(BACKGROUND_RESOURCE_ATTRIBUTE_NAME);
	}
	
	@Override
	public Question.Type getType() {
		return Question.Type.SKETCH;
	}

	@Override
	public HashMap<String, String> getExtraAttributes() {
		// The background is written back beside the image flags, so it survives being stored.
		HashMap<String, String> attrs = super.getExtraAttributes();
		if (backgroundResourceIdentifier != null) {
			attrs.put(BACKGROUND_RESOURCE_ATTRIBUTE_NAME, backgroundResourceIdentifier);
		}
		return attrs;
	}

	@Override
	public SketchAnswer createAnswer(DataModelNode parentNode, AnswerListener answerListener) {
		return new SketchAnswer(this, parentNode, answerListener);
	}
	
	/**
	 * Gets the resource of the background image, if any.
	 * @return The resource of the background image, or null if no background image.
	 */
	public Resource getBackgroundResource() {
		// The store is asked on every call, not at construction, so the result is whatever the
		// shared ResourceStore holds at that moment.
		return ResourceStore.getInstance().getResource(backgroundResourceIdentifier);
	}
}
