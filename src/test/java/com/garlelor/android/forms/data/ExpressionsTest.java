/*
 * Builds small forms in memory under the model "m", opens a Submission on each, sets answers by
 * path and checks what the expression engine works out from them. It covers relevance, required
 * and constraint errors, calculated and initial values, repeat summaries and sums, dynamic titles,
 * the logging of an unparsable expression, date parsing, and the parser's precedence and errors.
 * Every test makes its questions with question() or repeat(), wraps them in a Form with
 * submission(), and writes and reads answers with set() and value(). A change to the Submission
 * API therefore touches only those helpers.
 */
package com.garlelor.android.forms.data;

import static com.garlelor.android.forms.data.questions.Question.Type.BOOLEAN;
import static com.garlelor.android.forms.data.questions.Question.Type.DATE;
import static com.garlelor.android.forms.data.questions.Question.Type.DATE_TIME;
import static com.garlelor.android.forms.data.questions.Question.Type.DECIMAL;
import static com.garlelor.android.forms.data.questions.Question.Type.INTEGER;
import static com.garlelor.android.forms.data.questions.Question.Type.LOCATION;
import static com.garlelor.android.forms.data.questions.Question.Type.REPEAT;
import static com.garlelor.android.forms.data.questions.Question.Type.STRING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.garlelor.android.forms.R;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.InitialAnswers;
import com.garlelor.android.forms.data.answers.LocationAnswer;
import com.garlelor.android.forms.data.answers.RepeatAnswer;
import com.garlelor.android.forms.data.expressions.ExpressionParser;
import com.garlelor.android.forms.data.questions.ProtoQuestion;
import com.garlelor.android.forms.data.questions.Question;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/** A form's questions behave as their expressions say, in a submission of the model "m". */
@RunWith(RobolectricTestRunner.class)
public class ExpressionsTest {
    /**
     * The Robolectric application gives the Submission its context and resolves the string
     * resource that the required-answer error is compared with.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A question at path; attributes are pairs of a ProtoQuestion field and its text. */
    private static Question question(Question.Type type, String path, String... attributes) throws Exception {
        // The identifier is the text after the last slash, so "/m/detail" gives "detail". A path
        // with no slash gives lastIndexOf -1 and keeps the whole string.
        ProtoQuestion pq = new ProtoQuestion(path.substring(path.lastIndexOf('/') + 1), path);
        // Reads attributes two at a time. An odd count throws ArrayIndexOutOfBoundsException at
        // attributes[i + 1].
        for (int i = 0; i < attributes.length; i += 2) {
            String text = attributes[i + 1];
            switch (attributes[i]) {
                case "relevant": pq.setRelevant(text); break;
                case "required": pq.setRequired(text); break;
                case "constraint": pq.setConstraint(text); break;
                case "constraintError": pq.setConstraintError(text); break;
                case "calculated": pq.setCalculated(text); break;
                case "calculatedInitialAnswer": pq.setCalculatedInitialAnswer(text); break;
                case "dynamicTitle": pq.setDynamicTitle(text); break;
                case "answerSummary": pq.setAnswerSummary(text); break;
                // An unknown field name fails at once, so a misspelt attribute cannot pass
                // unnoticed as a question without that expression.
                default: throw new IllegalArgumentException(attributes[i]);
            }
        }
        return Question.questionFromType(type, pq);
    }

    /**
     * Tests pass null for a summary or relevance they do not need. Children are added in the order
     * given and carry full paths under the repeat's path.
     */
    private static Question repeat(String path, String summary, String relevant, Question... children)
            throws Exception {
        ProtoQuestion pq = new ProtoQuestion(path.substring(path.lastIndexOf('/') + 1), path);
        pq.setAnswerSummary(summary);
        pq.setRelevant(relevant);
        for (Question child : children) {
            pq.addChild(child);
        }
        return Question.questionFromType(REPEAT, pq);
    }

