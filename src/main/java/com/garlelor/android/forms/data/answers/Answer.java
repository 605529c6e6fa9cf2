package com.garlelor.android.forms.data.answers;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.Locator;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.QuestionController;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.Submission;
import com.garlelor.android.forms.data.XmlWriter;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.expressions.Expression;
import com.garlelor.android.forms.data.expressions.ExpressionParser;
import com.garlelor.android.forms.data.expressions.Value;
import com.garlelor.android.forms.data.questions.Question;
import com.garlelor.android.forms.data.sql.SqlEntity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * The Answer class is the abstract base class for the answers that are filled in by the user when 
 * completing a form.
 *
 */
public abstract class Answer extends SqlEntity implements DataModelNode, Value 
{
	private DataModelNode parent;
	private Expression dynamicTitle;
	private Expression dynamicDescription;
	private Expression required;
	private Expression relevant;
	private Expression readonly;
	private Expression calculated;
	private Expression calculatedInitialAnswer;
	private Expression constraint;
	
	protected Vector<AnswerListener> listeners = new Vector<AnswerListener>();
	protected boolean initialValueMayNeedSetting = true;
	protected boolean isDirty;
	
	private Location geostamp;
	private Date timestamp;
		
	private static final String GEOSTAMP_ATTRIBUTE_KEY = "geostamp";
	private static final String TIMESTAMP_ATTRIBUTE_KEY = "timestamp";
	
	protected Answer(DataModelNode parent, AnswerListener listener)
	{
		super();
		Utils.assertTrue(parent != null);
		this.parent = parent;
		if (listener != null)
			this.listeners.add(listener);
	}
	
	/**
	 * Subclasses assign their question after the Answer constructor returns, so call this only on
	 * a fully built answer, never from a constructor. The required, relevant, readonly and
	 * constraint expressions must be boolean; the others may be any type.
	 */
	public void parseExpressions() throws FormException
	{
		Question question = getQuestion();
		this.dynamicTitle = parseExpression(question.getDynamicTitleExpression(), "dynamic title");
		this.dynamicDescription = parseExpression(question.getDynamicDescriptionExpression(), "dynamic description");

		this.required = parseExpression(question.getRequiredExpression(), "required");
		if (required != null && !required.isBoolean())
			throw new FormException("Form 'required' expression does not evaluate to boolean");

		this.relevant = parseExpression(question.getRelevantExpression(), "relevant");
		if (relevant != null && !relevant.isBoolean())
			throw new FormException("Form 'relevant' expression does not evaluate to boolean");

		this.readonly = parseExpression(question.getReadonlyExpression(), "readonly");
		if (readonly != null && !readonly.isBoolean())
			throw new FormException("Form 'readonly' expression does not evaluate to boolean");
		
		this.calculated = parseExpression(question.getCalculatedExpression(), "calculated");
		
		this.constraint = parseExpression(question.getConstraintExpression(), "constraint");
		if (constraint != null && !constraint.isBoolean())
			throw new FormException("Form 'constraint' expression does not evaluate to boolean");
		
		this.calculatedInitialAnswer = parseExpression(question.getCalculatedInitialAnswerExpression(), "calculatedInitialAnswer");
	}
	
	/**
	 * Any parser failure becomes a FormException naming the expression, the question identifier
	 * and the root node. The cause message is appended only when it is non-empty.
	 */
	protected Expression parseExpression(String input, String expressionName) throws FormException 
	{
		try 
		{
			return ExpressionParser.parse(this, input);
		} 
		catch (Exception e) 
		{
			String errorMessage = "Failed to parse "+expressionName+" expression for '"+getQuestion().getIdentifier()+"' in '"+getRoot().getNodeName()+"'"; 
			if (!TextUtils.isEmpty(e.getMessage()))
				errorMessage += ": "+e.getMessage();
			throw new FormException(errorMessage, e);
		}
	}

