package com.garlelor.android.forms.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.answers.ExternalFileAnswer;
import com.garlelor.android.forms.data.answers.InitialAnswers;
import com.garlelor.android.forms.data.answers.RepeatAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.expressions.PathResolver;
import com.garlelor.android.forms.data.questions.Question;
import com.garlelor.android.forms.data.sql.SqlEntity;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

/**
 * Holds one Answer per question of its Form. It acts as the root of the data model and listens for
 * changes to its own answers.
 */
public class Submission extends SqlEntity implements Iterable<Answer>, DataModelNode, AnswerListener
{
	public enum State
	{
		UNSAVED, SAVED, QUEUED_FOR_UPLOAD, UPLOADING, UPLOAD_FAILED;
	}

	private Form form;
	private Context context;

	private State state;
	private String lastError;
	private String description;
	private Date lastUpdate;
	private String idToServer;
	private boolean isUploaded;  // Submissions can be marked as already uploaded.

	/**
	 * Both collections hold the same Answer objects: one by question identifier, one in form
	 * order.
	 */
	private HashMap<String, Answer> answersByIdentifier;
	private Vector<Answer> answersInOrder;

	private boolean answerChangedWhileRecalculating;
	private boolean disableRecalculation;
	private boolean recalculatingUnderway;

	/**
	 * Constructs a submission for the given Form.
	 * 
	 * Database code may pass false for loadInitialAnswers as they will load the initial values separately to be more efficient.
	 * 
	 * @param form A Form representing the form questions we are answering.
	 * @param context Application context
	 * @param loadInitialAnswers Should the initial answers found in the Form be loaded into the Submission?
	 * @param idToServer If this key is null or the empty string then a new id will be generated
	 * @throws ParseException For XPath parse errors.
	 * @throws FormException For logical XPath parser errors.
	 */
	public Submission(Form form, Context context, boolean loadInitialAnswers, String idToServer) throws ParseException, FormException
	{
		Utils.assertTrue(form != null);
		this.form = form;
		
		Utils.assertTrue(context != null);
		this.context = context;

		state = State.UNSAVED;
		lastUpdate = new Date();
		// Recalculation stays off during construction, so change callbacks from data binding and
		// initial answers do not trigger calculations.
		disableRecalculation = true;
		// A null or empty id is replaced with a random UUID.
		this.idToServer = TextUtils.isEmpty(idToServer) ? UUID.randomUUID().toString() : idToServer;

		answersInOrder = new Vector<Answer>(form.getQuestionCount());
		answersByIdentifier = new HashMap<String, Answer>(form.getQuestionCount());
		
		for(Question question : form)
		{
			Answer answer = question.createAnswer(this, this);
			answersInOrder.add(answer);
			answersByIdentifier.put(question.getIdentifier(), answer);
		}

		// Bound values are applied before initial answers, so initial answers override them. Both
		// steps are marked clean so they do not count as user changes.
		if(form.usesDataBinding())
		{
			for(Answer answer : answersInOrder)
			{
				answer.applyDataBinding();
			}
			
			setClean();
		}

		if(loadInitialAnswers)
		{
			InitialAnswers initialAnswers = form.getInitialAnswers();
			
			if(initialAnswers != null)
			{
				initialAnswers.setAnswers(this);
				setClean();
			}
		}
		
		parseAnswerExpressions(); //Recalculation is still disabled here so that initialization doesn't trigger it.

		// Without initial answers, recalculation stays disabled. The caller must call
		// enableAnswerRecalculation later, as clone does.
		if(loadInitialAnswers)
		{
			for(Answer answer : answersInOrder)
			{
				answer.calculateInitialAnswer(context);
			}

			//Now enable recalculation as the initial values have all been set.
			disableRecalculation = false;

			recalculateAnswers();
		}
	}
	

	/**
	 * The Form that this Submission is for.
	 * @return The Form that this Submission is for.
	 */
	public Form getForm()
	{
		return form;
	}
	

	/**
	 * Get the application context that this submission exists in.
	 * @return Application Context
	 */
	public Context getContext()
	{
		return context;
	}
	

	/**
	 * Returns the state of this submission.
	 * @return A State enum showing what state this submission is in.
	 */
	public State getState()
	{
		return state;
	}

	
	/**
	 * The optional description of this submission.
	 * @return The description if any, or null.
	 */
	public String getDescription()
	{
		return description;
	}
	
	
	/**
	 * Set the description of this submission.
	 * @param description The new description.
	 */
	public void setDescription(String description)
	{
		this.description = description == null ? null : description.trim();
	}


