package com.garlelor.android.forms.data.answers;

import android.content.Context;

import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.QuestionController;
import com.garlelor.android.forms.controllers.RepeatQuestionController;
import com.garlelor.android.forms.controllers.SubformQuestionController;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.ReferenceData;
import com.garlelor.android.forms.data.ReferenceTable;
import com.garlelor.android.forms.data.Resource;
import com.garlelor.android.forms.data.ResourceStore;
import com.garlelor.android.forms.data.Submission;
import com.garlelor.android.forms.data.XmlWriter;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.questions.RepeatQuestion;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * An answer holding the answer groups of a repeating question or subform.
 */

public class RepeatAnswer
    extends Answer
{
    private RepeatQuestion question;

    // The collection of answer groups entered for this repeating question.
    private Vector<AnswerGroup> answers = new Vector<AnswerGroup>();


    /**
     * Create a new answer for the provided question.
     *
     * <p>The answer must have a non-null question passed which it can reference to get information
     * on itself to display to the user and to validate the answer.
     *
     * @param question the question the answer is for
     * @param parent the parent node of the answer
     * @param listener the AnswerListener to be notified when the answer changes
     */
    public RepeatAnswer(RepeatQuestion question, DataModelNode parent, AnswerListener listener)
    {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
        // Add first answer group for subform.
        if (question.isSubform())
        {
            AnswerGroup ag = new AnswerGroup(this);
            answers.add(ag);
            ag.parseExpressions();
        }
    }


    /**
     * Parse the expressions for the question.
     *
     * @throws FormException if an error occurs instantiating expressions in the form definition
     */
    @Override
    public void parseExpressions()
        throws FormException
    {
        super.parseExpressions();

        for (AnswerGroup ag : answers)
        {
            ag.parseExpressions();
        }
    }


    public RepeatQuestion getQuestion()
    {
        return question;
    }


    /**
     * Add an answer to the container, which will represent a full pass through the questions
     * comprising the repeat.
     */
    public void addAnswer()
    {
        if (question.isSubform())
        {
            throw new IllegalStateException("Cannot add an answer to a subform");
        }

        AnswerGroup ag = new AnswerGroup(this);
        answers.add(ag);
        ag.parseExpressions();
        isDirty = true;
        answerChanged();
    }


    /**
     * Delete an answer set that has been entered already.
     *
     * @param index The index of the answer set in the range [0, answer chunk count -1]
     */
    public void deleteAnswer(int index)
    {
        if (question.isSubform())
        {
            throw new IllegalStateException("Cannot remove an answer from a subform");
        }

        // An out-of-range index throws from Vector.elementAt. Listeners are detached and files
        // discarded before the group leaves the list.
        AnswerGroup ag = answers.elementAt(index);
        ag.removeAllListeners();
        ag.discardFiles();
        answers.remove(index);
        isDirty = true;
        answerChanged();
    }


    /**
     * Has the question been answered.
     *
     * @return true if the question has been answered, false otherwise
     */
    public boolean hasAnswer()
    {
        return !answers.isEmpty();
    }


    /**
     * Repeating answers have no single savable String representation.
     *
     * @return never returns normally
     * @throws IllegalStateException always
     */
    public String getSavableAnswer()
    {
        throw new IllegalStateException("Repeating answers cannot be directly saved " +
            "RepeatAnswer.getSavableAnswer() ");
    }


    /**
     * Emit the answers as XML. This overrides the base class implementation because there may be
     * more than one answer.
     *
     * @param xml where to send the xml
     */
    public void saveAnswer(XmlWriter xml)
        throws IOException
    {
        // Each group is written as its own element named after the question identifier. Three
        // groups give three sibling elements; no groups write nothing.
        for (AnswerGroup ag : answers)
        {
            xml.startElement(getQuestion().getIdentifier(), getAttributes());
            ag.saveAnswers(xml);
            xml.endElement();
        }
    }


    /**
     * Set the repeat answer to the 'unanswered' state.
     */
    public void clearAnswer()
    {
        // A subform keeps its one group and only empties it, so the one-group rule holds.
        if (question.isSubform())
        {
            answers.firstElement().clearAnswers();
        }
        else if (!answers.isEmpty())
        {
            for (AnswerGroup ag : answers)
            {
                ag.removeAllListeners();
                ag.discardFiles();
            }
            answers.clear();
            isDirty = true;
            answerChanged();
        }
    }


    /**
     * Repeating answers cannot be parsed from a String; only a null or empty String is accepted,
     * which clears the answer.
     *
     * @param answer_data the answer provided, in its safe "on disk" format
     * @throws ParseException if the answer data is neither null nor empty
     */
    public void parseAnswer(String answer_data)
        throws ParseException
    {
        // Only null or "" is accepted. Whitespace such as " " is not trimmed, so it throws.
        if ((answer_data != null) && (answer_data.length() != 0))
        {
            throw new ParseException("Repeating answers cannot be directly parsed " +
                "(RepeatAnswer.parseAnswer)", 0);
        }

        clearAnswer();
    }


    /**
     * Get the summary String to display for the specified answer set.
     *
     * @param index The index of the answer set in the range [0, answer chunk count -1]
     */
    public String getAnswerSummary(int index)
    {
        AnswerGroup ag = answers.elementAt(index);
        String summary = ag.getAnswerSummary();
        // A null summary is passed through as null.
        return summary != null ? summary.trim() : summary;
    }


    /**
     * Copy the answer groups of another repeat answer ('from') into this repeat.
     *
     * <p>Note that the question is not copied - it's a reference.
     *
     * @param from RepeatAnswer we're copying data from
     * @param context Android context for localization and file location etc
     */
    public void clone(Answer from, Context context)
    {
        RepeatAnswer repeatAnswer = (RepeatAnswer) from;
        // The vector is replaced by new groups built from each group of 'from' and owned by this
        // repeat.
        answers = new Vector<AnswerGroup>(repeatAnswer.answers.size());
        for (int index = 0; index < repeatAnswer.answers.size(); index++)
        {
            answers.add(new AnswerGroup(this, repeatAnswer.answers.elementAt(index), context));
        }
        super.clone(from, context);
    }


    /**
     * Rather than keep the concept of "dirty" maintained on the answer group, we deem the repeat
     * answer to be dirty if any of the answer groups have changed.
     *
     * @return true if any of the answer groups have entered an answer that has not been saved to
     * disk (hence the form is dirty), false otherwise
     */
    @Override
    public boolean isDirty()
    {
        // The first dirty group ends the search; the flag of this repeat is checked only when no
        // group is dirty.
        for (AnswerGroup ag : answers)
        {
            if (ag.isDirty())
            {
                return true;
            }
        }

        return super.isDirty();
    }


    /**
     * All answer groups within this repeat answer are deemed to be clean (unchanged) and any held
     * files should be regarded as saved.
     */
    @Override
    public void setClean()
    {
        for (AnswerGroup ag : answers)
        {
            ag.setClean();
        }

        super.setClean();
    }


    @Override
    public void initialValueHasBeenSet()
    {
        for (AnswerGroup ag : answers)
        {
            ag.initialValueHasBeenSet();
        }

        super.initialValueHasBeenSet();
    }


    /**
     * Validates this answer. A repeat answer validates all child answers, in this case it is every
     * answer in every answer group.
     *
     * @return true if the answer is valid internally, false otherwise
     */
    public boolean validate()
    {
        boolean valid;
        // An irrelevant repeat is always valid, whatever its groups hold.
        if (!isRelevant())
        {
            valid = true;
        }
        else
        {
            valid = super.validate();
            for (AnswerGroup ag : answers)
            {
                // &= rather than && means every group is validated even after one fails.
                valid &= ag.validate();
            }
            // There may be a constraint on the number of repeats that can be entered.
            if (question.hasMinOccurs() && (answers.size() < question.getMinOccurs()))
            {
                valid = false;
            }
            if (question.hasMaxOccurs() && (answers.size() > question.getMaxOccurs()))
            {
                valid = false;
            }
        }
        return valid;
    }


    /**
     * Validate the specified answer group.
     *
     * @param index The index of the answer set in the range [0, answer chunk count -1]
     * @return true if the answer is valid internally, false otherwise
     */
    public boolean isValid(int index)
    {
        AnswerGroup ag = answers.elementAt(index);
        return ag.validate();
    }


    /**
     * Validates this answer and returns a suitably localized error string to be displayed to the
     * user for the first invalid answer encountered or null if it is valid. A repeat answer
     * validates all child answers, in this case the first invalid answer is returned.
     *
     * @param context Android context for localization and file location etc
     * @return String describing the problem, if there is one, null otherwise
     */
    public String getValidationError(Context context)
    {
        // Check overall validity - yes it's inefficient to re-validate each sub-answer.
        String error = super.getValidationError(context);
        if (error != null)
        {
            return error;
        }

        // Checks come in a fixed order: base error, then too few, then too many, then the first
        // invalid group. Only the first message found is returned.
        if (question.hasMinOccurs() && (answers.size() < question.getMinOccurs()))
        {
            return context.getString(R.string.repeat_answer_too_few_error);
        }
        if (question.hasMaxOccurs() && (answers.size() > question.getMaxOccurs()))
        {
            return context.getString(R.string.repeat_answer_too_many_error);
        }

        for (AnswerGroup ag : answers)
        {
            if (!ag.validate())
            {
                return context.getString(R.string.repeat_answer_child_error);
            }
        }

        return null;
    }


    /**
     * Calculation hook.
     *
     * @param initial_answers the initial values for each answer
     * @param submission the submission being processed, used to access metadata in expressions
     */
    @Override
    public void calculate(InitialAnswers initial_answers, Submission submission)
    {
        // A read-only repeat is neither cleared nor recalculated.
        if (!isReadonly())
        {
            if (!isRelevant())
            {
                clearAnswer();
                // The flag is set again so initial values are reapplied once the repeat becomes
                // relevant again.
                initialValueMayNeedSetting = true;
            }
            else
            {
                // Initial values are applied before the groups are calculated, so group
                // calculations see them.
                if (initialValueMayNeedSetting && (initial_answers != null))
                {
                    initial_answers.setToInitialValues(this, submission);
                }

                initialValueMayNeedSetting = false;

                for (AnswerGroup ag : answers)
                {
                    ag.calculate(initial_answers, submission);
                }

                // Null is passed because initial values for this node were already handled above.
                super.calculate(null, submission);
            }
        }
    }


    /**
     * Apply data binding to repeating answers - where we populate the primed repeat with answers
     * from the data binding table, so many sets as there are rows, for the columns in the current
     * row.
     */
    @Override
    public void applyDataBinding()
    {
        if (question.isSubform())
        {
            // Populate the single subform answer group with data-bound information.
            Utils.assertTrue(answers.size() == 1);
            // applyDataBindingsForSubform is called on the one group that a subform always holds.
            answers.firstElement().applyDataBindingsForSubform();
        }
        else
        {
            // Add as many entries as we have data-bound result rows.
            ReferenceTable table = getDataBindingTable();
            if (table != null)
            {
                // Table rows are 1-based here, from 1 to getRowCount. Groups are appended after
                // any that already exist, and each addAnswer notifies listeners.
                for (int index = 1; index <= table.getRowCount(); index++)
                {
                    addAnswer();
                    answers.lastElement().applyDataBindingsForGroup(table, index);
                }
            }
        }
    }


    /**
     * Get the table of reference data bound to this repeat question.
     *
     * @return the reference table, if there is one defined, otherwise null
     */
    private ReferenceTable getDataBindingTable()
    {
        ReferenceTable table = null;
        String resource_id = question.getDataBindingResourceIdentifier();
        if (resource_id != null)
        {
            Resource resource = ResourceStore.getInstance().getResource(resource_id);
            if (resource != null)
            {
                ReferenceData ref_data = resource.getReferenceData();
                if (ref_data != null)
                {
                    String table_id = question.getDataBindingTableIdentifier();
                    if (table_id != null)
                    {
                        table = ref_data.getTable(table_id);
                    }
                }
            }
        }

        return table;
    }


    /**
     * Get rid of any files currently held by this answer.
     */
    public void discardFiles()
    {
        super.discardFiles();

        for (AnswerGroup ag : answers)
        {
            ag.discardFiles();
        }
    }


    /**
     * Add an AnswerListener.
     *
     * @param listener the listener to add
     */
    public void addListener(AnswerListener listener)
    {
        super.addListener(listener);

        for (AnswerGroup ag : answers)
        {
            ag.addListener(listener);
        }
    }


    /**
     * Remove an AnswerListener. Returns true if the listener was removed.
     *
     * @param listener the listener to remove
     * @return true if the listener was removed, false otherwise
     */
    public boolean removeListener(AnswerListener listener)
    {
        boolean result = super.removeListener(listener);

        for (AnswerGroup ag : answers)
        {
            result |= ag.removeListener(listener);
        }

        return result;
    }


    /**
     * Remove all AnswerListeners.
     */
    public void removeAllListeners()
    {
        super.removeAllListeners();

        for (AnswerGroup ag : answers)
        {
            ag.removeAllListeners();
        }
    }


    /**
     * Construct a controller for this answer and return a reference to it.
     *
     * @return the controller for manipulating this answer
     */
    public QuestionController createController()
    {
        return question.isSubform() ? new SubformQuestionController(this) : new RepeatQuestionController(this);
    }


    /**
     * Get an iterator over the answers in this repeat.
     *
     * @return the iterator over the answers
     */
    public Iterator<Answer> iterator()
    {
        return new RepeatAnswerIterator(this);
    }


    public DataModelNode getChild(int index)
    {
        // Missing groups are created on demand. Asking for index 3 with one group adds three. For
        // a subform any index above 0 throws from addAnswer.
        while (answers.size() <= (index))
        {
            addAnswer();
        }
        return answers.elementAt(index);
    }


    public Vector<DataModelNode> getChildren(String name)
    {
        Vector<DataModelNode> children;

        if (answers.isEmpty())
        {
            // Null means no groups exist at all. An empty vector means groups exist but none has a
            // child with that name.
            children = null;
        }
        else
        {
            children = new Vector<DataModelNode>();
            for (AnswerGroup ag : answers)
            {
                DataModelNode n = ag.getChild(name);
                if (n != null)
                {
                    children.add(n);
                }
            }
        }
        return children;
    }


    public DataModelNode getChild(String name)
    {
        // Reading by name creates a first group if none exists, so this call can change the
        // answer.
        if (answers.isEmpty())
        {
            addAnswer();
        }

        return answers.firstElement().getChild(name);
    }


    public int childCount()
    {
        return answers.size();
    }


    /**
     * Add the paths of any files used in the repeat's answers to the collection provided.
     *
     * @param filePaths the collection to add to
     */
    public void addFilePaths(Collection<String> filePaths)
    {
        for (AnswerGroup ag : answers)
        {
            ag.addFilePaths(filePaths);
        }
    }


    /**
     * The absolute path of an answer group of this node in the data model, including its
     * positional index.
     *
     * @param index the 0-based index of the answer group its path is required
     * @return the path of the group in String form
     */
    public String getPath(int index)
    {
        // The path of this node plus a 0-based index: path P and index 2 give "P[2]".
        return super.getPath() + "[" + Integer.toString(index) + "]";
    }


    /**
     * Internal use only: Return the path to the specific answer group specified.
     *
     * @param answerGroup the group for which the path is required
     * @return the path to the group as a String or null if the group is not part of this object
     */
    String getPath(AnswerGroup answerGroup)
    {
        String path = null;
        for (int index = 0; index < answers.size(); index++)
        {
            // Groups are compared by identity (==), not equals. A group not in this repeat gives
            // null.
            if (answers.elementAt(index) == answerGroup)
            {
                path = getPath(index);
                break;
            }
        }
        return path;
    }
}
