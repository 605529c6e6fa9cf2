package com.garlelor.android.forms.data.sql;

import android.database.sqlite.SQLiteDatabase;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.questions.Question;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

final class QuestionSql
{
	static Vector<Question> readQuestions(SQLiteDatabase db, long formKey) throws FormException
	{
		throw new UnsupportedOperationException("not written yet");
	}

	static void writeQuestions(SQLiteDatabase db, long formKey, Iterator<Question> questions) throws FormException
	{
		throw new UnsupportedOperationException("not written yet");
	}

	static Map<Long, Long> mapQuestionKeysToFormKey(SQLiteDatabase db)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	static void garbageCollectQuestions(SQLiteDatabase db, Map<Long, Long> questionToForm, long[] liveFormKeys)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	static Map<Long, Long> mapItemKeysToQuestionKey(SQLiteDatabase db)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	static Map<Long, Long> mapAttributeKeysToQuestionKey(SQLiteDatabase db)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	static long[] getQuestionKeys(SQLiteDatabase db)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	static void garbageCollectItems(SQLiteDatabase db, Map<Long, Long> itemToQuestion, long[] liveQuestionKeys)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	static void garbageCollectAttributes(SQLiteDatabase db, Map<Long, Long> attributeToQuestion, long[] liveQuestionKeys)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
