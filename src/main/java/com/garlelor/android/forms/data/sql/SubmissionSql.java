/*
 * Stores submissions with their answers, and the initial answers of a form's questions, in the
 * forms database. writeSubmission writes or updates the submission row, then rewrites all its
 * answers from the answer tree, putting a group marker before each repeat's answers.
 * readSubmission reads the row and replays the answers in key order, so the markers create repeat
 * groups before the answers inside them are set. Initial answers are tied to question rows by
 * path, so writeInitialAnswers needs the form's questions written and keyed first. The map and
 * key-list methods serve garbage collection of answer rows.
 */
package com.garlelor.android.forms.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlelor.android.forms.data.Form;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.Submission;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.InitialAnswers;
import com.garlelor.android.forms.data.answers.RepeatAnswer;
import com.garlelor.android.forms.data.expressions.PathResolver;
import com.garlelor.android.forms.data.questions.Question;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Submission-related sql operations, and the initial answers of a form's questions. An answer
 * row holds its path, its savable value and its stamps; a NULL value marks the last group of a
 * repeat, so that groups left unanswered come back too.
 */
final class SubmissionSql {

	static void createTables(SQLiteDatabase db) {
		// AUTOINCREMENT keeps a deleted submission's key, whose answers wait for garbage
		// collection, from being given to a new submission.
		db.execSQL("CREATE TABLE Submission ("
				+ "Key           INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "FormKey       INTEGER, "
				+ "State         TEXT, "
				+ "LastUpdate    TIMESTAMP, "
				+ "LastError     TEXT, "
				+ "Description   TEXT, "
				+ "IdToServer    TEXT, "
				+ "IsUploaded    BOOLEAN)");
		// readAnswers replays these rows by Key, so the order in which writeAnswers inserts them
		// is the order of replay.
		db.execSQL("CREATE TABLE Answer ("
				+ "Key           INTEGER PRIMARY KEY, "
				+ "SubmissionKey INTEGER, "
				+ "Path          TEXT, "
				+ "Value         TEXT, "
				+ "Geostamp      TEXT, "
				+ "Timestamp     TEXT)");
		// Reading, rewriting and deleting a submission's answers all select by SubmissionKey.
		db.execSQL("CREATE INDEX AnswerSubmissionKey ON Answer (SubmissionKey)");
		db.execSQL("CREATE TABLE InitialAnswer ("
				+ "Key           INTEGER PRIMARY KEY, "
				+ "QuestionKey   INTEGER, "
				+ "Path          TEXT, "
				+ "Value         TEXT)");
	}

