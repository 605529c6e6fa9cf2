/*
 * Keeps three in-memory lists (forms, saved submissions and the upload queue) in step with the
 * forms database through FormsSqlHelper. The active submission is kept only through
 * SubmissionAutoSaver. Every list change goes through add, remove or replace, which update the
 * list and notify each listener under the store's lock. mirror copies a list and registers a
 * listener in one locked step, so a listener misses no add or remove and sees none twice.
 * initialize starts a background load. Deletions are only marked in the database and are swept
 * later by collectGarbage, which also removes files that nothing uses.
 */
package com.garlelor.android.forms.data;

import android.content.Context;
import android.text.TextUtils;

import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.data.answers.ExternalFileAnswer;
import com.garlelor.android.forms.data.sql.FormsSqlHelper;
import com.garlelor.android.forms.data.sql.ReferenceDataSqlHelper;
import com.garlelor.android.forms.net.PullFormTask;
import com.garlelor.android.forms.net.PullFormsListTask;
import com.garlelor.android.forms.net.PullResourcesListTask;
import com.garlelor.android.forms.net.PushSubmissionTask;
import com.garlelor.android.forms.net.ServerConnector;
import com.garlelor.android.forms.ui.Theme;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The forms, the saved submissions (drafts), the upload queue and the active submission, kept in
 * memory and in the forms database. Loading from the database runs in the thread pool;
 * listeners hear of every change, on whatever thread makes it.
 */
public class FormStore
{
	/** Time given to one garbage collection step, and the pause between steps. */
	private static final long GARBAGE_COLLECTION_STEP_MS = 50;

	/**
	 * Set once by initialize, which FormsApplication.onCreate calls; null before that.
	 */
	private static FormStore instance;

	private final Context context;
	private final FormsSqlHelper sqlHelper;
	private final Vector<Form> forms = new Vector<Form>();
	private final Vector<Submission> savedSubmissions = new Vector<Submission>();
	private final Vector<Submission> uploadQueue = new Vector<Submission>();
	/**
	 * Copy-on-write, so listeners can be notified while another thread adds or removes one,
	 * without a ConcurrentModificationException.
	 */
	private final List<FormStoreListener> listeners = new CopyOnWriteArrayList<FormStoreListener>();
	/**
	 * Stays true until the background load ends, whether or not that load succeeded.
	 */
	private volatile boolean loading = true;

	private FormStore(Context context)
	{
		this.context = context;
		sqlHelper = new FormsSqlHelper(context);
	}

	/**
	 * Resources come first: questions look their resources up as they are built.
	 */
	public static void initialize(Context context)
	{
		ResourceStore.initialize(context);
		// The instance is assigned before the load is queued, so the pool thread's instance.load()
		// finds it.
		instance = new FormStore(context);
		FormsApplication.runInThreadPool(new Runnable()
		{
			public void run()
			{
				instance.load();
			}
		});
	}

	public static FormStore getInstance()
	{
		return instance;
	}

	public boolean isLoading()
	{
		return loading;
	}

	/**
	 * The forms show at once, LOADING while their definitions are read; the submissions follow.
	 */
	private void load()
	{
		try
		{
			Vector<Form> stored = new Vector<Form>();
			for (long key : sqlHelper.getFormKeys())
			{
				Form form = sqlHelper.getForm(key, false);
				if (form != null && !form.isDeleted())
				{
					stored.add(form);
					// Each form is added and announced at once, before any definition is read.
					add(forms, form);
				}
			}
			for (Form form : stored)
			{
				// A failed definition read becomes HAS_ERROR; in either case listeners get a
				// formUpdated.
				if (form.getState() == Form.State.LOADING)
				{
					try
					{
						sqlHelper.loadFormDefinition(form);
					}
					catch (FormException e)
					{
						form.setError(e.getMessage());
					}
					notifyFormUpdated(form, form);
				}
			}
			for (Map.Entry<Long, Long> entry : sqlHelper.mapSubmissionKeysToFormKey().entrySet())
			{
				// A deleted form stays stored while a submission needs it.
				Form form = getForm(entry.getValue());
				if (form == null)
				{
					// Falls back to the database when the form is not in the list, for example one
					// marked deleted.
					form = sqlHelper.getForm(entry.getValue(), true);
				}
				Submission submission = sqlHelper.readSubmission(entry.getKey(), form, context);
				// Only SAVED submissions are drafts; every other state, including UPLOAD_FAILED,
				// goes to the upload queue.
				add(submission.getState() == Submission.State.SAVED ? savedSubmissions : uploadQueue, submission);
			}
		}
		catch (Exception e)
		{
			// Any failure stops the load partway; whatever was read so far stays listed.
			FormsLog.logError(context, "FormStore", "load", e);
		}
		// loading is cleared and garbage collection is started even after a failure.
		loading = false;
		collectGarbage();
	}

