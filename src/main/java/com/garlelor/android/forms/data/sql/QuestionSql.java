/*
 * Stores a form's question tree in three tables and rebuilds it. writeQuestions walks the tree
 * depth first. It inserts each question before its items, extra attributes and children, so a
 * child's key is always larger than its parent's and keys rise in form order. It also sets each
 * Question's key as it goes. readQuestions loads every row of the form in one key-ordered cursor,
 * and readChildren picks out one level at a time by ParentKey, builds a ProtoQuestion per row and
 * turns it into a Question of its stored Type. The map, key-list and garbageCollect methods hand
 * row-to-owner maps and key lists to FormsSqlHelper for garbage collection.
 */
package com.garlelor.android.forms.data.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.questions.ProtoQuestion;
import com.garlelor.android.forms.data.questions.Question;
import com.garlelor.android.forms.data.questions.QuestionItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Question-related sql operations. A question row holds what its ProtoQuestion held; its items
 * and extra attributes have rows of their own. Every question, a repeat's children too, carries
 * its form's key, and children carry their repeat's key as ParentKey.
 */
final class QuestionSql {

	static void createTables(SQLiteDatabase db) {
		// AUTOINCREMENT keeps a collected question's key from being given to a new question, which
		// would adopt the old one's items, attributes and initial answers.
		db.execSQL("CREATE TABLE Question ("
				+ "Key                     INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "FormKey                 INTEGER, "
				+ "ParentKey               INTEGER, "
				+ "Type                    TEXT, "
				+ "Identifier              TEXT, "
				+ "Path                    TEXT, "
				+ "StaticTitle             TEXT, "
				+ "DynamicTitle            TEXT, "
				+ "StaticDescription       TEXT, "
				+ "DynamicDescription      TEXT, "
				+ "Required                TEXT, "
				+ "Relevant                TEXT, "
				+ "Readonly                TEXT, "
				+ "Calculated              TEXT, "
				+ "ConstraintExpression    TEXT, "
				+ "ConstraintError         TEXT, "
				+ "AnswerSummary           TEXT, "
				+ "CalculatedInitialAnswer TEXT, "
				+ "OptionsFilter           TEXT, "
				+ "IsHidden                BOOLEAN)");
		// readQuestions selects by FormKey, so this index serves every form load; items and
		// attributes are looked up by QuestionKey without one.
		db.execSQL("CREATE INDEX QuestionFormKey ON Question (FormKey)");
		// Items keep no order column; their rising Key is what readChildren sorts them by.
		db.execSQL("CREATE TABLE QuestionItem ("
				+ "Key         INTEGER PRIMARY KEY, "
				+ "QuestionKey INTEGER, "
				+ "Label       TEXT, "
				+ "Value       TEXT)");
		db.execSQL("CREATE TABLE QuestionAttribute ("
				+ "Key         INTEGER PRIMARY KEY, "
				+ "QuestionKey INTEGER, "
				+ "Name        TEXT, "
				+ "Value       TEXT)");
	}