	/**
	 * Gets the last update timestamp.
	 * @return Update timestamp.
	 */
	public Date getLastUpdate()
	{
		return lastUpdate;
	}


	/**
	 * Get the last error received from the server regarding this submission.
	 * @return Last error received from server or null. 
	 */
	public String getLastError()
	{
		return lastError;
	}
	

	/**
	 * Gets the ID identifying this submission to the server.
	 * @return UUID for submission used from server. 
	 */
	public String getIdToServer() 
	{
		return idToServer;
	}
	
	
	/**
	 * Has this submission been marked as uploaded?
	 * @return Was this submission marked as uploaded?
	 */
	public boolean isUploaded()
	{
		return isUploaded;
	}
	
	
	/**
	 * Set the uploaded status to false or true.
	 * @param isUploaded Is this submission considered uploaded now?
	 */
	public void setUploaded(boolean isUploaded)
	{
		this.isUploaded = isUploaded;
	}

	
	/**
	 * Updates the state of the current submission.
	 * @param state The new submission state
	 * @param lastUpdate The last update timestamp
	 * @param lastError The last upload error or null
	 */
	public void updateState(State state, Date lastUpdate, String lastError)
	{
		this.state = state;

		// A null timestamp keeps the current one. A new Date is used only when none was ever set.
		if(lastUpdate != null) 
		{
			this.lastUpdate = lastUpdate;
		} 
		else if(this.lastUpdate == null)
		{
			this.lastUpdate = new Date();
		}
		
		// Always replaced, so passing null clears an earlier error.
		this.lastError = lastError;
	}


	/**
	 * Gets the number of answers the submission has.
	 * @return Number of answers.
	 */
	public int getAnswerCount()
	{
		return answersInOrder.size();
	}


	/**
	 * Get an answer for a Form's question-answer pair.
	 * 
	 * @param path The path of this answer using XPATH syntax.
	 * @return The question's answer.
	 * @throws FormException If no answer exists for the path.
	 */
	public Answer getAnswer(String path) throws FormException
	{
		DataModelNode answerObject = PathResolver.resolve(this, path);
		
		// A path that resolves to a node that is not an Answer, such as the submission root, also
		// throws.
		if(answerObject == null || !(answerObject instanceof Answer))
		{
			throw new FormException("No answer for path '" + path + "' found in submission");  
		}

		return (Answer)answerObject;
	}


	/**
	 * Sets a pre-populated initial answer.
	 *
	 * If ignoreGroupPrepoulations is set, paths containing a non-subform repeat question are skipped.
	 * @param path Path to answer using XPath syntax.
	 * @param value String value for answer.
	 * @param ignoreGroupPrepoulations Should population from group be ignored?
	 * @throws ParseException If parsing the value fails.
	 */
	public void setInitialAnswer(String path, String value, boolean ignoreGroupPrepoulations) throws ParseException
	{
		// The path is skipped only when the flag is set and the path passes through a non-subform
		// repeat question.
		if(!ignoreGroupPrepoulations || !form.hasNonSubformRepeatQuestionInPath(path))
		{
			DataModelNode answer = PathResolver.resolve(this, path);
	
			// An empty value is only allowed for a RepeatAnswer. For any other answer the
			// assertion fails.
			if(value != null && value.length() > 0)
			{
				((Answer)answer).parseInitialAnswer(context, value);
			}
			else
			{
				Utils.assertTrue(answer instanceof RepeatAnswer);
	
				// Empty RepeatAnswer.
			}
		}
	}


	/**
	 * Sets an answer loaded from the database.
	 *
	 * @param path Path to answer using XPath syntax.
	 * @param value String value for answer.
	 * @param sqlKey SQL key for the Answer.
	 * @param attributes Attributes for the Answer.
	 * @throws ParseException If parsing the value fails.
	 */
	public void setAnswer(String path, String value, long sqlKey, HashMap<String, String> attributes) throws ParseException
	{
		DataModelNode answer = PathResolver.resolve(this, path);
		
		// The SQL key and attributes are only applied when a value is present.
		if(value != null && value.length() > 0)
		{
			((Answer)answer).parseAnswer(value);
			((Answer)answer).setAttributes(attributes, context);
			((Answer)answer).setSqlKey(sqlKey);
		}
		else
		{
			Utils.assertTrue(answer instanceof RepeatAnswer);
			
			// Empty RepeatAnswer.
		}
	}
	