	// FORMS

	public synchronized Form getForm(long formSqlKey)
	{
		for (Form form : forms)
		{
			// A form from the server list has no SQL key until it is stored, so it never matches
			// here.
			if (form.hasSqlKey() && form.getSqlKey() == formSqlKey)
			{
				return form;
			}
		}
		return null;
	}

	public synchronized Form findFormById(long identifier)
	{
		for (Form form : forms)
		{
			if (form.getIdentifier() == identifier)
			{
				return form;
			}
		}
		return null;
	}

	public synchronized Form findFormByNamespace(String namespace)
	{
		for (Form form : forms)
		{
			if (TextUtils.equals(namespace, form.getModelNamespace()))
			{
				return form;
			}
		}
		return null;
	}

	public void syncWithServer()
	{
		ServerConnector.queueTask(context, new PullFormsListTask());
		ServerConnector.queueTask(context, new PullResourcesListTask());
		// Iterates over a copy, so queue changes cannot break the loop; every queued submission is
		// pushed again, failed ones included.
		for (Submission submission : new Vector<Submission>(uploadQueue))
		{
			ServerConnector.queueTask(context, new PushSubmissionTask(submission.getSqlKey()));
		}
	}

	/**
	 * The assignment ended: the organization's forms, submissions, answer files, resources and
	 * theme are removed.
	 */
	public void reset()
	{
		// The active submission is dropped first, so its answer files are no longer in use when
		// the final collection runs.
		discardActiveSubmission();
		try
		{
			for (Submission submission : new Vector<Submission>(savedSubmissions))
			{
				delete(savedSubmissions, submission);
			}
			for (Submission submission : new Vector<Submission>(uploadQueue))
			{
				delete(uploadQueue, submission);
			}
		}
		catch (FormException e)
		{
			// A failed delete stops the submission loops, but forms, files, resources and the
			// theme are still reset.
			FormsLog.logError(context, "FormStore", "reset", e);
		}
		for (Form form : new Vector<Form>(forms))
		{
			// removeForm marks stored rows deleted; the collectGarbage call at the end sweeps
			// them.
			removeForm(form);
		}
		ExternalFileAnswer.deleteAllAnswerFiles(context);
		ResourceStore.getInstance().reset();
		Theme.reset(context, false);
		collectGarbage();
	}

	/**
	 * A new form, a form whose version changed and one whose download failed get their
	 * definitions downloaded; a form gone from the list is marked deleted.
	 */
	public void updateForms(Vector<Form> serverForms)
	{
		boolean deleted = false;
		for (Form local : new Vector<Form>(forms))
		{
			Form current = null;
			for (Form serverForm : serverForms)
			{
				// If the server list holds the same id twice, the last match is the one compared.
				if (serverForm.getIdentifier() == local.getIdentifier())
				{
					current = serverForm;
				}
			}
			// For example, a local version "3" against a server version "4" removes the local
			// form; its id is then missing, so the loop below re-adds it and downloads it again. A
			// HAS_ERROR form is retried the same way.
			if (current == null || !TextUtils.equals(current.getVersion(), local.getVersion())
					|| local.getState() == Form.State.HAS_ERROR)
			{
				deleted |= removeForm(local);
			}
		}

		for (Form serverForm : serverForms)
		{
			// Checked after the removal pass, so new and just-removed ids both match; a duplicate
			// id in serverForms is added only once, because the first copy is found.
			if (findFormById(serverForm.getIdentifier()) == null)
			{
				serverForm.setDownloading();
				add(forms, serverForm);
				ServerConnector.queueTask(context, new PullFormTask(serverForm.getIdentifier()));
			}
		}

		// Garbage is collected only when a stored row was marked; a form that was never stored
		// leaves nothing to sweep.
		if (deleted)
		{
			collectGarbage();
		}
	}

