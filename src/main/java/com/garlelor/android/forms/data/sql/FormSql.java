/*
 * Reads, writes and upgrades rows of the SQLite Form table, one row per form. getForm rebuilds a
 * Form from a row and, depending on its stored state, attaches either the error text or the model
 * and resource list, optionally loading questions and initial answers through QuestionSql and
 * SubmissionSql. addForm does the reverse and writes the definition once the row key is known.
 * Deletion happens in two phases: markFormForDeletion only flags the row, and garbage collection
 * later removes flagged rows that no submission references.
 */
package com.garlelor.android.forms.data.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.Form;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.answers.InitialAnswers;
import com.garlelor.android.forms.data.questions.Question;

import java.util.Date;
import java.util.Vector;

/**
 * Form-related sql operations.
 */
public class FormSql {
	
	/**
	 * Builds the newest schema directly, which already contains the CustomSubmissionURL and
	 * ResourceIdentifiers columns that the update steps add to older tables.
	 */
	static void createTables(SQLiteDatabase db) {
		db.execSQL(createV10FormTableSql());
	}
	
	static void updateSchemaToV5(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Form ADD COLUMN CustomSubmissionURL TEXT");
	}
	
	static void updateSchemaToV10(SQLiteDatabase db) {
		// This added the field "ResourceIdentifiers" to support forms being able to specify resources that it depends on
		db.execSQL("ALTER TABLE Form ADD COLUMN ResourceIdentifiers TEXT");
	}
	
	static long[] getFormKeys(SQLiteDatabase db) {
		return FormsSqlHelper.getAllKeys(
		    db,
			"Form",
			"Key");
	}
	
