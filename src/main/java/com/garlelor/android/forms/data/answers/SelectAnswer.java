/*
 * Keeps a select question's answer as a BitSet with one bit per item index of the question. Every
 * setter changes the set and calls answerChanged only when the set really changes, and for
 * single-select questions no more than one bit may be set. getAnswer and getSavableAnswer join the
 * selected item values with commas, and parseAnswer reads that same comma-separated form back into
 * bits. getDisplayableAnswer builds the same kind of list from item labels for showing to a user.
 * buildFilterExpression turns the question's options filter into a boolean expression, or null.
 */
package com.garlelor.android.forms.data.answers;

import android.content.Context;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.SelectQuestionController;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.expressions.Expression;
import com.garlelor.android.forms.data.questions.SelectQuestion;

import java.text.ParseException;
import java.util.BitSet;

public class SelectAnswer extends Answer
{
    // question
    private SelectQuestion question;

    // answers
    private BitSet answers;

    // constructor
    public SelectAnswer (SelectQuestion question, DataModelNode parent,
        AnswerListener listener)
    {
        // construct base
        super(parent, listener);

        // must have a question
        Utils.assertTrue(question != null);

        // set properties
        this.question = question;

        // create bit set of same size of the number of
        // items contained in the question
        answers = new BitSet(question.getItemCount());
    }

    @Override
    public SelectQuestion getQuestion()
    {
        return question;
    }

    @Override
    public boolean hasAnswer()
    {
        return !answers.isEmpty();
    }

    public String getAnswer()
    {
        if (answers.isEmpty())
            return null;

        StringBuilder builder = new StringBuilder();
        // Iterates up to length(), which is the highest set bit plus one, in index order; with
        // bits {0,2} and item values "a","b","c" the result is "a,c".
        for (int i=0; i<answers.length(); i++) {
            if (answers.get(i)) {
                if (builder.length()>0)
                    builder.append(",");
                builder.append(question.getItemValue(i));
            }
        }

        return builder.toString();
    }

    public void setAnswer(BitSet answer)
    {
        if (answer == null) {
            clearAnswer();
        }
        else
        {
            // check the length
            if (answer.length() > question.getItemCount()) {
                throw new IllegalArgumentException("BitSet length exceeds item count in select answer");
            }
            // make sure there is only one item selected for non multi-select
            if (!question.isMultiselect() && answer.cardinality() > 1) {
                throw new IllegalArgumentException("Incorrect BitSet cardinality for single-select answer");
            }
            // set if it has changed
            if (!answer.equals(answers)) {
                this.answers = (BitSet)answer.clone();
                this.answerChanged();
            }
        }
    }

    @Override
    public String getSavableAnswer()
    {
        return getAnswer();
    }

    public String getDisplayableAnswer()
    {
        if (answers.isEmpty())
            return null;
        StringBuilder builder = new StringBuilder();
        // Same walk as getAnswer, but uses item labels and a comma plus a space, e.g. "Red, Blue".
        for (int i=0; i<answers.length(); i++) {
            if (answers.get(i)) {
                if (builder.length()>0)
                    builder.append(", ");
                builder.append(question.getItemLabel(i));
            }
        }
        return builder.toString();
    }

    @Override
    public void clearAnswer ()
    {
        if (!answers.isEmpty()) {
            answers.clear();
            this.answerChanged();
        }
    }

    public void toggleAnswerItem (int ansIndex)
    {
        // For single-select the other bits are cleared first, so toggling the selected item leaves
        // nothing selected and toggling any other item makes it the only one; a negative index
        // makes BitSet throw.
        boolean selected = answers.get(ansIndex);
        if (! question.isMultiselect()) {
            answers.clear();
        }
        answers.set(ansIndex, !selected);
        this.answerChanged();
    }

    public void setAnswerItem (int ansIndex, boolean value)
    {
        // Does nothing when the bit already has the value; other items are cleared only when
        // selecting, so unselecting in single-select leaves the rest alone.
        if (answers.get(ansIndex) != value) {
            if (value && !question.isMultiselect()) {
                answers.clear();
            }
            answers.set(ansIndex, value);
            this.answerChanged();
        }
    }

    @Override
    public void parseAnswer (String value)
        throws ParseException
    {
        if (value == null || value.length() == 0)
        {
            clearAnswer();
        }
        else
        {
            BitSet answerSet = new BitSet(question.getItemCount());
            // Parts are trimmed before matching, and empty parts such as the middle of "a,,b" are
            // skipped.
            String[] strValues = value.split(",");
            for (String answer : strValues) {
                if (answer == null || answer.length() == 0)
                    continue;
                boolean foundMatch = false;
                // The first item whose value equals the trimmed part is set; a part repeated in
                // the input sets the same bit again.
                for (int i=0; i<question.getItemCount(); i++) {
                    if (question.getItemValue(i).equals(answer.trim())) {
                        answerSet.set(i);
                        foundMatch = true;
                        break;
                    }
                }
                // One unmatched part aborts the whole parse before answers is touched, so the
                // current answer stays as it was.
                if (!foundMatch) {
                    throw new ParseException (
                        "SelectAnswer.parseAnswer no match for answer '" + answer + "' in select question '" + getQuestion().getPath() + "' values",
                        0);
                }
            }
            // Cardinality is counted after duplicates merge, so "a,a" on a single-select question
            // is accepted as one item.
            if (!question.isMultiselect() && answerSet.cardinality() > 1) {
                throw new ParseException (
                    "SelectAnswer.parseAnswer mutiple answers for single-select question '" + getQuestion().getPath() + "'",
                    0);
            }
            // answerSet was built here, so it is stored without a clone.
            if (!answerSet.equals(answers)) {
                this.answers = answerSet;
                this.answerChanged();
            }
        }
    }

    public BitSet copyAnswer ()
    {
        // A clone, so callers cannot change the internal set.
        return (BitSet)answers.clone();
    }

    @Override
    public void clone (Answer answer, Context context)
    {
        // Casts without a check, so a different Answer type throws ClassCastException; going
        // through setAnswer keeps the length and cardinality checks and the change notice.
        SelectAnswer other = (SelectAnswer)answer;
        this.setAnswer(other.answers);
        super.clone(answer, context);
    }


    @Override
    public SelectQuestionController createController()
    {
        return new SelectQuestionController(this);
    }

    public Expression buildFilterExpression ()
    {
        // Returns null when the question has no filter, when the parsed filter is not boolean, or
        // when parsing throws; errors are logged locally rather than passed on.
        Expression result = null;
        try {
            result = parseExpression(question.getOptionsFilterExpression(), "optionsFilter");
            if (result != null && !result.isBoolean()) {
                FormsLog.logErrorLocally(getClass().getName(), "buildFilterExpression", "select options filter expression does not evaluate to boolean");
                result = null;
            }
        }
        catch (Exception ex) {
            FormsLog.logErrorLocally(getClass().getName(), "buildFilterExpression", ex);
            result = null;
        }
        return result;
    }
}