    private Submission submission(InitialAnswers initialAnswers, Question... questions) throws Exception {
        Form form = new Form(1, "Test", "1", null, false, false, false, new Date(), null);
        // Every question path starts with "/m", matching this model name. The namespace and the
        // dependent resources are left null.
        form.setModel("m", null, null);
        // initialAnswers is null in every test except the one about repeat initial values.
        form.setQuestions(new Vector<>(Arrays.asList(questions)), initialAnswers);
        // FormsSqlHelperTest passes false here and then calls enableAnswerRecalculation. These
        // tests pass true and expect every set() to be followed by fresh values.
        return new Submission(form, context, true, null);
    }

    private static void set(Submission s, String path, String value) throws Exception {
        // Parses value as the answer's text. For a DATE question an impossible day throws
        // ParseException, which the date test relies on.
        s.setAnswer(path, value, 1, null);
    }

    private static String value(Submission s, String path) throws Exception {
        // Gives null when the answer has no value, as the cleared location and its latitude show.
        return s.getAnswer(path).getValue();
    }

    @Test
    public void relevanceHidesAndClearsAnAnswerAndBringsItBack() throws Exception {
        Submission s = submission(null, question(BOOLEAN, "/m/consent"),
                question(STRING, "/m/detail", "relevant", "/m/consent"));
        // The same Answer object is checked after each change, so relevance changes update this
        // object and do not replace it.
        Answer detail = s.getAnswer("/m/detail");
        set(s, "/m/consent", "true");
        set(s, "/m/detail", "kept");
        assertTrue(detail.isRelevant());
        set(s, "/m/consent", "false");
        // Making the question irrelevant also clears its answer, so "kept" is gone.
        assertFalse(detail.isRelevant());
        assertFalse(detail.hasAnswer());
        set(s, "/m/consent", "true");
        // Only relevance is checked here. The cleared value is not expected to come back.
        assertTrue(detail.isRelevant());
    }

    @Test
    public void requiredAndConstraintGiveTheirErrors() throws Exception {
        // name is required but never set, and age's constraint fails for 12, so validation has two
        // errors to report.
        Submission s = submission(null, question(STRING, "/m/name", "required", "true()"),
                question(INTEGER, "/m/age", "constraint", ". >= 18", "constraintError", "Adults only"));
        set(s, "/m/age", "12");
        assertFalse(s.validate());
        // A missing required answer gets the app's string resource, while a failed constraint gets
        // the question's own constraintError text.
        assertEquals(context.getString(R.string.form_completion_required_answer_error),
                s.getAnswer("/m/name").getValidationError(context));
        assertEquals("Adults only", s.getAnswer("/m/age").getValidationError(context));
        set(s, "/m/name", "Ann");
        set(s, "/m/age", "18");
        // 18 passes because the constraint uses >=.
        assertTrue(s.validate());
    }

    @Test
    public void calculatedValuesFollowTheirAnswers() throws Exception {
        Submission s = submission(null, question(STRING, "/m/name"), question(DECIMAL, "/m/price"),
                question(INTEGER, "/m/qty"), question(DATE, "/m/start"), question(LOCATION, "/m/where"),
                question(INTEGER, "/m/total", "calculated", "ceil(/m/price * /m/qty) - 1"),
                question(STRING, "/m/label", "calculated", "concat(uppercase(/m/name), '!')"),
                question(DATE, "/m/due", "calculated", "adddays(/m/start, 7)"),
                question(DECIMAL, "/m/lat", "calculated", "latitude(/m/where)"),
                question(STRING, "/m/greeting", "relevant", "/m/name != ''",
                        "calculatedInitialAnswer", "concat('Hi ', /m/name)"));
        set(s, "/m/name", "ann");
        set(s, "/m/price", "2.5");
        set(s, "/m/qty", "3");
        set(s, "/m/start", "2024-02-26");
        set(s, "/m/where", "lat=51.5, long=-0.12");
        // ceil(2.5 * 3) is ceil(7.5) = 8, and 8 - 1 gives 7.
        assertEquals("7", value(s, "/m/total"));
        assertEquals("ANN!", value(s, "/m/label"));
        // Seven days from 2024-02-26 passes the leap day: 27, 28, 29 February, then 1 to 4 March,
        // giving 2024-03-04.
        assertEquals("2024-03-04", value(s, "/m/due"));
        // The latitude is read from the location text "lat=51.5, long=-0.12".
        assertEquals("51.5", value(s, "/m/lat"));
        assertEquals("Hi ann", value(s, "/m/greeting"));

        set(s, "/m/qty", "4");
        set(s, "/m/name", "bob");
        s.getAnswer("/m/where").clearAnswer();
        // ceil(2.5 * 4) = 10, and 10 - 1 gives 9. The new qty is picked up without any explicit
        // recalculation call.
        assertEquals("9", value(s, "/m/total"));
        assertEquals("BOB!", value(s, "/m/label"));
        // Clearing the location leaves latitude() with nothing to read, so the calculated answer
        // becomes null rather than keeping 51.5.
        assertNull(value(s, "/m/lat"));
        assertNull(((LocationAnswer) s.getAnswer("/m/where")).getLocationValue());
        assertEquals("Hi ann", value(s, "/m/greeting"));  // an initial value is set once
    }