	public boolean isBase64Encoded(String path) {
		// True only when the path resolves to an ExternalFileAnswer, whose value is carried as
		// Base64 file data.
		DataModelNode answer = PathResolver.resolve(this, path);
		return answer instanceof ExternalFileAnswer;
	}
	
	public File setBase64Answer(String path, String value) throws FormException, IOException {
		// The path must resolve to an ExternalFileAnswer (check with isBase64Encoded), or the cast
		// throws ClassCastException.
		ExternalFileAnswer answer = (ExternalFileAnswer)PathResolver.resolve(this, path);
		
		byte[] imageData = Base64.decode(value, Base64.DEFAULT);
		answer.parseAnswer(context, imageData);
		// Returns null when the answer has no savable file path after parsing.
		String filePath = (answer.getSavableAnswer());
		if (filePath != null) {
			return new File(filePath);
		} else {
			return null;
		}
	}


	/**
	 * Obtains an Iterator to iterate through all answers of the submission.
	 * @return Iterator over all the answers in order.
	 */
	@Override
	public Iterator<Answer> iterator()
	{
		return answersInOrder.iterator();
	}
	
	
	/**
	 * This determines whether the user has changed any answers in this submission.
	 * @return Is this submission considered dirty (the user has done something with it)?
	 */
	public boolean isDirty()
	{
		for(Answer answer : answersInOrder)
		{
			if(answer.isDirty())
			{
				return true;
			}
		}
		
		return false;
	}

	
	/**
	 * This sets this submission to clean (it was just loaded from the database or just saved to the database).
	 */
	public void setClean()
	{
		for(Answer answer : answersInOrder)
		{
			answer.setClean();
		}
	}


	/**
	 * Updates change tracking for the answer and recalculates answers unless recalculation is disabled.
	 * @param answer Answer that changed.
	 */
	@Override
	public void answerChanged(Answer answer)
	{
		answer.updateChangeTrackingAttributes();

		if(!disableRecalculation)
		{
			recalculateAnswers();
		}
	}


	/**
	 * Checks the validity of the Submission. Every answer is checked to see
	 * whether it is valid.
	 * 
	 * @return true, if Submission is valid.
	 */
	public boolean validate()
	{
		for(Answer answer : answersInOrder)
		{
			if(!answer.validate())
			{
				return false;
			}
		}
		
		return true;
	}


	/**
	 * Obtains all filepaths of answers in this submission which are stored as files.
	 * @return A new Collection of Strings containing all filenames being used by this submission.
	 */
	public Collection<String> getAnswerFilePaths()
	{
		Vector<String> filePaths = new Vector<String>();

		for(Answer answer : answersInOrder)
		{
			answer.addFilePaths(filePaths);
		}

		return filePaths;
	}	
	

	/**
	 * Cleans up all files stored by answers in this submission.
	 */
	public void discardAnswerFiles()
	{
		for(Answer answer : answersInOrder)
		{
			answer.discardFiles();
		}
	}


	/**
	 * Clones this Submission & its answers, including its SqlKey if it has one.
	 */
	public Submission clone(Context context) throws ParseException, FormException
	{
		// Initial answers are skipped and the same idToServer is kept, so the clone stands for the
		// same submission on the server.
		Submission clone = new Submission(getForm(), context, false, idToServer);

		if(hasSqlKey()){
			clone.setSqlKey(getSqlKey());
		}
		clone.setDescription(getDescription());
		for(int i = 0; i < answersInOrder.size(); i++)
		{
			// Answers are matched by index. This works because both submissions were built from
			// the same Form in question order.
			clone.answersInOrder.get(i).clone(answersInOrder.get(i), context);
		}
		
		// Order matters. Expressions are parsed after values are copied, and enabling
		// recalculation marks the copied values as initial. setClean comes last so recalculated
		// values do not count as user changes.
		clone.parseAnswerExpressions();
		clone.enableAnswerRecalculation();
		clone.setClean();

		return clone;
	}


	/**
	 * Allows a component to obtain the node's name.
	 *
	 * @return Non-empty String.
	 */
	@Override
	public String getNodeName()
	{
		return form.getModelName();
	}

	
	/**
	 * Allows a component to obtain the node's absolute path.
	 * @return "/" followed by the form's model name.
	 */
	@Override
	public String getPath()
	{
		return ("/" + form.getModelName());
	}

	
	/**
	 * Allows a component to obtain the root node representing the data model. 
	 * @return The root node of the data model (this node always).
	 */
	@Override
	public DataModelNode getRoot()
	{
		return this;
	}

	
	/**
	 * Allows a component to obtain the parent node (if any).
	 * @return The parent node or null.
	 */
	@Override
	public DataModelNode getParent()
	{
		return null; // We are the root node.
	}