	/**
	 * Returns null when no row has the key; the cursor is closed in the finally block on every
	 * path, including that early return and any exception.
	 */
	static Form getForm(SQLiteDatabase db, long formKey, boolean loadFormDefn) throws FormException {
		Cursor cursor = db.query(
			"Form",
			null,
			"Key=?",
			new String[] { Long.toString(formKey) },
			null, null, null);
		
		try {
			if (!cursor.moveToFirst()) {
				//does not exist
				return null;
			}
			
			Form form = readForm(cursor);
			form.setSqlKey(formKey);
			
			String stateName = cursor.getString(cursor.getColumnIndex("State"));
			// valueOf throws IllegalArgumentException if the stored text is not a State name;
			// states other than HAS_ERROR and READY load only the base fields.
			Form.State formState = Form.State.valueOf(stateName);
			switch (formState) {
				case HAS_ERROR:
					form.setError(cursor.getString(cursor.getColumnIndex("LastError")));  
					break;
				case READY:
				{
					String modelName = cursor.getString(cursor.getColumnIndex("ModelName"));
					String modelNamespace = cursor.getString(cursor.getColumnIndex("ModelNamespace"));
					String resourceIdentifiers = cursor.getString(cursor.getColumnIndex("ResourceIdentifiers"));
					// The stored CSV is split back into an array, e.g. "a,b" gives {"a", "b"}; a
					// null or empty column gives null, mirroring how addForm writes an absent
					// list.
					form.setModel(modelName, modelNamespace, TextUtils.isEmpty(resourceIdentifiers) ? null : resourceIdentifiers.split(","));
					
					if (loadFormDefn) {
						loadFormDefinition(db, form);
					}
					break;
				}
				default:
					break;
			}
			
			return form;
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Needs a form that already has its SQL key; questions are read first and passed to
	 * setQuestions together with the initial answers.
	 */
	static void loadFormDefinition(SQLiteDatabase db, Form form) throws FormException {
		long formKey = form.getSqlKey();
		Vector<Question> questions = QuestionSql.readQuestions(db, formKey);
		InitialAnswers initialAnswers = SubmissionSql.readInitialAnswers(db, form);
		
		form.setQuestions(questions, initialAnswers);
	}
	
	static long addForm(SQLiteDatabase db, Form form) throws FormException {
		// Only new forms may be inserted; a form that already has a key fails the assertion.
		Utils.assertTrue(!form.hasSqlKey());
		
		ContentValues values = new ContentValues();
		values.put("Identifier", form.getIdentifier());
		values.put("Title", form.getTitle());
		values.put("Version", form.getVersion());
		values.put("Description", form.getDescription());
		values.put("ModelName", form.getModelName());
		values.put("ModelNamespace", form.getModelNamespace());
		values.put("IsDeleted", form.isDeleted() ? 1 : 0);
		values.put("IsOneshot", form.isOneshot() ? 1 : 0);
		values.put("State", form.getState().name());
		Date lastUpdate = form.getLastUpdate();
		values.put("LastUpdate", lastUpdate != null ? lastUpdate.getTime() : null);
		values.put("LastError", form.getLastError());
		values.put("CustomSubmissionURL", form.getCustomSubmissionURL());
		
		String[] dependentResourceIdentifiers = form.getDependentResources();
		boolean hasDependentResourceIdentifiers = dependentResourceIdentifiers != null && dependentResourceIdentifiers.length > 0;
		// A null or empty array is stored as NULL rather than an empty string, so getForm turns it
		// back into null.
		String resourceIdentifiersCsv = hasDependentResourceIdentifiers ? TextUtils.join(",", dependentResourceIdentifiers) : null;
		values.put("ResourceIdentifiers", resourceIdentifiersCsv);
		
		long key = db.insert("Form", null, values);
		// SQLiteDatabase.insert reports failure as -1 rather than throwing, so it is turned into a
		// FormException here.
		if (key == -1) {
			throw new FormException("Failed to write form to SQL Form table");
		}
		
		// The key is set before the definition is written, so the form passed to
		// writeInitialAnswers already carries it.
		form.setSqlKey(key);
		
		if (form.hasDefinition()) {
			QuestionSql.writeQuestions(db, key, form.iterator());
			SubmissionSql.writeInitialAnswers(db, form);
		}
		
		FormsLog.logInfo("FormSql", "Form with title '" + form.getTitle() + "' added to SQLite. Key is " + Long.toString(key));
		
		return key;
	}
	
	/**
	 * The row stays in place and is only flagged; garbageCollectForms removes it later.
	 */
	static void markFormForDeletion(SQLiteDatabase db, Form form) throws FormException {
		Utils.assertTrue(form.hasSqlKey());
		
		ContentValues values = new ContentValues();
		values.put("IsDeleted", 1);
		
		String keyString = Long.toString(form.getSqlKey());
		int count = db.update("Form", values, "Key=?", new String[] { keyString });
		// Zero updated rows means the key no longer exists; the in-memory form is marked deleted
		// only after the row update succeeds.
		if (count == 0) {
			throw new FormException("Failed to mark form as deleted - no form for key " + keyString);
		}
		Utils.assertTrue(count == 1);
		
		form.setDeleted();
		FormsLog.logInfo("FormSql", "Form with title '" + form.getTitle() + "' and key " + keyString + " marked for deletion.");
	}
	
	/**
	 * Selects flagged forms that no submission still references, e.g. with submissions on forms 3
	 * and 7, deleted forms 3 and 7 are kept; with no submissions every flagged form matches.
	 */
	static String getFormsGarbageCollectionWhereClause(SQLiteDatabase db) {
		String where = "IsDeleted=1";
		long[] formKeys = SubmissionSql.getFormKeysOfSubmissions(db);
        if (formKeys != null && formKeys.length != 0) {
        	String formKeysClause = FormsSqlHelper.whereClauseList(formKeys);
        	where += " AND Key NOT IN " + formKeysClause;
        }
        
        return where;
	}
	
	static void garbageCollectForms(SQLiteDatabase db, String where) {
		// The clause is used with no bound arguments, so it must be complete literal SQL.
		int count = db.delete("Form", where, null);
		if (count != 0) {
			FormsLog.logInfo("FormSql", Integer.toString(count) + " deleted forms garbage collected.");
		}
	}

    private static String createV10FormTableSql() {
        return 	"CREATE TABLE Form ("
                + "Key                 INTEGER PRIMARY KEY, "
                + "Identifier          INTEGER, "
                + "Title               TEXT, "
                + "Version             TEXT, "
                + "Description         TEXT, "
                + "ModelName           TEXT, "
                + "ModelNamespace      TEXT, "
                + "IsDeleted           BOOLEAN, "
                + "IsOneshot           BOOLEAN, "
                + "State               TEXT, "
				+ "LastUpdate          TIMESTAMP, "
				+ "LastError           TEXT, "
				+ "CustomSubmissionURL TEXT, "
				+ "ResourceIdentifiers TEXT)"; 
    }

	private static Form readForm(Cursor cursor) throws FormException {
		long identifier = cursor.getLong(cursor.getColumnIndex("Identifier"));
		String title = cursor.getString(cursor.getColumnIndex("Title"));
		String version = cursor.getString(cursor.getColumnIndex("Version"));
		String description = cursor.getString(cursor.getColumnIndex("Description"));
		boolean isDeleted = cursor.getInt(cursor.getColumnIndex("IsDeleted")) != 0;
		boolean isOneshot = cursor.getInt(cursor.getColumnIndex("IsOneshot")) != 0;
		int lastUpdateColumnIndex = cursor.getColumnIndex("LastUpdate");
		// The null check keeps a missing timestamp as null instead of turning it into a Date;
		// addForm stores timestamps as epoch milliseconds.
		Date lastUpdate = cursor.isNull(lastUpdateColumnIndex) ? null : new Date(cursor.getLong(lastUpdateColumnIndex));
		String customSubmissionURL = cursor.getString(cursor.getColumnIndex("CustomSubmissionURL"));
		
		return new Form(identifier, title, version, description, isDeleted, isOneshot, false, lastUpdate, customSubmissionURL);
	}
}
