/*
 * Models one form through three stages: fields fixed at construction, the model set by setModel,
 * and the questions set by setQuestions. Each setter also moves the state: the constructor starts
 * at DOWNLOADING or NOT_DOWNLOADED, setDownloading returns to DOWNLOADING, setModel gives LOADING,
 * setQuestions gives READY and setError gives HAS_ERROR. iterator, getQuestionCount,
 * usesDataBinding and the path check all read questions, so they need hasDefinition to be true
 * first.
 */
package com.garlelor.android.forms.data;

import com.garlelor.android.forms.data.answers.InitialAnswers;
import com.garlelor.android.forms.data.questions.Question;
import com.garlelor.android.forms.data.questions.RepeatQuestion;
import com.garlelor.android.forms.data.sql.SqlEntity;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * One form: first an entry of the server's forms list or a stored row, then its model (name,
 * namespace, the resources it needs), then its definition (the top-level questions and the initial
 * answers). A form whose model is known but whose definition is not yet read is LOADING.
 */
public class Form extends SqlEntity implements Iterable<Question>
{
	public enum State { NOT_DOWNLOADED, DOWNLOADING, LOADING, READY, HAS_ERROR }

	public static class AscendingTitleComparator implements Comparator<Form>
	{
		public int compare(Form lhs, Form rhs)
		{
			// Compares titles without regard to case; both titles must be non-null.
			return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
		}
	}

	private final long identifier;
	private final String title;
	private final String version;
	private final String description;
	private boolean isDeleted;
	private final boolean isOneshot;
	private final Date lastUpdate;
	private final String customSubmissionURL;

	// Polled from other threads while LOADING.
	private volatile State state;
	/**
	 * Meaningful only while the state is HAS_ERROR; the later setters do not clear it.
	 */
	private String lastError;

	private String modelName;
	private String modelNamespace;
	private String[] dependentResources;
	private Vector<Question> questions;
	private InitialAnswers initialAnswers;

	public Form(long identifier, String title, String version, String description, boolean isDeleted, boolean isOneshot, boolean isDownloading, Date lastUpdate, String customSubmissionURL)
	{
		this.identifier = identifier;
		this.title = title;
		this.version = version;
		this.description = description;
		this.isDeleted = isDeleted;
		this.isOneshot = isOneshot;
		this.lastUpdate = lastUpdate;
		this.customSubmissionURL = customSubmissionURL;
		state = isDownloading ? State.DOWNLOADING : State.NOT_DOWNLOADED;
	}

	public long getIdentifier()
	{
		return identifier;
	}

	public String getTitle()
	{
		return title;
	}

	public String getVersion()
	{
		return version;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isDeleted()
	{
		return isDeleted;
	}

	public void setDeleted()
	{
		// The flag can only be set, never cleared, on an existing object.
		isDeleted = true;
	}

	public boolean isOneshot()
	{
		return isOneshot;
	}

	public Date getLastUpdate()
	{
		return lastUpdate;
	}

	public String getLastError()
	{
		return lastError;
	}

	public void setError(String lastError)
	{
		this.lastError = lastError;
		state = State.HAS_ERROR;
	}

	public State getState()
	{
		return state;
	}

	/** Its definition is being fetched from the server. */
	public void setDownloading()
	{
		state = State.DOWNLOADING;
	}

	public String getCustomSubmissionURL()
	{
		return customSubmissionURL;
	}

	public boolean hasCustomSubmissionURL()
	{
		// An empty URL counts as no custom URL.
		return customSubmissionURL != null && customSubmissionURL.length() > 0;
	}

	public String getModelName()
	{
		return modelName;
	}

	public String getModelNamespace()
	{
		return modelNamespace;
	}

	/** Identifiers of the resources the form needs, or null when it needs none. */
	public String[] getDependentResources()
	{
		return dependentResources;
	}

	public void setModel(String modelName, String modelNamespace, String[] resourceIdentifiers)
	{
		this.modelName = modelName;
		this.modelNamespace = modelNamespace;
		this.dependentResources = resourceIdentifiers;
		// The form stays LOADING until setQuestions; FormStore.load reads the stored definition of
		// forms found in this state.
		state = State.LOADING;
	}

	/** initialAnswers may be null. */
	public void setQuestions(Vector<Question> questions, InitialAnswers initialAnswers)
	{
		this.questions = questions;
		this.initialAnswers = initialAnswers;
		state = State.READY;
	}

	public boolean hasDefinition()
	{
		return questions != null;
	}

	public Iterator<Question> iterator()
	{
		// questions is null until setQuestions, so this throws on a form without a definition.
		return questions.iterator();
	}

	public int getQuestionCount()
	{
		return questions.size();
	}

	public InitialAnswers getInitialAnswers()
	{
		return initialAnswers;
	}

	public boolean usesDataBinding()
	{
		for (Question question : questions)
		{
			// Stops at the first question that reports data binding; only top-level questions are
			// asked here.
			if (question.usesDataBinding())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether a repeat that is not a subform names one of the path's steps, as in
	 * "/model/rep[2]/q" when rep repeats. Indexes on the steps are ignored.
	 */
	public boolean hasNonSubformRepeatQuestionInPath(String path)
	{
		// For example, "/model/rep[2]/q" splits into "", "model", "rep[2]" and "q".
		String[] steps = path.split("/");
		// steps[0] is empty and steps[1] is the model name.
		Iterator<Question> level = iterator();
		for (int i = 2; i < steps.length && level != null; i++)
		{
			// Removes a trailing index, so "rep[2]" becomes "rep".
			String identifier = steps[i].replaceAll("\\[.*\\]$", "");
			Question match = null;
			// Each step searches only the children of the previous match, starting from their
			// first.
			while (level.hasNext() && match == null)
			{
				Question question = level.next();
				if (question.getIdentifier().equals(identifier))
				{
					match = question;
				}
			}
			if (match == null)
			{
				// A step that names no question ends the walk with false.
				return false;
			}
			if (match instanceof RepeatQuestion && !((RepeatQuestion) match).isSubform())
			{
				return true;
			}
			// A null children iterator stops the loop at its next test, which gives false.
			level = match.getChildren();
		}
		return false;
	}
}
