package com.garlelor.android.forms.data.sql;

import android.database.sqlite.SQLiteDatabase;
import com.garlelor.android.forms.data.Form;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.answers.InitialAnswers;
import java.util.Map;

final class SubmissionSql
{
	static InitialAnswers readInitialAnswers(SQLiteDatabase db, Form form) throws FormException
	{
		throw new UnsupportedOperationException("not written yet");
	}

	static void writeInitialAnswers(SQLiteDatabase db, Form form) throws FormException
	{
		throw new UnsupportedOperationException("not written yet");
	}

	static long[] getFormKeysOfSubmissions(SQLiteDatabase db)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	static Map<Long, Long> mapAnswerKeysToSubmissionKey(SQLiteDatabase db)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	static Map<Long, Long> mapInitialAnswerKeysToQuestionKey(SQLiteDatabase db)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	static long[] getSubmissionKeys(SQLiteDatabase db)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	static void garbageCollectAnswers(SQLiteDatabase db, Map<Long, Long> answerToSubmission, long[] liveSubmissionKeys, Map<Long, Long> initialAnswerToQuestion, long[] liveQuestionKeys)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
