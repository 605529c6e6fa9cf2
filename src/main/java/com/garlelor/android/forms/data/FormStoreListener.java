/*
 * Callback interface for three mirrored lists: forms, saved submissions and the upload queue. Each
 * list has an added, removed and updated notice, and the update notices receive both the old and
 * the new object.
 */
package com.garlelor.android.forms.data;

/**
 * Told of every change to the lists that FormStore mirrors into it.
 */
public interface FormStoreListener
{
	void formAdded(Form form);

	void formRemoved(Form form);

	void formUpdated(Form oldForm, Form newForm);

	void savedSubmissionAdded(Submission submission);

	void savedSubmissionRemoved(Submission submission);

	void savedSubmissionUpdated(Submission original, Submission updated);

	void uploadQueueSubmissionAdded(Submission submission);

	void uploadQueueSubmissionRemoved(Submission submission);

	void uploadQueueSubmissionUpdated(Submission original, Submission updated);
}