	/**
	 * The form's top-level questions in form order, each rebuilt through its ProtoQuestion.
	 */
	static Vector<Question> readQuestions(SQLiteDatabase db, long formKey) throws FormException {
		// Every question of the form, repeat children included, comes in this one cursor. Ordering
		// by Key puts parents before their children and siblings in form order.
		Cursor cursor = db.query("Question", null, "FormKey=?", new String[] { Long.toString(formKey) }, null, null, "Key");
		try {
			// 0 selects the top level because getLong reads a NULL ParentKey as 0.
			return readChildren(db, cursor, 0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Sets each question's key, which writeInitialAnswers links initial answers to.
	 */
	static void writeQuestions(SQLiteDatabase db, long formKey, Iterator<Question> questions) throws FormException {
		writeQuestions(db, formKey, null, questions);
	}

	/**
	 * Each question's key paired with its form's key, in the shape garbageCollectQuestions takes.
	 */
	static Map<Long, Long> mapQuestionKeysToFormKey(SQLiteDatabase db) {
		return FormsSqlHelper.mapKeys(db, "Question", "Key", "FormKey");
	}

	static void garbageCollectQuestions(SQLiteDatabase db, Map<Long, Long> questionToForm, long[] liveFormKeys) {
		FormsSqlHelper.deleteOrphans(db, "Question", questionToForm, liveFormKeys);
	}

	static Map<Long, Long> mapItemKeysToQuestionKey(SQLiteDatabase db) {
		return FormsSqlHelper.mapKeys(db, "QuestionItem", "Key", "QuestionKey");
	}

	static Map<Long, Long> mapAttributeKeysToQuestionKey(SQLiteDatabase db) {
		return FormsSqlHelper.mapKeys(db, "QuestionAttribute", "Key", "QuestionKey");
	}

	/**
	 * All question keys, in the shape garbageCollectItems and garbageCollectAttributes take as
	 * their live keys.
	 */
	static long[] getQuestionKeys(SQLiteDatabase db) {
		return FormsSqlHelper.getAllKeys(db, "Question", "Key");
	}

	static void garbageCollectItems(SQLiteDatabase db, Map<Long, Long> itemToQuestion, long[] liveQuestionKeys) {
		FormsSqlHelper.deleteOrphans(db, "QuestionItem", itemToQuestion, liveQuestionKeys);
	}

	static void garbageCollectAttributes(SQLiteDatabase db, Map<Long, Long> attributeToQuestion, long[] liveQuestionKeys) {
		FormsSqlHelper.deleteOrphans(db, "QuestionAttribute", attributeToQuestion, liveQuestionKeys);
	}

	/**
	 * parentKey is null for the top level, which stores NULL in ParentKey. The recursion passes
	 * the just-inserted question's key, so a nested repeat's children point at that repeat.
	 */
	private static void writeQuestions(SQLiteDatabase db, long formKey, Long parentKey, Iterator<Question> questions) throws FormException {
		while (questions.hasNext()) {
			Question question = questions.next();
			ContentValues values = new ContentValues();
			values.put("FormKey", formKey);
			values.put("ParentKey", parentKey);
			values.put("Type", question.getType().name());
			values.put("Identifier", question.getIdentifier());
			values.put("Path", question.getPath());
			values.put("StaticTitle", question.getStaticTitle());
			values.put("DynamicTitle", question.getDynamicTitleExpression());
			values.put("StaticDescription", question.getStaticDescription());
			values.put("DynamicDescription", question.getDynamicDescriptionExpression());
			values.put("Required", question.getRequiredExpression());
			values.put("Relevant", question.getRelevantExpression());
			values.put("Readonly", question.getReadonlyExpression());
			values.put("Calculated", question.getCalculatedExpression());
			values.put("ConstraintExpression", question.getConstraintExpression());
			values.put("ConstraintError", question.getConstraintError());
			values.put("AnswerSummary", question.getAnswerSummaryExpression());
			values.put("CalculatedInitialAnswer", question.getCalculatedInitialAnswerExpression());
			values.put("OptionsFilter", question.getOptionsFilterExpression());
			values.put("IsHidden", question.isHidden() ? 1 : 0);
			// The question row goes in first because the item, attribute and child rows below all
			// need its key.
			long key = FormsSqlHelper.insert(db, "Question", values);
			question.setSqlKey(key);
			
			// A null iterator means no static items; each item becomes one row, in iterator order.
			Iterator<QuestionItem> items = question.getStaticItems();
			while (items != null && items.hasNext()) {
				QuestionItem item = items.next();
				ContentValues itemValues = new ContentValues();
				itemValues.put("QuestionKey", key);
				itemValues.put("Label", item.getLabel());
				itemValues.put("Value", item.getValue());
				FormsSqlHelper.insert(db, "QuestionItem", itemValues);
			}
			
			// Attributes come from a HashMap, so their rows follow no defined order, and
			// readChildren reads them back unsorted.
			HashMap<String, String> attributes = question.getExtraAttributes();
			if (attributes != null) {
				for (Map.Entry<String, String> attribute : attributes.entrySet()) {
					ContentValues attributeValues = new ContentValues();
					attributeValues.put("QuestionKey", key);
					attributeValues.put("Name", attribute.getKey());
					attributeValues.put("Value", attribute.getValue());
					FormsSqlHelper.insert(db, "QuestionAttribute", attributeValues);
				}
			}
			
			// Children are written right after their parent, depth first. For example, a repeat at
			// key 10 with children a and b gives a key 11, b key 12 and the next top-level
			// question key 13, which is the order readChildren relies on.
			Iterator<Question> children = question.getChildren();
			if (children != null) {
				writeQuestions(db, formKey, key, children);
			}
		}
	}

	/**
	 * Builds the questions whose ParentKey is the given one (0 for the top level, where it is
	 * NULL), in key order, which is form order.
	 */
	private static Vector<Question> readChildren(SQLiteDatabase db, Cursor cursor, long parentKey) throws FormException {
		Vector<Question> questions = new Vector<Question>();
		int parentKeyColumn = cursor.getColumnIndex("ParentKey");
		// Each call scans the whole cursor from position 0, and moveToPosition re-seeks on every
		// step, so the recursive call below, which moves the same cursor, does not disturb this
		// loop.
		for (int position = 0; cursor.moveToPosition(position); position++) {
			// Rows of other levels, and of other parents at this level, are skipped here; they are
			// picked up by the call for their own parent.
			if (cursor.getLong(parentKeyColumn) != parentKey) {
				continue;
			}
			long key = cursor.getLong(cursor.getColumnIndex("Key"));
			ProtoQuestion pq = new ProtoQuestion(
				cursor.getString(cursor.getColumnIndex("Identifier")),
				cursor.getString(cursor.getColumnIndex("Path")));
			pq.setStaticTitle(cursor.getString(cursor.getColumnIndex("StaticTitle")));
			pq.setDynamicTitle(cursor.getString(cursor.getColumnIndex("DynamicTitle")));
			pq.setStaticDescription(cursor.getString(cursor.getColumnIndex("StaticDescription")));
			pq.setDynamicDescription(cursor.getString(cursor.getColumnIndex("DynamicDescription")));
			pq.setRequired(cursor.getString(cursor.getColumnIndex("Required")));
			pq.setRelevant(cursor.getString(cursor.getColumnIndex("Relevant")));
			pq.setReadonly(cursor.getString(cursor.getColumnIndex("Readonly")));
			pq.setCalculated(cursor.getString(cursor.getColumnIndex("Calculated")));
			pq.setConstraint(cursor.getString(cursor.getColumnIndex("ConstraintExpression")));
			pq.setConstraintError(cursor.getString(cursor.getColumnIndex("ConstraintError")));
			pq.setAnswerSummary(cursor.getString(cursor.getColumnIndex("AnswerSummary")));
			pq.setCalculatedInitialAnswer(cursor.getString(cursor.getColumnIndex("CalculatedInitialAnswer")));
			pq.setOptionsFilter(cursor.getString(cursor.getColumnIndex("OptionsFilter")));
			// A ProtoQuestion starts hidden, so a visible one must say so.
			pq.setHidden(cursor.getInt(cursor.getColumnIndex("IsHidden")) != 0);
			// Read before the children are, since reading them moves the cursor.
			String type = cursor.getString(cursor.getColumnIndex("Type"));
			String[] keyArgs = { Long.toString(key) };
			
			// Ordered by Key so the options come back in the order writeQuestions inserted them.
			Cursor items = db.query("QuestionItem", new String[] { "Label", "Value" }, "QuestionKey=?", keyArgs, null, null, "Key");
			try {
				while (items.moveToNext()) {
					pq.addItem(new QuestionItem(items.getString(0), items.getString(1)));
				}
			} finally {
				items.close();
			}
			
			Cursor attributes = db.query("QuestionAttribute", new String[] { "Name", "Value" }, "QuestionKey=?", keyArgs, null, null, null);
			try {
				while (attributes.moveToNext()) {
					pq.addExtraAttribute(attributes.getString(0), attributes.getString(1));
				}
			} finally {
				attributes.close();
			}
			
			// Children are attached to the ProtoQuestion before it becomes a Question, so
			// questionFromType sees the full subtree.
			for (Question child : readChildren(db, cursor, key)) {
				pq.addChild(child);
			}
			
			// Type holds an enum name written by writeQuestions; valueOf throws
			// IllegalArgumentException for a name the enum does not have.
			Question question = Question.questionFromType(Question.Type.valueOf(type), pq);
			question.setSqlKey(key);
			questions.add(question);
		}
		return questions;
	}
}
