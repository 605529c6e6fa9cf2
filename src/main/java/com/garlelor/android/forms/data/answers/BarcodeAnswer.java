/*
 * Holds a barcode response as a plain string that is saved and parsed unchanged. All changes go
 * through setAnswer, which marks the answer dirty and notifies listeners only when the value
 * really differs. An empty string counts as no answer.
 */
package com.garlelor.android.forms.data.answers;

import android.content.Context;
import android.text.TextUtils;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.BarcodeQuestionController;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.questions.BarcodeQuestion;

import java.text.ParseException;

/**
 * Used to hold the response to a barcode question. Stores the data as a string.
 * 
 *
 */
public class BarcodeAnswer extends Answer 
{
	private BarcodeQuestion question;
	private String answer;
	
	public BarcodeAnswer(BarcodeQuestion question, DataModelNode parent, AnswerListener listener)
	{
		super(parent, listener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	@Override
	public BarcodeQuestion getQuestion() 
	{
		return question;
	}

	@Override
	public boolean hasAnswer() 
	{
		return !TextUtils.isEmpty(answer);
	}
	
	@Override
	public void clearAnswer()
	{
		setAnswer(null);
	}

	public String getAnswer()
	{
		return answer;
	}
	
	public void setAnswer(String s)
	{
		// Null-safe inequality test: setting "A" over "A", or null over null, changes nothing and
		// notifies no one. Setting "" over null does count as a change.
		boolean changed = (answer == null ? s != null : (s == null || !answer.equals(s)));
		if (changed)
		{
			answer = s;
			answerChanged();
		}
	}

	@Override
	public String getSavableAnswer() 
	{
		return answer;
	}

	@Override
	public void parseAnswer(String answerString) throws ParseException 
	{
		setAnswer(answerString);		
	}

	@Override
	public void clone(Answer from, Context context)
	{
		// Throws ClassCastException if the source is not a BarcodeAnswer. Copying the value may
		// notify listeners before the base class copies the stamps and the initial-value flag.
		BarcodeAnswer other = (BarcodeAnswer)from;
		setAnswer(other.answer);
		super.clone(from, context);
	}

	@Override
	public BarcodeQuestionController createController() 
	{
		return new BarcodeQuestionController(this);
	}
}
