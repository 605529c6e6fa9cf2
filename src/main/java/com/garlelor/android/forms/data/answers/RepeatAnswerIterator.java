package com.garlelor.android.forms.data.answers;

import com.garlelor.android.forms.Utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over the answers in a repeat. Items cannot be removed through the iterator, and all
 * answer groups are assumed to be of the same size as the first; if this changes the results may
 * be undefined.
 */

final class RepeatAnswerIterator
    implements Iterator<Answer>
{
    private RepeatAnswer answer;
    private int index;
    private int answersInGroup;
    private int totalAnswers;


    RepeatAnswerIterator(RepeatAnswer answer)
    {
        Utils.assertTrue(answer != null);

        this.answer = answer;
        // Group and answer counts are fixed at this point. Adding or deleting groups later is not
        // reflected.
        int n = answer.childCount();
        this.answersInGroup = (n != 0) ? answer.getChild(0).childCount() : 0;
        // Example: 3 groups of 4 answers give 12. With no groups, or empty groups, the total is 0,
        // so next never divides by zero.
        this.totalAnswers = (this.answersInGroup * n);
    }


    public boolean hasNext()
    {
        return index < totalAnswers;
    }


    public Answer next()
    {
        if (index >= totalAnswers)
        {
            throw new NoSuchElementException();
        }

        // The answers are flattened group by group. With 4 answers per group, index 5 gives group
        // 1, answer 1. The division uses the index before the increment.
        return (Answer) (answer.getChild(index / answersInGroup).getChild(index++ % answersInGroup));
    }


    public void remove()
    {
        throw new UnsupportedOperationException("RepeatAnswerIterator does not support answer " +
            "removal");
    }
}
