/*
 * Opens the app's SQLite database and routes each read or write of forms and submissions to
 * FormSql, QuestionSql or SubmissionSql, with a readable or writable handle. Multi-row writes run
 * inside a transaction, so a failure leaves no partial rows. Removal happens in two phases:
 * deleting only marks a form or drops a submission's row, and collectGarbage later clears what is
 * left. It keeps one FormsSqlGarbageCollector across calls so that this work can be spread over
 * short steps. The static helpers give the sql classes key lists, key maps, checked inserts and
 * orphan removal.
 */
package com.garlelor.android.forms.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.data.Form;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.Submission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The forms database: forms, their questions and initial answers, and submissions with their
 * answers. The package's sql classes are reached only through this one.
 */
public class FormsSqlHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Forms.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on an existing
	 * database; a new install goes through onCreate instead.
	 */
	private static final int DATABASE_VERSION = 10;

	/** The collection under way, kept between steps; null when none is. */
	private FormsSqlGarbageCollector garbageCollector;

	public FormsSqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onUpgrade is not run after onCreate, so these create methods alone decide the schema of
		// a new install.
		FormSql.createTables(db);
		QuestionSql.createTables(db);
		SubmissionSql.createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps are cumulative and run in order: a version-3 database runs the V5 step and
		// then the V10 one, while a version-7 database runs only V10.
		if (oldVersion < 5) {
			FormSql.updateSchemaToV5(db);
		}
		if (oldVersion < 10) {
			FormSql.updateSchemaToV10(db);
		}
	}

	/** The keys of all stored forms, those marked deleted included. */
	public long[] getFormKeys() {
		return FormSql.getFormKeys(getReadableDatabase());
	}

	/** The stored form, with its definition if asked and READY; null when no row has the key. */
	public Form getForm(long formKey, boolean loadFormDefinition) throws FormException {
		return FormSql.getForm(getReadableDatabase(), formKey, loadFormDefinition);
	}

	/** Reads the questions and initial answers of a stored READY form into it. */
	public void loadFormDefinition(Form form) throws FormException {
		FormSql.loadFormDefinition(getReadableDatabase(), form);
	}

	/** Stores a form without a key as a new row, with its definition if it has one; returns the key. */
	public long addForm(Form form) throws FormException {
		SQLiteDatabase db = getWritableDatabase();
		// If FormSql.addForm throws, setTransactionSuccessful is skipped and endTransaction rolls
		// back every row it wrote, so a form is never left half stored.
		db.beginTransaction();
		try {
			long key = FormSql.addForm(db, form);
			db.setTransactionSuccessful();
			return key;
		} finally {
			db.endTransaction();
		}
	}

	/** Marks a stored form deleted; garbage collection removes it once no submission uses it. */
	public void markFormForDeletion(Form form) throws FormException {
		FormSql.markFormForDeletion(getWritableDatabase(), form);
	}

	/** The keys of all stored submissions, each mapped to the key of its form. */
	public Map<Long, Long> mapSubmissionKeysToFormKey() {
		return SubmissionSql.mapSubmissionKeysToFormKey(getReadableDatabase());
	}

	/** Rebuilds a stored submission of the given form, which must have its definition; null when no row has the key. */
	public Submission readSubmission(long submissionKey, Form form, Context context) throws FormException {
		return SubmissionSql.readSubmission(getReadableDatabase(), submissionKey, form, context);
	}

	/** Stores a submission with its answers: a new row when it has no key (the key is set), else replaces its row. */
	public void writeSubmission(Submission submission) throws FormException {
		SQLiteDatabase db = getWritableDatabase();
		// As in addForm, an exception before setTransactionSuccessful makes endTransaction roll
		// back, so a submission is never kept with only part of its answers.
		db.beginTransaction();
		try {
			SubmissionSql.writeSubmission(db, submission);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Deletes a submission's row; garbage collection removes its answers. */
	public void deleteSubmission(Submission submission) {
		SubmissionSql.deleteSubmission(getWritableDatabase(), submission);
	}

	/** Advances garbage collection for about maxStepMillis; true once a whole collection has finished. */
	public synchronized boolean collectGarbage(long maxStepMillis) {
		// The method is synchronized because garbageCollector is shared between calls; a collector
		// is created only when a collection starts and kept until advance reports it finished.
		if (garbageCollector == null) {
			garbageCollector = new FormsSqlGarbageCollector(getWritableDatabase());
		}
		boolean finished = garbageCollector.advance(System.currentTimeMillis(), maxStepMillis);
		// Dropping the finished collector makes the next call start a fresh collection.
		if (finished) {
			garbageCollector = null;
		}
		return finished;
	}

	/** The distinct values of a key column, e.g. the keys of a table or the forms its rows name. */
	static long[] getAllKeys(SQLiteDatabase db, String table, String keyColumn) {
		// With distinct set to true, each value comes back once, so a form named by many rows
		// appears once.
		Cursor cursor = db.query(true, table, new String[] { keyColumn }, null, null, null, null, null, null);
		try {
			long[] keys = new long[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++) {
				keys[i] = cursor.getLong(0);
			}
			return keys;
		} finally {
			cursor.close();
		}
	}

	/**
	 * A parenthesised list for an IN clause, e.g. "(3,7,9)". The keys are numbers read from the
	 * database, never text from outside.
	 */
	static String whereClauseList(long[] keys) {
		// For example, {3, 7, 9} gives "(3,7,9)" and an empty array gives "()".
		StringBuilder list = new StringBuilder("(");
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				list.append(',');
			}
			list.append(keys[i]);
		}
		return list.append(')').toString();
	}

	/**
	 * Maps each row's key to the value of another key column of the row, e.g. a question's key
	 * to its form's key. A NULL value maps to 0, which no row has as key.
	 */
	static Map<Long, Long> mapKeys(SQLiteDatabase db, String table, String keyColumn, String valueColumn) {
		Map<Long, Long> map = new HashMap<Long, Long>();
		Cursor cursor = db.query(table, new String[] { keyColumn, valueColumn }, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				map.put(cursor.getLong(0), cursor.getLong(1));
			}
		} finally {
			cursor.close();
		}
		return map;
	}

	static long insert(SQLiteDatabase db, String table, ContentValues values) throws FormException {
		long key = db.insert(table, null, values);
		// insert reports failure by returning -1 rather than throwing.
		if (key == -1) {
			throw new FormException("Failed to write to SQL " + table + " table");
		}
		return key;
	}

	/**
	 * Deletes the rows whose mapped parent key is not among the live ones.
	 */
	static void deleteOrphans(SQLiteDatabase db, String table, Map<Long, Long> keysToParentKey, long[] liveParentKeys) {
		// The live keys go into a HashSet so that each row is checked by lookup rather than by
		// scanning the array.
		HashSet<Long> live = new HashSet<Long>();
		for (long key : liveParentKeys) {
			live.add(key);
		}
		int count = 0;
		// All deletes of one call commit together, so an exception midway leaves the table as it
		// was.
		db.beginTransaction();
		try {
			for (Map.Entry<Long, Long> entry : keysToParentKey.entrySet()) {
				if (!live.contains(entry.getValue())) {
					// For example, the map {5→2, 6→9} with live keys {2} deletes row 6 and counts
					// 1. A row whose parent column was NULL maps to 0 and is removed unless 0 is
					// among the live keys.
					count += db.delete(table, "Key=?", new String[] { Long.toString(entry.getKey()) });
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Logs only when rows were removed, and only after the transaction has ended.
		if (count != 0) {
			FormsLog.logInfo("FormsSqlHelper", Integer.toString(count) + " rows of " + table + " garbage collected.");
		}
	}
}
