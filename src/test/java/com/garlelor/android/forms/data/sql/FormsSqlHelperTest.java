/*
 * Writes forms built by inspectionForm and submissions built by answeredSubmission to the
 * FormsSqlHelper database and reads them back. It compares them through describe and runs garbage
 * collection to check what it deletes. Each test builds a new helper on the Robolectric
 * application and closes it afterwards. describe turns each question tree into text, so a lost or
 * changed attribute shows up as a difference in a string. The garbage test also drives
 * FormsSqlGarbageCollector directly, using reflection to stop it between steps.
 */
package com.garlelor.android.forms.data.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;

import com.garlelor.android.forms.data.Form;
import com.garlelor.android.forms.data.Submission;
import com.garlelor.android.forms.data.answers.InitialAnswers;
import com.garlelor.android.forms.data.answers.RepeatAnswer;
import com.garlelor.android.forms.data.questions.ProtoQuestion;
import com.garlelor.android.forms.data.questions.Question;
import com.garlelor.android.forms.data.questions.Question.Type;
import com.garlelor.android.forms.data.questions.QuestionItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The forms database: forms with their definitions, submissions, and garbage collection. A plain
 * application, so that no FormStore loads and collects the same database at the same time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormsSqlHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test has its own helper.
     */
    private final FormsSqlHelper helper = new FormsSqlHelper(context);

    @After
    public void tearDown() {
        helper.close();
    }

    @Test
    public void formWithDefinitionReadsBackTheSame() throws Exception {
        // true sets every expression field on the hidden question, so the round trip covers each
        // expression column.
        Form form = inspectionForm(true);
        // addForm returns the key under which the form is read back.
        long key = helper.addForm(form);

        Form read = helper.getForm(key, true);
        assertEquals(Form.State.READY, read.getState());
        assertEquals("urn:example:inspection", read.getModelNamespace());
        assertEquals(describe(form.iterator()), describe(read.iterator()));
        // Makes sure describe includes extra attributes, so the comparison above cannot pass with
        // them dropped.
        assertTrue(describe(read.iterator()).contains("backgroundResource=floorplan"));
        assertEquals(form.getInitialAnswers().getAnswers(), read.getInitialAnswers().getAnswers());
    }

    @Test
    public void submissionReadsBackWithItsAnswersAndState() throws Exception {
        // Without expressions, since a submission is opened on this form.
        Form form = inspectionForm(false);
        helper.addForm(form);
        Submission submission = answeredSubmission(form);
        submission.setDescription("North side");
        // The state, the time of the change and the error are set together and come back together.
        submission.updateState(Submission.State.UPLOAD_FAILED, new Date(5000), "Refused");
        helper.writeSubmission(submission);

        // writeSubmission has given the submission its key, which is read here.
        Submission read = helper.readSubmission(submission.getSqlKey(), form, context);
        assertEquals(Submission.State.UPLOAD_FAILED, read.getState());
        assertEquals("North side", read.getDescription());
        assertEquals("Refused", read.getLastError());
        assertEquals(new Date(5000), read.getLastUpdate());
        assertEquals(submission.getIdToServer(), read.getIdToServer());
        for (String path : new String[] { "/inspection/site", "/inspection/items[0]/name", "/inspection/items[1]/name" }) {
            assertEquals(submission.getAnswer(path).getSavableAnswer(), read.getAnswer(path).getSavableAnswer());
        }
        // The site question has timestamps on, so its answer carries one.
        assertNotNull(read.getAnswer("/inspection/site").getTimestamp());
        assertEquals(submission.getAnswer("/inspection/site").getAttributes(), read.getAnswer("/inspection/site").getAttributes());
        // The third row was left empty and still comes back.
        assertEquals(3, read.getAnswer("/inspection/items").childCount());

        // Reopened as a draft is, an answer cleared, and saved again: the cleared one stays empty.
        Submission reopened = read.clone(context);
        reopened.getAnswer("/inspection/site").clearAnswer();
        // The clone keeps the same key, since the next read uses submission.getSqlKey(), so this
        // write replaces the earlier rows.
        helper.writeSubmission(reopened);
        Submission again = helper.readSubmission(submission.getSqlKey(), form, context);
        assertFalse(again.getAnswer("/inspection/site").hasAnswer());
        // The other answers survive the rewrite.
        assertEquals("Second", again.getAnswer("/inspection/items[1]/name").getSavableAnswer());
    }

    @Test
    public void garbageCollectionRemovesWhatDeletedFormsAndSubmissionsLeave() throws Exception {
        Form unused = inspectionForm(false);
        Form used = inspectionForm(false);
        helper.addForm(unused);
        helper.addForm(used);
        Submission kept = answeredSubmission(used);
        Submission deleted = answeredSubmission(used);
        helper.writeSubmission(kept);
        helper.writeSubmission(deleted);
        // The used form still has a kept submission, and the unused one has none.
        helper.markFormForDeletion(unused);
        helper.markFormForDeletion(used);
        helper.deleteSubmission(deleted);
        String[] tables = { "Question", "QuestionItem", "QuestionAttribute", "InitialAnswer", "Answer" };
        // The row counts before collection, table by table.
        long[] before = count(tables);

        // Collection works in steps and is called again until it reports that it has finished.
        while (!helper.collectGarbage(1000)) {
        }

        // Both forms and both submissions had the same rows, so half of each table goes.
        long[] after = count(tables);
        for (int i = 0; i < tables.length; i++) {
            assertTrue(tables[i], before[i] > 0);
            // The forms and the submissions are built alike, so every table has an even count that
            // halves exactly.
            assertEquals(tables[i], before[i] / 2, after[i]);
        }
        // The unused form is removed entirely.
        assertNull(helper.getForm(unused.getSqlKey(), false));
        Form stillThere = helper.getForm(used.getSqlKey(), true);
        // The used form stays, marked deleted, with its whole definition, because a kept
        // submission refers to it.
        assertTrue(stillThere.isDeleted());
        assertEquals(describe(used.iterator()), describe(stillThere.iterator()));
        assertEquals("First", helper.readSubmission(kept.getSqlKey(), stillThere, context)
                .getAnswer("/inspection/items[0]/name").getSavableAnswer());

        // A form added once a collection has listed the live questions keeps its initial answers.
        FormsSqlGarbageCollector collector = new FormsSqlGarbageCollector(helper.getWritableDatabase());
        // Runs only the live-question listing, then sets the state so that the next advance goes
        // on to answers, as if a form arrived between two steps.
        ReflectionHelpers.callInstanceMethod(collector, "enumerateLiveQuestions");
        ReflectionHelpers.setField(collector, "state", FormsSqlGarbageCollector.State.ENUMERATE_ANSWERS);
        // This form's initial answers were not in the list of live questions taken above.
        helper.addForm(inspectionForm(false));
        long initialAnswers = count(new String[] { "InitialAnswer" })[0];
        while (!collector.advance(System.currentTimeMillis(), 1000)) {
        }
        // The collector must leave the new form's initial answers in place.
        assertEquals(initialAnswers, count(new String[] { "InitialAnswer" })[0]);
    }

    /** A site answered at a time, and three rows of items, the last one empty. */
    private Submission answeredSubmission(Form form) throws Exception {
        Submission submission = new Submission(form, context, false, null);
        // Called before any answer is set, because this submission was built with false.
        submission.enableAnswerRecalculation();
        submission.getAnswer("/inspection/site").parseAnswer("Main street");
        RepeatAnswer items = (RepeatAnswer) submission.getAnswer("/inspection/items");
        items.addAnswer();
        items.addAnswer();
        // Three rows. Only the first two are named, so the third stays empty.
        items.addAnswer();
        submission.getAnswer("/inspection/items[0]/name").parseAnswer("First");
        submission.getAnswer("/inspection/items[1]/name").parseAnswer("Second");
        return submission;
    }

    /** The form as a definition download gives it: questions of several kinds and initial answers. */
    private static Form inspectionForm(boolean withExpressions) throws Exception {
        Vector<Question> questions = new Vector<Question>();
        ProtoQuestion site = proto("site", "/inspection/site", false);
        site.setStaticTitle("Site");
        site.setStaticDescription("Where it is");
        // Timestamps on, so the site's answer records when it was given.
        site.setTimestamp("true");
        questions.add(Question.questionFromType(Type.STRING, site));
        // Hidden; with expressions, in every other field a question keeps, only where no
        // submission is made.
        ProtoQuestion age = proto("age", "/inspection/age", true);
        if (withExpressions) {
            age.setDynamicTitle("concat('Age ', 1)");
            age.setDynamicDescription("'d'");
            age.setRequired("true()");
            age.setRelevant("true()");
            age.setReadonly("false()");
            age.setCalculated("1 + 1");
            age.setConstraint(". >= 0");
            age.setConstraintError("Not negative");
            age.setCalculatedInitialAnswer("2");
            // An options filter on an integer question, set only so that every expression field
            // holds a value.
            age.setOptionsFilter("f");
        }
        questions.add(Question.questionFromType(Type.INTEGER, age));
        ProtoQuestion colour = proto("colour", "/inspection/colour", false);
        colour.addExtraAttribute("IsMultiselect", "true");
        colour.addItem(new QuestionItem("Red", "red"));
        colour.addItem(new QuestionItem("Green", "green"));
        questions.add(Question.questionFromType(Type.SELECT, colour));
        ProtoQuestion items = proto("items", "/inspection/items", false);
        items.setAnswerSummary("name");
        // Extra attributes are compared as text, so MaxOccurs round-trips whether or not it is
        // honoured.
        items.addExtraAttribute("MaxOccurs", "5");
        items.addChild(Question.questionFromType(Type.STRING, proto("name", "/inspection/items/name", false)));
        items.addChild(Question.questionFromType(Type.INTEGER, proto("qty", "/inspection/items/qty", false)));
        questions.add(Question.questionFromType(Type.REPEAT, items));
        ProtoQuestion plan = proto("plan", "/inspection/plan", false);
        plan.addExtraAttribute("backgroundResource", "floorplan");
        plan.addExtraAttribute("CameraOnly", "true");
        questions.add(Question.questionFromType(Type.SKETCH, plan));

        InitialAnswers initialAnswers = new InitialAnswers("inspection", false);
        // The parent path, the child's name and its value. Here the answer is for
        // /inspection/site.
        initialAnswers.add("/inspection", "site", "Main street");
        for (String name : new String[] { "First", "Second" }) {
            // Each groupStart and groupEnd pair makes one row of items, so the loop gives two
            // rows, named First and Second.
            initialAnswers.groupStart("items");
            initialAnswers.add("/inspection/items", "name", name);
            initialAnswers.groupEnd("items");
        }

        Form form = new Form(7, "Site inspection", "3", null, false, false, true, new Date(1000), null);
        // The namespace is read back in the first test, and "floorplan" is listed as a dependent
        // resource.
        form.setModel("inspection", "urn:example:inspection", new String[] { "floorplan" });
        form.setQuestions(questions, initialAnswers);
        return form;
    }

    private static ProtoQuestion proto(String identifier, String path, boolean hidden) {
        ProtoQuestion pq = new ProtoQuestion(identifier, path);
        pq.setHidden(hidden);
        return pq;
    }

    /** Everything a question holds, children included, as text. */
    private static String describe(Iterator<Question> questions) {
        StringBuilder text = new StringBuilder();
        while (questions.hasNext()) {
            Question q = questions.next();
            // All fields on one line, separated by bars. Null fields print as "null", so a null
            // and a lost value compare alike.
            text.append(q.getType()).append(' ').append(q.getIdentifier()).append(' ').append(q.getPath())
                    .append('|').append(q.getStaticTitle()).append('|').append(q.getDynamicTitleExpression())
                    .append('|').append(q.getStaticDescription()).append('|').append(q.getDynamicDescriptionExpression())
                    .append('|').append(q.getRequiredExpression()).append('|').append(q.getRelevantExpression())
                    .append('|').append(q.getReadonlyExpression()).append('|').append(q.getCalculatedExpression())
                    .append('|').append(q.getConstraintExpression()).append('|').append(q.getConstraintError())
                    .append('|').append(q.getAnswerSummaryExpression()).append('|').append(q.getCalculatedInitialAnswerExpression())
                    .append('|').append(q.getOptionsFilterExpression()).append('|').append(q.isHidden())
                    .append('|').append(q.getExtraAttributes() == null ? null : new TreeMap<String, String>(q.getExtraAttributes()));
            Iterator<QuestionItem> items = q.getStaticItems();
            // Questions without static items give null here.
            while (items != null && items.hasNext()) {
                QuestionItem item = items.next();
                text.append(' ').append(item.getLabel()).append('=').append(item.getValue());
            }
            if (q.getChildren() != null) {
                // Repeat children are described recursively inside braces.
                text.append(" {").append(describe(q.getChildren())).append('}');
            }
            text.append('\n');
        }
        return text.toString();
    }

    private long[] count(String[] tables) {
        long[] counts = new long[tables.length];
        for (int i = 0; i < tables.length; i++) {
            // Counts the table's rows through a read-only connection of the same helper.
            counts[i] = DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), tables[i]);
        }
        return counts;
    }
}