	/**
	 * Returns null when the form's questions have no initial answers.
	 */
	static InitialAnswers readInitialAnswers(SQLiteDatabase db, Form form) throws FormException {
		Cursor cursor = db.rawQuery(
			"SELECT InitialAnswer.Path, InitialAnswer.Value FROM InitialAnswer JOIN Question ON InitialAnswer.QuestionKey = Question.Key "
				+ "WHERE Question.FormKey=? ORDER BY InitialAnswer.Key",
			new String[] { Long.toString(form.getSqlKey()) });
		try {
			// Created only on the first row, which is why a form without initial answers gets null
			// rather than an empty set.
			InitialAnswers initialAnswers = null;
			while (cursor.moveToNext()) {
				if (initialAnswers == null) {
					initialAnswers = new InitialAnswers(form.getModelName(), form.isOneshot());
				}
				initialAnswers.add(cursor.getString(0), cursor.getString(1));
			}
			return initialAnswers;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Each initial answer is linked to the question at its path without indexes, so a group
	 * marker such as "/model/rep[1]" goes with the repeat. The questions must have their keys.
	 */
	static void writeInitialAnswers(SQLiteDatabase db, Form form) throws FormException {
		InitialAnswers initialAnswers = form.getInitialAnswers();
		if (initialAnswers == null) {
			return;
		}
		HashMap<String, Long> questionKeys = new HashMap<String, Long>();
		mapQuestionPathsToKey(form.iterator(), questionKeys);
		for (Map.Entry<String, String> answer : initialAnswers.getAnswers().entrySet()) {
			ContentValues values = new ContentValues();
			// Strips every bracketed index, so "/model/rep[2]/name" becomes "/model/rep/name", the
			// question's own path. A path with no matching question gets a NULL QuestionKey.
			values.put("QuestionKey", questionKeys.get(answer.getKey().replaceAll("\\[\\d+\\]", "")));
			values.put("Path", answer.getKey());
			values.put("Value", answer.getValue());
			FormsSqlHelper.insert(db, "InitialAnswer", values);
		}
	}

	static long[] getFormKeysOfSubmissions(SQLiteDatabase db) {
		return FormsSqlHelper.getAllKeys(db, "Submission", "FormKey");
	}

	static Map<Long, Long> mapSubmissionKeysToFormKey(SQLiteDatabase db) {
		return FormsSqlHelper.mapKeys(db, "Submission", "Key", "FormKey");
	}

	/**
	 * Rebuilds the submission as a clone is built: no initial answers, the stored values set,
	 * then recalculation on and the answers clean. Returns null when no row has the key.
	 */
	static Submission readSubmission(SQLiteDatabase db, long submissionKey, Form form, Context context) throws FormException {
		String[] keyArgs = { Long.toString(submissionKey) };
		Cursor cursor = db.query("Submission", null, "Key=?", keyArgs, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			Submission submission = new Submission(form, context, false, cursor.getString(cursor.getColumnIndex("IdToServer")));
			submission.setSqlKey(submissionKey);
			submission.setDescription(cursor.getString(cursor.getColumnIndex("Description")));
			int lastUpdateColumn = cursor.getColumnIndex("LastUpdate");
			// LastUpdate holds milliseconds since the epoch, as writeSubmission stores getTime();
			// NULL means there is no update time.
			Date lastUpdate = cursor.isNull(lastUpdateColumn) ? null : new Date(cursor.getLong(lastUpdateColumn));
			submission.updateState(
				Submission.State.valueOf(cursor.getString(cursor.getColumnIndex("State"))),
				lastUpdate,
				cursor.getString(cursor.getColumnIndex("LastError")));
			submission.setUploaded(cursor.getInt(cursor.getColumnIndex("IsUploaded")) != 0);
			readAnswers(db, submission, keyArgs);
			submission.enableAnswerRecalculation();
			submission.setClean();
			return submission;
		} catch (ParseException e) {
			throw new FormException("Failed to read submission with key " + submissionKey, e);
		} finally {
			cursor.close();
		}
	}

	/**
	 * A submission with a key has its row replaced and its answers written anew; one without gets
	 * a new row and its key. Each written answer gets its row's key.
	 */
	static void writeSubmission(SQLiteDatabase db, Submission submission) throws FormException {
		ContentValues values = new ContentValues();
		values.put("FormKey", submission.getForm().getSqlKey());
		values.put("State", submission.getState().name());
		Date lastUpdate = submission.getLastUpdate();
		values.put("LastUpdate", lastUpdate != null ? lastUpdate.getTime() : null);
		values.put("LastError", submission.getLastError());
		values.put("Description", submission.getDescription());
		values.put("IdToServer", submission.getIdToServer());
		values.put("IsUploaded", submission.isUploaded() ? 1 : 0);
		
		long key;
		if (submission.hasSqlKey()) {
			key = submission.getSqlKey();
			String[] keyArgs = { Long.toString(key) };
			// Zero updated rows means the key has no row, for example after deleteSubmission. That
			// case is reported rather than turned into an insert.
			if (db.update("Submission", values, "Key=?", keyArgs) == 0) {
				throw new FormException("Failed to update submission - no submission for key " + keyArgs[0]);
			}
			// Old answers are deleted instead of matched, since the answer tree may have gained or
			// lost groups; writeAnswers below reinserts them all.
			db.delete("Answer", "SubmissionKey=?", keyArgs);
		} else {
			key = FormsSqlHelper.insert(db, "Submission", values);
		}
		writeAnswers(db, key, submission.iterator());
		// The key is set only after the answers are written, so if writeAnswers throws, a new
		// submission still has no key.
		submission.setSqlKey(key);
	}

	static void deleteSubmission(SQLiteDatabase db, Submission submission) {
		// Only the submission row is removed here; its answers are left for garbageCollectAnswers.
		db.delete("Submission", "Key=?", new String[] { Long.toString(submission.getSqlKey()) });
	}

	static Map<Long, Long> mapAnswerKeysToSubmissionKey(SQLiteDatabase db) {
		return FormsSqlHelper.mapKeys(db, "Answer", "Key", "SubmissionKey");
	}

	static Map<Long, Long> mapInitialAnswerKeysToQuestionKey(SQLiteDatabase db) {
		return FormsSqlHelper.mapKeys(db, "InitialAnswer", "Key", "QuestionKey");
	}

	static long[] getSubmissionKeys(SQLiteDatabase db) {
		return FormsSqlHelper.getAllKeys(db, "Submission", "Key");
	}

	/**
	 * Answers are checked against live submission keys and initial answers against live question
	 * keys, using the maps from the matching map methods above.
	 */
	static void garbageCollectAnswers(SQLiteDatabase db, Map<Long, Long> answerToSubmission, long[] liveSubmissionKeys, Map<Long, Long> initialAnswerToQuestion, long[] liveQuestionKeys) {
		FormsSqlHelper.deleteOrphans(db, "Answer", answerToSubmission, liveSubmissionKeys);
		FormsSqlHelper.deleteOrphans(db, "InitialAnswer", initialAnswerToQuestion, liveQuestionKeys);
	}

	/**
	 * Walks the question tree depth first; a later question with the same path overwrites an
	 * earlier one's key.
	 */
	private static void mapQuestionPathsToKey(Iterator<Question> questions, HashMap<String, Long> questionKeys) {
		while (questions.hasNext()) {
			Question question = questions.next();
			questionKeys.put(question.getPath(), question.getSqlKey());
			Iterator<Question> children = question.getChildren();
			if (children != null) {
				mapQuestionPathsToKey(children, questionKeys);
			}
		}
	}

	private static void writeAnswers(SQLiteDatabase db, long submissionKey, Iterator<Answer> answers) throws FormException {
		while (answers.hasNext()) {
			Answer answer = answers.next();
			// A repeat stores no value of its own. It writes a marker for its last group, then
			// recurses into its groups.
			if (answer instanceof RepeatAnswer) {
				RepeatAnswer repeat = (RepeatAnswer) answer;
				// A repeat with three groups writes one marker carrying getPath(2), the last
				// group's path, and on reading that marker creates all three groups. An empty
				// repeat writes nothing and comes back empty.
				if (repeat.childCount() > 0) {
					insertAnswer(db, submissionKey, repeat.getPath(repeat.childCount() - 1), null, null);
				}
				writeAnswers(db, submissionKey, repeat.iterator());
			} else if (answer.hasAnswer()) {
				answer.setSqlKey(insertAnswer(db, submissionKey, answer.getPath(), answer.getSavableAnswer(), answer.getAttributes()));
			}
		}
	}

	private static long insertAnswer(SQLiteDatabase db, long submissionKey, String path, String value, HashMap<String, String> attributes) throws FormException {
		ContentValues values = new ContentValues();
		values.put("SubmissionKey", submissionKey);
		values.put("Path", path);
		values.put("Value", value);
		// Only the geostamp and timestamp attributes have columns; any other attribute is not
		// stored.
		if (attributes != null) {
			values.put("Geostamp", attributes.get("geostamp"));
			values.put("Timestamp", attributes.get("timestamp"));
		}
		return FormsSqlHelper.insert(db, "Answer", values);
	}

	private static void readAnswers(SQLiteDatabase db, Submission submission, String[] keyArgs) throws ParseException {
		Cursor cursor = db.query("Answer", new String[] { "Key", "Path", "Value", "Geostamp", "Timestamp" }, "SubmissionKey=?", keyArgs, null, null, "Key");
		try {
			// Rows arrive in Key order, which is the order writeAnswers used, so each repeat's
			// marker is replayed before the answers inside its groups.
			while (cursor.moveToNext()) {
				String path = cursor.getString(1);
				if (cursor.isNull(2)) {
					// Resolving a group's path makes the groups up to it.
					PathResolver.resolve(submission, path);
					continue;
				}
				// An empty map, not null, is passed when neither stamp was stored.
				HashMap<String, String> attributes = new HashMap<String, String>();
				if (!cursor.isNull(3)) {
					attributes.put("geostamp", cursor.getString(3));
				}
				if (!cursor.isNull(4)) {
					attributes.put("timestamp", cursor.getString(4));
				}
				submission.setAnswer(path, cursor.getString(2), cursor.getLong(0), attributes);
			}
		} finally {
			cursor.close();
		}
	}
}