	/** Returns whether a stored row was marked deleted. */
	private boolean removeForm(Form form)
	{
		remove(forms, form);
		// A form without a SQL key was never stored, so only the in-memory list changes.
		if (form.hasSqlKey())
		{
			try
			{
				sqlHelper.markFormForDeletion(form);
				return true;
			}
			catch (FormException e)
			{
				FormsLog.logError(context, "FormStore", "removeForm", e);
			}
		}
		return false;
	}

	/** The form has its model and questions: it is stored as a new row. */
	public void formDefinitionDownloaded(Form form)
	{
		try
		{
			// A failed insert is only logged; the form stays in memory and listeners are still
			// told.
			sqlHelper.addForm(form);
		}
		catch (FormException e)
		{
			FormsLog.logError(context, "FormStore", "formDefinitionDownloaded", e);
		}
		notifyFormUpdated(form, form);
	}

	public void formDefinitionFailed(Form form, String error)
	{
		form.setError(error);
		notifyFormUpdated(form, form);
	}

	// LISTS

	public synchronized void mirrorForms(Vector<Form> cache, FormStoreListener listener)
	{
		mirror(forms, cache, listener);
	}

	public synchronized void mirrorSavedSubmissions(Vector<Submission> cache, FormStoreListener listener)
	{
		mirror(savedSubmissions, cache, listener);
	}

	public synchronized void mirrorUploadQueue(Vector<Submission> cache, FormStoreListener listener)
	{
		mirror(uploadQueue, cache, listener);
	}

	/**
	 * Runs under the store's lock, taken by the three public mirror methods, so no add or remove
	 * can slip in between the copy and the registration.
	 */
	private <T> void mirror(Vector<T> list, Vector<T> cache, FormStoreListener listener)
	{
		cache.clear();
		cache.addAll(list);
		// A listener registered twice is notified twice; removeListener takes out one
		// registration.
		listeners.add(listener);
	}

	public void removeListener(FormStoreListener listener)
	{
		listeners.remove(listener);
	}

	// ACTIVE SUBMISSION

	public boolean hasActiveSubmission()
	{
		return SubmissionAutoSaver.hasActiveSubmission(context);
	}

	public Submission getActiveSubmission()
	{
		// Read through SubmissionAutoSaver on every call rather than cached in the store.
		return SubmissionAutoSaver.restore(context);
	}

	public void setActiveSubmission(Submission submission)
	{
		SubmissionAutoSaver.autoSave(submission, context);
	}

	/** The active submission becomes a draft, replacing the draft it was opened from. */
	public void saveActiveSubmission() throws FormException
	{
		Submission submission = getActiveSubmission();
		// Stamped with the current time; the third argument, the error, is null.
		submission.updateState(Submission.State.SAVED, new Date(), null);
		// The database is written first: if that throws, the lists are untouched and the active
		// submission is not abandoned.
		sqlHelper.writeSubmission(submission);
		submission.setClean();

		// Matching the saved list by SQL key is how the draft this submission replaces is found;
		// if none matches, it is a new draft.
		Submission original = getSavedSubmission(submission.getSqlKey());
		if (original == null)
		{
			add(savedSubmissions, submission);
		}
		else
		{
			replace(savedSubmissions, original, submission);
			original.discardAnswerFiles();
		}
		// Abandoned only once it is listed, so the file collection always finds its answer files.
		SubmissionAutoSaver.abandon(context);
	}

