package com.garlelor.android.forms.data.sql;

import android.database.sqlite.SQLiteDatabase;

import com.garlelor.android.forms.FormsLog;

import java.util.Map;

/**
 * Forms sql garbage collect can be a megalithic operation that can take too long to run in one breath.
 * Thus this object exists to allow it to be advanced in steps.
 * The steps are implemented by the values of the State enum.
 */
public final class FormsSqlGarbageCollector {

	/** The sqlite database */
	private SQLiteDatabase database;
	
	/** The current state of the garbage collector */
	private State state;

	/** The milliseconds time when the current step was started */
	private long startMillis;
	
	/** The max milliseconds any one step is allowed to run before the garbage collect should be advanced again */
	private long maxStepRunTimeMillis;
	
	/** The WHERE clause of forms to remove, as built by the ENUMERATE_SUBMISSION_FORMS state */
	private String formsRemovalWhereClause;

	/** A mapping of question keys to the key of the form each question belongs to */
	private Map<Long, Long> questionKeysToFormKey;

	/** The keys of forms that still exist  */
	private long[] liveFormKeys;

	/** A mapping of question item keys to the key of the question each item belongs to */
	private Map<Long, Long> itemKeysToQuestionKey;

	/** A mapping of question attribute keys to the key of the question each attribute belongs to */
	private Map<Long, Long> attributeKeysToQuestionKey;

	/** The keys of questions that still exist  */
	private long[] liveQuestionKeys;

	/** A mapping of answer keys to the key of the submission each answer belongs to */
	private Map<Long, Long> answerKeysToSubmissionKey;

	/** A mapping of initial answer keys to the key of the question each initial answer belongs to */
	private Map<Long, Long> initialAnswerKeysToQuestionKey;

	/** The keys of submissions that still exist */
	private long[] liveSubmissionKeys;
	
	/**
	 * Constructor.
	 * @param db The sqlite database.
	 */
	FormsSqlGarbageCollector(SQLiteDatabase db) {
		this.database = db;
		this.state = State.ENUMERATE_SUBMISSION_FORMS;
	}
	
	/**
	 * Advances the state of the garbage collector.
	 * @param stepStartMillis The start time of the current step.
	 * @param maxStepRunTimeMillis The max milliseconds any one step is allowed to run before the garbage collect should be advanced again.
	 * @return Whether the garbage collect is completed.
	 */
	public boolean advance(long stepStartMillis, long maxStepRunTimeMillis) {
		this.startMillis = stepStartMillis;
		this.maxStepRunTimeMillis = maxStepRunTimeMillis;
		
		// Steps run until the time budget is used up or the last step finishes. The budget is
		// checked only before each step, so a step is never split, and one call can overrun the
		// budget by the length of a single step. If the budget is already spent on entry, no step
		// runs and false is returned. Enumerated keys are kept across calls, so rows added between
		// calls are not in them.
		while (!stepTimeHasExpired()) {
			switch (this.state) {
			case ENUMERATE_SUBMISSION_FORMS:
				enumerateSubmissionForms();
				// The state moves on only after its step has completed, so a finished step is not
				// repeated on the next call.
				this.state = State.REMOVE_FORMS;
				break;
			// Forms are removed before questions are enumerated, so the questions of forms removed
			// just now count as orphans in this same pass.
			case REMOVE_FORMS:
				removeForms();
				this.state = State.ENUMERATE_QUESTIONS;
				break;
			case ENUMERATE_QUESTIONS:
				enumerateQuestions();
				this.state = State.ENUMERATE_LIVE_FORMS;
				break;
			// Live forms are listed after the removal, so the list leaves out the forms just
			// deleted.
			case ENUMERATE_LIVE_FORMS:
				enumerateLiveForms();
				this.state = State.REMOVE_QUESTIONS;
				break;
			case REMOVE_QUESTIONS:
				removeQuestions();
				this.state = State.ENUMERATE_QUESTION_ITEMS;
				break;
			case ENUMERATE_QUESTION_ITEMS:
				enumerateQuestionItems();
				this.state = State.ENUMERATE_QUESTION_ATTRIBUTES;
				break;
			case ENUMERATE_QUESTION_ATTRIBUTES:
				enumerateQuestionAttributes();
				this.state = State.ENUMERATE_LIVE_QUESTIONS;
				break;
			// Live questions are listed after REMOVE_QUESTIONS. The list is kept until
			// REMOVE_ANSWERS because items, attributes and initial answers are all checked against
			// it; ENUMERATE_INITIAL_ANSWERS takes it again after listing the initial answers.
			case ENUMERATE_LIVE_QUESTIONS:
				enumerateLiveQuestions();
				this.state = State.REMOVE_QUESTION_ITEMS;
				break;
			case REMOVE_QUESTION_ITEMS:
				removeQuestionItems();
				this.state = State.REMOVE_QUESTION_ATTRIBUTES;
				break;
			case REMOVE_QUESTION_ATTRIBUTES:
				removeQuestionAttributes();
				this.state = State.ENUMERATE_ANSWERS;
				break;
			case ENUMERATE_ANSWERS:
				enumerateAnswers();
				this.state = State.ENUMERATE_INITIAL_ANSWERS;
				break;
			case ENUMERATE_INITIAL_ANSWERS:
				enumerateInitialAnswers();
				this.state = State.ENUMERATE_LIVE_SUBMISSIONS;
				break;
			case ENUMERATE_LIVE_SUBMISSIONS:
				enumerateLiveSubmissions();
				this.state = State.REMOVE_ANSWERS;
				break;
			case REMOVE_ANSWERS:
				removeAnswers();
				// The last step ends the collection without another time check.
				return true;
			default:
				// An unknown state is logged and treated as finished, so the caller stops
				// advancing.
				FormsLog.logErrorLocally("FormsSqlGarbageCollector", "advance", "Unrecognized state: " + this.state);
				return true;
			}
		}
		
		return false;
	}
	