	/**
	 * Allows a component to obtain all children of a node with the given name.
	 * @param name Name of the child node to fetch.
	 * @return Fetched child nodes with the given name or null. 
	 */
	@Override
	public Vector<DataModelNode> getChildren(String name)
	{
		DataModelNode n = getChild(name);
		if(n == null)
		{
			return null; 
		}
		
		// Identifiers are unique among the root's answers, so there is at most one child per name.
		Vector<DataModelNode> l = new Vector<DataModelNode>();
		l.add(n);
		return l;
	}


	/**
	 * Allows a component to obtain a child node with the given name.
	 * @param name Name of the child node to fetch.
	 * @return Fetched child node with the given name or null.
	 */
	@Override
	public DataModelNode getChild(String name)
	{
		return answersByIdentifier.get(name);
	}
	

	/**
	 * Allows a component to obtain a child by index.
	 * @param index An index value &ge; 0 and &lt; childCount().
	 */
	@Override
	public DataModelNode getChild(int index)
	{
		// An index out of range throws ArrayIndexOutOfBoundsException from the Vector.
		return answersInOrder.get(index);
	}


	/**
	 * Allows a component to obtain the number of child nodes.
	 * @return The number of child nodes, &ge; 0.
	 */
	@Override
	public int childCount()
	{
		return answersInOrder.size();
	}


	/**
	 * No recalculation runs, even on answer changes, until enableAnswerRecalculation is called.
	 */
	public void disableAnswerRecalculation()
	{
		disableRecalculation = true;
	}
	

	/**
	 * Turning recalculation on also runs a full recalculation straight away.
	 */
	public void enableAnswerRecalculation()
	{
		// Consider all current values initial values now.
		for(Answer answer : answersInOrder)
		{
			answer.initialValueHasBeenSet();
		}
		
		disableRecalculation = false;
		
		recalculateAnswers();
	}


	/**
	 * Builds all data relationships by parsing each Answer's calculation expressions.
	 * 
	 * @throws FormException If an expression cannot be parsed.
	 */
	private void parseAnswerExpressions() throws FormException
	{
		for(Answer answer : answersInOrder)
		{
			answer.parseExpressions();
		}
	}
	
	
	/**
 	 * Run the recalculation of auto-calculated answers in the submission.
 	 * If an answer changed during a recalculation pass, the pass is repeated.
	 */
	private void recalculateAnswers()
	{
		if(doRecalculation())
		{
			// Passes repeat until one completes with no answer changed during it. This ends only
			// once the calculations settle on stable values.
			while(answerChangedWhileRecalculating)
			{
				answerChangedWhileRecalculating = false; // Reset the flag before the next pass.
				doRecalculation();
			}
		}
	}

	
	/**
	 * Perform recalculation pass.
	 * @return Was a recalculation actually performed?
	 */
	private boolean doRecalculation()
	{
		boolean recalculated = false;

		if(!disableRecalculation)
		{
			// A nested call only flags the change so that the outer pass repeats.
			if(recalculatingUnderway)
			{
				// Reached when calculate changes an answer and answerChanged calls back in during
				// a pass.
				answerChangedWhileRecalculating = true;
			}
			else
			{
				recalculatingUnderway = true;
				for(Answer answer : answersInOrder)
				{
					answer.calculate(getForm().getInitialAnswers(), this);
				}
				recalculatingUnderway = false;

				recalculated = true;
			}
		}
		
		return recalculated;
	}

	public static class AscendingTitleComparator implements Comparator<Submission>
	{
		@Override
		public int compare(Submission s1, Submission s2)
		{
			String s1Title = s1.getForm().getTitle();
			String s2Title = s2.getForm().getTitle();

			// Case-sensitive, so "Zebra" sorts before "apple".
			return s1Title.compareTo(s2Title);
		}
	}

	public static class AscendingDateComparator implements Comparator<Submission>
	{
		@Override
		public int compare(Submission s1, Submission s2)
		{
			Date s1Date = s1.getLastUpdate();
			Date s2Date = s2.getLastUpdate();

			// Submissions without a date sort first, and two missing dates compare as equal.
			return s1Date == null ? (s2Date == null ? 0 : -1)
							      : (s2Date == null ? 1 : s1Date.compareTo(s2Date));
		}
	}
}