	/**
	 * The dynamic title is used only when it evaluates to non-blank text, and it is trimmed. A
	 * failure or a blank result falls back to the static title, then to the question identifier.
	 */
	public String getTitle() 
	{
		String title;
		if (dynamicTitle != null) 
		{
			try 
			{
				title = dynamicTitle.getValue();
				if (title != null) 
				{
					title = title.trim();
					if (title.length() > 0) 
					{
						return title;
					}
				}
			} 
			catch (Exception e) 
			{
				logEvaluationException("getTitle", e);
			}
		}

		Question question = getQuestion();
		title = question.getStaticTitle();
		if (title == null) 
		{
			title = question.getIdentifier();
		}
		
		return title;
	}

	/**
	 * Unlike getTitle there is no identifier fallback, so this may return null.
	 */
	public String getDescription() 
	{
		String description;
		if (dynamicDescription != null) 
		{
			try 
			{
				description = dynamicDescription.getValue();
				if (description != null) 
				{
					description = description.trim();
					if (description.length() > 0) 
					{
						return description;
					}
				}
			} 
			catch (Exception e) 
			{
				logEvaluationException("getDescription", e);
			}
		}

		description = getQuestion().getStaticDescription();
		return description;
	}
	
	/**
	 * Marks the initial value of the answer as already set.
	 */
	public void initialValueHasBeenSet()
	{
		initialValueMayNeedSetting = false;
	}

	/**
	 * Checks the answer passes validation, i.e. it is irrelevant, or it is answered when required
	 * and passes its constraint.
	 * @return whether the answer validates
	 */
	public boolean validate() 
	{
		// An irrelevant answer always validates, whatever its required and constraint expressions
		// say.
		if (!isRelevant())
			return true;
		
		return (!isRequired() || hasAnswer()) && passesConstraint();
	}
	
	/**
	 * Returns null when the answer is valid, matching validate(). The required check wins over the
	 * constraint check. A non-empty question constraint error is preferred over the generic
	 * message.
	 */
	public String getValidationError(Context context)
	{
		String error = null;
		
		if (isRelevant())
		{
			if (isRequired() && !hasAnswer())
			{
				error = context.getString(R.string.form_completion_required_answer_error);
			}
			else if (!passesConstraint())
			{
				String constraintError = getQuestion().getConstraintError();
				if (constraintError != null && constraintError.length() > 0)
					error = constraintError;
				else
					error = context.getString(R.string.form_completion_constraint_failed_answer_error);
			}
		}
		
		return error;
	}
	
	/**
	 * Returns whether the user is not allowed skip answering the question.
	 * @return whether an answer is required
	 */
	public boolean isRequired() 
	{
		// A null result or an evaluation failure counts as not required.
		try 
		{
			if (required != null)
			{
				Boolean b = required.asBoolean().getBooleanValue();
			 	if (b != null)
			 		return b;
			}
			return false;
		} 
		catch (Exception e) 
		{
			logEvaluationException("isRequired", e);
			return false;
		}
	}

	/**
	 * Returns whether the question is relevant and should be displayed to the user.
	 * @return whether the question is relevant
	 */
	public boolean isRelevant() 
	{
		// A missing expression means relevant, but a null result or an evaluation failure means
		// irrelevant. calculate() then clears the answer.
		try 
		{
			if (relevant == null) 
			{
				return true;
			}

			Boolean b = relevant.asBoolean().getBooleanValue();
			if (b != null)
				return b;
			return false;
			
		} 
		catch (Exception e) 
		{
			logEvaluationException("isRelevant", e);
			return false;
		}
	}

	/**
	 * Returns whether the question response is readonly.
	 * @return whether the question response is readonly
	 */
	public boolean isReadonly() 
	{
		// A null result or an evaluation failure counts as editable.
		try 
		{
			if (readonly != null) 
			{
				Boolean b = readonly.asBoolean().getBooleanValue();
				if (b != null)
					return b;
			}
			return false;
			
		} 
		catch (Exception e) 
		{
			logEvaluationException("isReadonly", e);
			return false;
		}
	}
	