	private void enumerateSubmissionForms() {
		this.formsRemovalWhereClause = FormSql.getFormsGarbageCollectionWhereClause(this.database);
    }
	
	private void removeForms() {
		FormSql.garbageCollectForms(this.database, this.formsRemovalWhereClause);
		// Each removal step clears the data it used, so that data can be freed between calls.
		this.formsRemovalWhereClause = null;
	}
	
	private void enumerateQuestions() {
		this.questionKeysToFormKey =QuestionSql.mapQuestionKeysToFormKey(this.database);
	}
	
	private void enumerateLiveForms() {
		this.liveFormKeys = FormSql.getFormKeys(this.database);
	}
	
	private void removeQuestions() {
		QuestionSql.garbageCollectQuestions(this.database, this.questionKeysToFormKey, this.liveFormKeys);
		this.questionKeysToFormKey = null;
		this.liveFormKeys = null;
	}
	
	private void enumerateQuestionItems() {
		this.itemKeysToQuestionKey = QuestionSql.mapItemKeysToQuestionKey(this.database);
	}
	
	private void enumerateQuestionAttributes() {
		this.attributeKeysToQuestionKey = QuestionSql.mapAttributeKeysToQuestionKey(this.database);
	}
	
	private void enumerateLiveQuestions() {
		this.liveQuestionKeys = QuestionSql.getQuestionKeys(this.database);
	}
	
	private void removeQuestionItems() {
		QuestionSql.garbageCollectItems(this.database, this.itemKeysToQuestionKey, this.liveQuestionKeys);
		this.itemKeysToQuestionKey = null;
	}
	
	private void removeQuestionAttributes() {
		QuestionSql.garbageCollectAttributes(this.database, this.attributeKeysToQuestionKey, this.liveQuestionKeys);
		this.attributeKeysToQuestionKey = null;
	}
	
	private void enumerateAnswers() {
		this.answerKeysToSubmissionKey = SubmissionSql.mapAnswerKeysToSubmissionKey(this.database);
	}
	
	private void enumerateInitialAnswers() {
		this.initialAnswerKeysToQuestionKey = SubmissionSql.mapInitialAnswerKeysToQuestionKey(this.database);
		// Listed again after the initial answers, so a question added since ENUMERATE_LIVE_QUESTIONS
		// keeps its initial answers.
		this.liveQuestionKeys = QuestionSql.getQuestionKeys(this.database);
	}
	
	private void enumerateLiveSubmissions() {
		this.liveSubmissionKeys = SubmissionSql.getSubmissionKeys(this.database);
	}
	
	private void removeAnswers() {
		SubmissionSql.garbageCollectAnswers(
			this.database,
			this.answerKeysToSubmissionKey, 
			this.liveSubmissionKeys,
			this.initialAnswerKeysToQuestionKey,
			this.liveQuestionKeys);
		
		this.answerKeysToSubmissionKey = null;
		this.initialAnswerKeysToQuestionKey = null;
		this.liveSubmissionKeys = null;
		// liveQuestionKeys is cleared only here because three removal steps share it.
		this.liveQuestionKeys = null;
	}
	
	/**
	 * Checks if the current step has run its course and needs to return for another one to happen later.
	 * @return Whether the current step has run its course.
	 */
	private boolean stepTimeHasExpired() {
		// A budget of zero or less expires at once, so no step runs.
		long runtime = System.currentTimeMillis() - startMillis;
		return runtime >= maxStepRunTimeMillis;
	}
	
	/**
	 * The current state of the multi-step form sql garbage collector.
	 */
	enum State {
		ENUMERATE_SUBMISSION_FORMS,
		REMOVE_FORMS,
		ENUMERATE_QUESTIONS,
		ENUMERATE_LIVE_FORMS,
		REMOVE_QUESTIONS,
		ENUMERATE_QUESTION_ITEMS,
		ENUMERATE_QUESTION_ATTRIBUTES,
		ENUMERATE_LIVE_QUESTIONS,
		REMOVE_QUESTION_ITEMS,
		REMOVE_QUESTION_ATTRIBUTES,
		ENUMERATE_ANSWERS,
		ENUMERATE_INITIAL_ANSWERS,
		ENUMERATE_LIVE_SUBMISSIONS,
		REMOVE_ANSWERS,
	}
}