    @Test
    public void repeatRowsAreSummarisedAndSummed() throws Exception {
        Submission s = submission(null,
                repeat("/m/items", "concat(name, ': ', price)", null,
                        question(STRING, "/m/items/name"), question(INTEGER, "/m/items/price")),
                question(INTEGER, "/m/total", "calculated", "sum(/m/items/price)"));
        RepeatAnswer items = (RepeatAnswer) s.getAnswer("/m/items");
        // A repeat starts with no rows, and sum() over no rows gives "0" rather than null.
        assertEquals(0, items.childCount());
        assertEquals("0", value(s, "/m/total"));
        set(s, "/m/items[0]/name", "Tea");
        set(s, "/m/items[0]/price", "3");
        set(s, "/m/items[1]/name", "Cake");
        set(s, "/m/items[1]/price", "4");
        // The summary expression names row-relative children, so for row 1 it reads "Cake" and 4.
        assertEquals("Cake: 4", items.getAnswerSummary(1));
        // Setting a path at the next index creates that row, so both rows exist here and sum to 3
        // + 4 = 7.
        assertEquals("7", value(s, "/m/total"));
        // Deleting row 0 shifts Cake to index 0, leaving only its 4.
        items.deleteAnswer(0);
        assertEquals("4", value(s, "/m/total"));
        // addAnswer appends an empty row at index 1. Its price 5 then brings the total to 4 + 5 =
        // 9.
        items.addAnswer();
        set(s, "/m/items[1]/price", "5");
        assertEquals("9", value(s, "/m/total"));
    }

    @Test
    public void dynamicTitleFollowsAnAnswer() throws Exception {
        Submission s = submission(null, question(STRING, "/m/name"), question(INTEGER, "/m/age",
                "dynamicTitle", "if(/m/name = '', 'Age', concat('Age of ', /m/name))"));
        // With name unanswered, /m/name = '' holds, so the title takes its first branch.
        assertEquals("Age", s.getAnswer("/m/age").getTitle());
        set(s, "/m/name", "Ann");
        assertEquals("Age of Ann", s.getAnswer("/m/age").getTitle());
    }

    @Test
    public void badExpressionIsLoggedAndItsQuestionStillWorks() throws Exception {
        // ". >" cannot be parsed because the right side of > is missing.
        Submission s = submission(null, repeat("/m/items", null, null,
                question(INTEGER, "/m/items/price", "constraint", ". >")));
        set(s, "/m/items[0]/price", "3");
        // The parse failure is logged under the tag "Forms" with the expression's text, so the
        // message names the expression at fault.
        assertTrue(ShadowLog.getLogsForTag("Forms").stream()
                .anyMatch(log -> log.msg.contains("'. >': unexpected end")));
        assertEquals("3", value(s, "/m/items[0]/price"));
        // The unparsable constraint is not enforced, so the submission still validates.
        assertTrue(s.validate());
    }

    @Test
    public void repeatInitialValuesLeaveOtherQuestionsAlone() throws Exception {
        InitialAnswers initial = new InitialAnswers("m", true);
        // This initial value is for a question outside the repeat.
        initial.add("/m/report", "first");
        Submission s = submission(initial, question(BOOLEAN, "/m/show"), question(STRING, "/m/report"),
                repeat("/m/rep", null, "/m/show", question(STRING, "/m/rep/q")));
        set(s, "/m/report", "mine");
        set(s, "/m/show", "true");  // the repeat calculates, applying its initial values
        // Making the repeat relevant applies initial values inside it, and must not overwrite the
        // earlier answer with "first".
        assertEquals("mine", value(s, "/m/report"));
    }