	/**
	 * Returns whether the answer is calculated.
	 * @return whether the answer is calculated
	 */
	public boolean isCalculated()
	{
		return calculated != null;
	}
	
	/**
	 * Sets the initial value when it may still need setting and, if the answer is calculated,
	 * recalculates it. Irrelevant answers are cleared instead.
	 */
	public void calculate(InitialAnswers initialAnswers, Submission submission)
	{
		// Readonly answers are skipped entirely, even when irrelevant: they are never cleared or
		// recalculated here.
		if (isReadonly())
			return;
		
		// The flag is reset so the initial value is applied again if the answer becomes relevant
		// later.
		if (!isRelevant())
		{
			clearAnswer();
			initialValueMayNeedSetting = true;
			return;
		}
		
		// The calculated initial answer runs first, so initialAnswers can override it. The flag is
		// cleared even when neither source sets anything.
		if (initialValueMayNeedSetting)
		{
			if (calculatedInitialAnswer != null)
				calculateInitialAnswer(submission.getContext());
			
			if (initialAnswers != null)
			{
				initialAnswers.setToInitialValue(this, submission.getContext());
			}
			
			initialValueMayNeedSetting = false;
		}
		
		// This runs on every call, after any initial value, so a calculated expression always
		// overrides initial values. An evaluation failure keeps the current answer; an unparsable
		// result clears it.
		if (isCalculated())
		{
			String s;
			try 
			{
				s = calculated.getValue();
			} 
			catch (Exception e) 
			{
				logEvaluationException("calculate", e);
				return;
			}
			
			try
			{
				parseAnswer(s);
			}
			catch (ParseException pe)
			{
				logEvaluationException("calculate", pe);
				clearAnswer();
			}
		}
	}	
	
	/**
	 * Failures are logged and leave the answer as it was.
	 */
	public void calculateInitialAnswer(Context appContext) 
	{
		if (calculatedInitialAnswer != null)
		{
			String s;
			try 
			{
				s = calculatedInitialAnswer.getValue();
			} 
			catch (Exception e) 
			{
				logEvaluationException("calculatedInitialAnswer", e);
				return;
			}

			try
			{
				parseInitialAnswer(appContext, s);
			}
			catch (Exception pe)
			{
				FormsLog.logErrorLocally(getClass().getName(), "setInitialAnswer", pe);
			}
		}
	}	
	
	/**
	 * Returns whether the answer response passes its constraint.
	 * @return whether the answer passes its constraint
	 */
	public boolean passesConstraint() 
	{
		try 
		{
			if (constraint == null) 
			{
				return true;
			}
			
			Boolean b = constraint.asBoolean().getBooleanValue();
			// A null result fails the constraint, the same as an exception.
			if (b != null)
				return b;
			return false;
			
		} 
		catch (Exception e) 
		{
			logEvaluationException("passesConstraint", e);
			// Constraints fail when they raise an exception.
			return false;
		}
	}

	/**
	 * Indicates whether any changes have been made to the response since it was last set clean.
	 * @return whether the answer has been changed.
	 */
	public boolean isDirty()
	{
		return isDirty;
	}
	
	/**
	 * Sets the answer to be clean, i.e. unchanged since last save.
	 */
	public void setClean()
	{
		isDirty = false;
	}
	
	/**
	 * Adds an AnswerListener that will be notified when the answer has been changed.
	 * @param listener
	 */
	public void addListener(AnswerListener listener)
	{
		if (listener != null)
			listeners.add(listener);
	}
	
	/**
	 * Removes an AnswerListener from the answer.
	 * @param listener
	 * @return true if it was removed successfully
	 */
	public boolean removeListener(AnswerListener listener)
	{
		// A null listener returns false without touching the list.
		return listener != null && listeners.remove(listener);
	}
	
