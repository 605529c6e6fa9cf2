package com.garlelor.android.forms.data.answers;

/**
 * Implementations run after the changed answer is already marked dirty.
 */
public interface AnswerListener 
{
	/**
	 * Called every time an answer is updated.
	 * @param answer
	 */
	void answerChanged(Answer answer);
}