    @Test
    public void datesParseOnlyRealDaysAndSaveInLatinDigits() throws Exception {
        Submission s = submission(null, question(DATE, "/m/day"));
        try {
            set(s, "/m/day", "2024-02-30");
            fail("the thirtieth of February");
        } catch (ParseException expected) {
        }
        Locale locale = Locale.getDefault();
        try {
            // A locale whose default number formatting can use non-Latin digits. The saved value
            // must still use 0 to 9.
            Locale.setDefault(new Locale("ar", "EG"));
            set(s, "/m/day", "2024-02-29");
            assertEquals("2024-02-29", value(s, "/m/day"));
        } finally {
            // The default locale is shared by the whole JVM, so it is restored even when an
            // assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void parserPrecedenceAndErrors() throws Exception {
        Submission s = submission(null, question(STRING, "/m/name"), question(INTEGER, "/m/a"),
                question(INTEGER, "/m/b"), question(DECIMAL, "/m/big"), question(DATE_TIME, "/m/when"));
        set(s, "/m/b", "5");
        set(s, "/m/name", "Ann");
        set(s, "/m/big", "1E+19");
        set(s, "/m/when", "2024-03-15T00:00:30");
        // Pairs of an expression and its value as text. "-2 * 3 + 10 mod 4" is -6 + 2 = -4, so mod
        // binds like *. "true() or true() xor true()" is true only if xor binds tighter than or:
        // true or (true xor true). Subtracting dates gives seconds as a decimal, so one day is
        // 86400.0. 1E+19 is beyond the long range yet still compares. Summing a text answer gives
        // 0.
        String[][] values = {
                {"1 + 2 * 3", "7"}, {"(1 + 2) * 3", "9"}, {"10 - 2 - 3", "5"}, {"-2 * 3 + 10 mod 4", "-4"},
                {"1 < 2 and 3 > 4 or 5 >= 5", "true"}, {"true() or true() xor true()", "true"},
                {"not(1 <= 0) and 2.5 > 2", "true"}, {"'it\\'s' = \"it's\"", "true"},
                {"date(2024, 3, 15) < date(2024, 3, 16)", "true"},
                {"date(2024, 3, 16) - date(2024, 3, 15)", "86400.0"}, {"/m/b[0] + 1", "6"},
                {"/m/when - date(2024, 3, 15)", "30.0"}, {"/m/big > 1", "true"}, {"sum(/m/name)", "0"},
        };
        for (String[] v : values) {
            // The expression is the assertion message, so a failure names the case that broke.
            assertEquals(v[0], v[1], ExpressionParser.parse(s, v[0]).getValue());
        }
        // Parsed against /m/a's answer, "../b" resolves to /m/b, giving 5 + 1.
        assertEquals("6", ExpressionParser.parse(s.getAnswer("/m/a"), "../b + 1").getValue());
        // Blank text gives no expression at all, not an error.
        assertNull(ExpressionParser.parse(s, "  "));
        // An index taken from the unanswered /m/a yields an expression with no value instead of
        // failing.
        assertFalse(ExpressionParser.parse(s, "/m/b[/m/a]").hasValue());

        // Each of these must throw ParseException while parsing, before any evaluation. The cases
        // are a type mismatch, a wrong argument type or count, a date minus a number, div (which
        // this parser rejects), unbalanced or unfinished text, an unknown path and an unknown
        // function.
        String[] errors = {"1 + 'a'", "not(1)", "date(2024, 3)", "/m/name < 3", "if(1, 2, 3)",
                "date(2024, 3, 15) - 1", "1 div 2", "(1 + 2", "1 +", "/m/nothing", "'open", "nothing(1)"};
        for (String text : errors) {
            try {
                ExpressionParser.parse(s, text);
                fail(text);
            } catch (ParseException expected) {
            }
        }
    }
}