	/**
	 * Remove all listeners
	 */
	public void removeAllListeners()
	{
		listeners.removeAllElements();
	}
	
	/**
	 * Discard files the Answer is using.
	 * The default implementation is a no-op for questions that don't involve use of files.
	 */
	public void discardFiles()
	{
		// Default implementation
	}
	
	/**
	 * Parses the answer string to set the initial value of the answer.
	 * @param initialAnswerString
	 * @throws ParseException
	 */
	public void parseInitialAnswer(Context context, String initialAnswerString) throws ParseException
	{
		// The flag is cleared only after a successful parse. A ParseException leaves it set, so
		// calculate() tries the initial value again.
		parseAnswer(initialAnswerString);
		initialValueMayNeedSetting = false;
	}
	
	/**
	 * Returns the savable representation of an answer.
	 * @return the savable representation of an answer.
	 */
	public abstract String getSavableAnswer();

	/**
	 * Parses the answer string to set the answer.
	 * @param answerString
	 * @throws ParseException
	 */
	public abstract void parseAnswer(String answerString) throws ParseException;

	/**
	 * Sets the answer to null.
	 */
	public abstract void clearAnswer();

	/**
	 * Returns whether any non-null answer has been set.
	 * @return whether any non-null answer has been set.
	 */
	public abstract boolean hasAnswer();

	/**
	 * Returns the question to which this is an answer for.
	 * @return the question to which this is an answer for.
	 */
	public abstract Question getQuestion();
	
	/**
	 * Create an interface controller for the answer
	 * @return An interface controller for the answer.
	 */
	public abstract QuestionController createController();
	
	/**
	 * Copies the state of the other answer into this one.
	 * @param from
	 */
	public void clone(Answer from, Context context)
	{
		// Copies only the stamps and the initial-value flag. Subclasses copy their own value and
		// then call this. Listeners, dirty state and parsed expressions are not copied.
		this.geostamp = from.geostamp;
		this.timestamp = from.timestamp;
		this.initialValueMayNeedSetting = from.initialValueMayNeedSetting;
	}
	
	/**
	 * Saves an answer to a submission 
	 */
	public void saveAnswer(XmlWriter xmlWriter) throws IOException
	{
		// getAttributes() returns null when neither stamp is set.
		xmlWriter.writeElement(getQuestion().getIdentifier(),
				getAttributes(),
				getSavableAnswer());		
	}	
	
	@Override
	public String getNodeName()
	{
		// Answer name matches name of question.
		return getQuestion().getIdentifier();
	}
	
	@Override
	public String getPath()
	{
		// For example, parent path "/form" and identifier "age" give "/form/age".
		return parent.getPath()+"/"+getNodeName();
	}

	@Override
	public DataModelNode getRoot() 
	{
		return parent.getRoot();
	}

	@Override
	public DataModelNode getParent() 
	{
		return parent;
	}

	/**
	 * Answers are leaves: this returns null rather than an empty vector.
	 */
	@Override
	public Vector<DataModelNode> getChildren(String nodeName) 
	{
		return null;
	}
	
	@Override
	public DataModelNode getChild(String nodeName) 
	{
		return null;
	}	
	
	@Override
	public DataModelNode getChild(int index) 
	{
		return null;
	}
	
	@Override
	public int childCount()
	{
		return 0;
	}
	
	@Override
	public String getValue()
	{
		// Expressions see the savable string, so it may be null when unanswered.
		return getSavableAnswer();
	}
	
	@Override
	public boolean hasValue() 
	{
		return hasAnswer();
	}
	
	public Location getGeostamp()
	{
		return geostamp;
	}
	
	public Date getTimestamp()
	{
		return timestamp;
	}
	