	/** The active submission goes to the upload queue, and from there to the server. */
	public void queueActiveSubmission() throws FormException
	{
		Submission submission = getActiveSubmission();
		submission.updateState(Submission.State.QUEUED_FOR_UPLOAD, new Date(), null);
		sqlHelper.writeSubmission(submission);

		// A draft with the same key leaves the saved list, because the submission now lives in the
		// upload queue.
		Submission original = getSavedSubmission(submission.getSqlKey());
		if (original != null)
		{
			remove(savedSubmissions, original);
			original.discardAnswerFiles();
		}
		add(uploadQueue, submission);
		SubmissionAutoSaver.abandon(context);
		// The push is queued last, once the submission is in uploadQueue, where
		// getUploadQueueSubmission looks it up by SQL key.
		ServerConnector.queueTask(context, new PushSubmissionTask(submission.getSqlKey()));
	}

	/** The draft it may have been opened from stays as it was. */
	public void discardActiveSubmission()
	{
		Submission submission = getActiveSubmission();
		// There may be no active submission, in which case only the auto-saved state is cleared.
		if (submission != null)
		{
			submission.discardAnswerFiles();
		}
		SubmissionAutoSaver.abandon(context);
	}

	// SAVED SUBMISSIONS

	public synchronized Submission getSavedSubmission(long submissionSqlKey)
	{
		return find(savedSubmissions, submissionSqlKey);
	}

	public void deleteSavedSubmission(Submission submission) throws FormException
	{
		delete(savedSubmissions, submission);
	}

	private void delete(Vector<Submission> list, Submission submission) throws FormException
	{
		// The database is deleted from first: if that throws, the submission stays listed and
		// keeps its files.
		sqlHelper.deleteSubmission(submission);
		remove(list, submission);
		submission.discardAnswerFiles();
	}

	// UPLOAD QUEUE

	/** Called by the upload as it starts, so the queue shows it uploading. */
	public Submission getUploadQueueSubmission(long submissionSqlKey)
	{
		// The key must be in uploadQueue; for any other key find returns null.
		Submission submission = find(uploadQueue, submissionSqlKey);
		submission.updateState(Submission.State.UPLOADING, new Date(), null);
		notifyUploadQueueUpdated(submission);
		return submission;
	}

	public void submissionUploadSucceeded(Submission submission) throws FormException
	{
		// Success removes the row, the queue entry and the answer files.
		delete(uploadQueue, submission);
	}

	public void submissionUploadFailed(Submission submission, String lastError)
	{
		// The submission stays in the queue, marked failed with the error; syncWithServer pushes
		// it again.
		submission.updateState(Submission.State.UPLOAD_FAILED, new Date(), lastError);
		try
		{
			// A failed write is only logged; listeners are told anyway.
			sqlHelper.writeSubmission(submission);
		}
		catch (FormException e)
		{
			FormsLog.logError(context, "FormStore", "submissionUploadFailed", e);
		}
		notifyUploadQueueUpdated(submission);
	}

	public void submissionUploadStatusChanged(Submission submission) throws FormException
	{
		// Writes the row only; no listener is told.
		sqlHelper.writeSubmission(submission);
	}

	// GARBAGE COLLECTION

	/**
	 * Collects deleted rows in short steps in the thread pool, leaving the database free between
	 * them, then the files that no stored submission or current resource uses.
	 */
	private void collectGarbage()
	{
		FormsApplication.runInThreadPool(new Runnable()
		{
			public void run()
			{
				try
				{
					while (!sqlHelper.collectGarbage(GARBAGE_COLLECTION_STEP_MS))
					{
						Thread.sleep(GARBAGE_COLLECTION_STEP_MS);
					}
					// Files are collected only after sqlHelper reports the row sweep done; an
					// interrupt skips them.
					collectFiles();
				}
				catch (InterruptedException e)
				{
					FormsLog.logErrorLocally("FormStore", "collectGarbage", e);
				}
			}
		});
	}

