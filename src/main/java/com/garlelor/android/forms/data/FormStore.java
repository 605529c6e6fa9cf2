package com.garlelor.android.forms.data;

import android.content.Context;

import java.util.Vector;

public class FormStore
{
	public static FormStore getInstance()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isLoading()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void syncWithServer()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void updateForms(Vector<Form> serverForms)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public Form getForm(long formSqlKey)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public Form findFormById(long identifier)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public Form findFormByNamespace(String namespace)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void mirrorForms(Vector<Form> cache, FormStoreListener listener)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void mirrorSavedSubmissions(Vector<Submission> cache, FormStoreListener listener)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean hasActiveSubmission()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public Submission getActiveSubmission()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void setActiveSubmission(Submission submission)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public Submission getSavedSubmission(long submissionSqlKey)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void deleteSavedSubmission(Submission submission)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public Submission getUploadQueueSubmission(long submissionSqlKey)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void submissionUploadSucceeded(Submission submission)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void submissionUploadFailed(Submission submission, String lastError)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void submissionUploadStatusChanged(Submission submission)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void initialize(Context context)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void mirrorUploadQueue(Vector<Submission> cache, FormStoreListener listener)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void removeListener(FormStoreListener listener)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void formDefinitionDownloaded(Form form)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void formDefinitionFailed(Form form, String error)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void saveActiveSubmission() throws FormException
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void queueActiveSubmission() throws FormException
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void discardActiveSubmission()
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