	/**
	 * Returns null rather than an empty map when neither stamp is set.
	 */
	public HashMap<String, String> getAttributes()
	{
		HashMap<String, String> attributes = null;
		
		if (geostamp != null || timestamp != null)
		{
			attributes = new HashMap<String, String>();
			
			if (geostamp != null)
				attributes.put(GEOSTAMP_ATTRIBUTE_KEY, LocationAnswer.locationToString(geostamp));
			
			if (timestamp != null)
			{
				// Locale.US keeps the digits ASCII on any device. ZZZ writes an offset such as
				// +0100. The pattern must stay identical to the one in parseTimestampAttribute.
				String timestampString = new SimpleDateFormat(DateTimeAnswer.WRITE_FORMAT, Locale.US).format(timestamp);
				attributes.put(TIMESTAMP_ATTRIBUTE_KEY, timestampString);
			}
		}
		
		return attributes;
	}
	
	public void setAttributes(HashMap<String, String> attributes, Context context)
	{
		// Both stamps are reset first, so a key absent from the map clears that stamp. A null or
		// empty map leaves both null.
		this.geostamp = null;
		this.timestamp = null;
		
		if (attributes != null && !attributes.isEmpty())
		{
			String gs = attributes.get(GEOSTAMP_ATTRIBUTE_KEY);
			parseGeostampAttribute(gs, context);
			
			String ts = attributes.get(TIMESTAMP_ATTRIBUTE_KEY);
			parseTimestampAttribute(ts, context);
		}
	}
	
	/**
	 * Hook for listing an Answer's external file paths.
	 * @param filePaths - A collection for adding the file paths to.
	 */
	public void addFilePaths(Collection<String> filePaths)
	{
		// No-op
	}
	
	// Private methods
	private void parseGeostampAttribute(String attributeValue, Context context)
	{
		// On a parse failure the field keeps its prior value, which is null when called from
		// setAttributes.
		if (TextUtils.isEmpty(attributeValue))
		{
			geostamp = null;
		}
		else
		{
			try 
			{
				geostamp = LocationAnswer.stringToLocation(attributeValue);
			}
			catch (Exception e)
			{
				FormsLog.logError(context, "Answer", "parseGeostampAttribute", e);
			}		
		}
	}
	
	private void parseTimestampAttribute(String attributeValue, Context context)
	{
		if (TextUtils.isEmpty(attributeValue))
		{
			timestamp = null;
		}
		else
		{
			try 
			{
				// Must match the pattern in getAttributes, or saved timestamps will not read back.
				timestamp = new SimpleDateFormat(DateTimeAnswer.WRITE_FORMAT, Locale.US).parse(attributeValue);
			}
			catch (Exception e)
			{
				FormsLog.logError(context, "Answer", "parseTimestampAttribute", e);
			}		

		}
	}
	
	/**
	 * Each stamp is refreshed only when the question asks for it. An unanswered answer loses both
	 * stamps regardless.
	 */
	public void updateChangeTrackingAttributes()
	{
		if (hasAnswer())
		{
			if (getQuestion().geostampAnswer())
				geostamp = Locator.currentLocation();
			if (getQuestion().timestampAnswer())
				timestamp = new Date();
		}
		else
		{
			timestamp = null;
			geostamp = null;
		}
	}
	
	/**
	 * Applies any data bindings for this answer.
	 */
	public void applyDataBinding()
	{
		
	}
	
	/**
	 * The answer is marked dirty before listeners run, so they see isDirty() true. A listener must
	 * not add or remove listeners on this answer during the callback, because the Vector iterator
	 * is fail-fast.
	 */
	protected void answerChanged() 
	{
		isDirty = true;
		
		for (AnswerListener listener : listeners)
			listener.answerChanged(this);
	}
	
	private void logEvaluationException(String methodName, Exception e) 
	{
		String message = e.getClass().getName();
		String error = e.getMessage();
		if (error != null && error.length() != 0) 
		{
			message += " - " + error;
		}
		FormsLog.logErrorLocally(getClass().getName(), methodName, "Expression evaluation failed for answer '" + getQuestion().getPath() + " " + message);
	}
}
