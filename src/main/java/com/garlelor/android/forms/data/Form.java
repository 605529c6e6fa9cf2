package com.garlelor.android.forms.data;

import com.garlelor.android.forms.data.answers.InitialAnswers;
import com.garlelor.android.forms.data.questions.Question;
import com.garlelor.android.forms.data.sql.SqlEntity;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class Form extends SqlEntity implements Iterable<Question>
{
	public enum State { NOT_DOWNLOADED, DOWNLOADING, LOADING, READY, HAS_ERROR }

	public static class AscendingTitleComparator implements Comparator<Form>
	{
		public int compare(Form lhs, Form rhs)
		{
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public Form(long identifier, String title, String version, String description, boolean isDeleted, boolean isOneshot, boolean isDownloading, Date lastUpdate, String customSubmissionURL)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public long getIdentifier()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public String getTitle()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public String getVersion()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public String getDescription()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isDeleted()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void setDeleted()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isOneshot()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public Date getLastUpdate()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public String getLastError()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void setError(String lastError)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public State getState()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public String getCustomSubmissionURL()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean hasCustomSubmissionURL()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public String getModelName()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public String getModelNamespace()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public String[] getDependentResources()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void setModel(String modelName, String modelNamespace, String[] resourceIdentifiers)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void setQuestions(Vector<Question> questions, InitialAnswers initialAnswers)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean hasDefinition()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public Iterator<Question> iterator()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public int getQuestionCount()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public InitialAnswers getInitialAnswers()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean usesDataBinding()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean hasNonSubformRepeatQuestionInPath(String path)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