	/**
	 * Deletes the answer files, resource files and lookup databases that no draft, queued or
	 * active submission and no current resource version uses.
	 */
	private void collectFiles()
	{
		// Listed before the uses are gathered, so a file written meanwhile is already in use.
		File[] files = context.getFilesDir().listFiles();
		String[] databases = context.databaseList();

		Set<String> used = new HashSet<String>();
		Vector<Submission> submissions = new Vector<Submission>(savedSubmissions);
		submissions.addAll(uploadQueue);
		// The active submission lives outside the lists, so its files are added separately.
		if (hasActiveSubmission())
		{
			submissions.add(getActiveSubmission());
		}
		for (Submission submission : submissions)
		{
			if (submission != null)
			{
				used.addAll(submission.getAnswerFilePaths());
			}
		}
		Set<Resource> resources = new HashSet<Resource>();
		ResourceStore.getInstance().snapshotResources(resources);
		for (Resource resource : resources)
		{
			// Files are compared by absolute path and databases by bare name.
			used.addAll(resource.getAllFilePaths());
			used.addAll(resource.getAllDatabaseNames());
		}

		for (File file : files)
		{
			String name = file.getName();
			// Only files with the answer or resource prefix are candidates, and one is kept when
			// its absolute path is in use, so the paths that submissions and resources report must
			// be absolute to match.
			if ((name.startsWith(ExternalFileAnswer.ANSWER_FILE_PREFIX)
					|| name.startsWith(Resource.RESOURCE_FILE_PREFIX))
					&& !used.contains(file.getAbsolutePath()) && !file.delete())
			{
				FormsLog.logErrorLocally("FormStore", "collectFiles", "Failed to delete " + name);
			}
		}
		for (String name : databases)
		{
			// Whole databases only, which go with their journals; a "-partial" one may be being built.
			if (name.matches(ReferenceDataSqlHelper.DATABASE_NAME_PREFIX + ".*-v\\d+") && !used.contains(name))
			{
				context.deleteDatabase(name);
			}
		}
	}

	// LIST CHANGES AND NOTIFICATIONS

	private static Submission find(Vector<Submission> list, long sqlKey)
	{
		// Iterating a Vector needs the list's own lock; getUploadQueueSubmission calls this
		// without holding the store's lock.
		synchronized (list)
		{
			for (Submission submission : list)
			{
				if (submission.hasSqlKey() && submission.getSqlKey() == sqlKey)
				{
					return submission;
				}
			}
		}
		return null;
	}

	private synchronized <T> void add(Vector<T> list, T item)
	{
		list.add(item);
		for (FormStoreListener listener : listeners)
		{
			// The list is identified by reference: anything that is neither forms nor
			// savedSubmissions is treated as the upload queue.
			if (list == forms)
				listener.formAdded((Form) item);
			else if (list == savedSubmissions)
				listener.savedSubmissionAdded((Submission) item);
			else
				listener.uploadQueueSubmissionAdded((Submission) item);
		}
	}

	private synchronized <T> void remove(Vector<T> list, T item)
	{
		list.remove(item);
		for (FormStoreListener listener : listeners)
		{
			if (list == forms)
				listener.formRemoved((Form) item);
			else if (list == savedSubmissions)
				listener.savedSubmissionRemoved((Submission) item);
			else
				listener.uploadQueueSubmissionRemoved((Submission) item);
		}
	}

	private synchronized void replace(Vector<Submission> list, Submission original, Submission updated)
	{
		// indexOf compares with equals; original must be in the list, or set is called with -1 and
		// throws.
		list.set(list.indexOf(original), updated);
		for (FormStoreListener listener : listeners)
		{
			// Only saved submissions are ever replaced, so savedSubmissionUpdated is the only
			// event sent.
			listener.savedSubmissionUpdated(original, updated);
		}
	}

	private void notifyFormUpdated(Form oldForm, Form newForm)
	{
		// Runs without the store's lock, unlike add and remove; listeners are called on the
		// caller's thread.
		for (FormStoreListener listener : listeners)
		{
			listener.formUpdated(oldForm, newForm);
		}
	}

	private void notifyUploadQueueUpdated(Submission submission)
	{
		for (FormStoreListener listener : listeners)
		{
			// The same object is passed as old and new because the submission changed in place.
			listener.uploadQueueSubmissionUpdated(submission, submission);
		}
	}
}
