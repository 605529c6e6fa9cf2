/*
 * Shows a yes/no question as two checkboxes and maps them to a Boolean that can be true, false or
 * null. createView sets each box from the stored value and wires clicks so that a checked box
 * writes its own value and an unchecked box writes null. answerChanged then resets both boxes on
 * the UI thread from the answer, so the two boxes always show the stored value. Example: with TRUE
 * stored, checking "no" stores FALSE, and the change event unchecks "yes".
 */
package com.garlelor.android.forms.controllers;

import android.view.View;
import android.widget.CheckBox;

import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.BooleanAnswer;
import com.garlelor.android.forms.ui.BaseActivity;
import com.garlelor.android.forms.ui.FormTrackingActivity;

/**
 * Constructs a view for answering a BooleanAnswer, and updates the view to
 * match the state of the answer.
 */
public class BooleanQuestionController extends QuestionController
{
    private BooleanAnswer answer;
    private CheckBox yesBox;
    private CheckBox noBox;

    /**
     * Constructor.
     *
     * @param answer is the BooleanAnswer that the view will be constructed for.
     */
    public BooleanQuestionController(BooleanAnswer answer)
    {
        super(answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged(Answer answerBase)
    {
        BaseActivity.queueOnUiThread(new Runnable()
        {
            public void run()
            {
                // No view means createView has not built the boxes yet, so there is nothing to
                // update.
                if (view != null)
                {
                    Boolean value = answer.getAnswer();
                    // Null leaves both boxes unchecked.
                    yesBox.setChecked(value == Boolean.TRUE);
                    noBox.setChecked(value == Boolean.FALSE);
                }
            }
        });
    }

    @Override
    public BooleanAnswer getAnswer()
    {
        return answer;
    }

    @Override
    public View createView(FormTrackingActivity activity)
    {
        Utils.assertTrue(activity != null);
        View answerView;
        answerView = View.inflate(activity, R.layout.boolean_answer_view, null);
        Boolean value = answer.getAnswer();
        yesBox = (CheckBox)answerView.findViewById(R.id.BooleanAnswerYes);
        Utils.assertTrue(yesBox != null);
        // The null test comes first because unboxing a null Boolean would throw.
        yesBox.setChecked(value != null && value);
        yesBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Unchecking "yes" clears the answer to null rather than setting it to false, so
                // the user can return to "no answer".
                answer.setAnswer(yesBox.isChecked() ? Boolean.TRUE : null);
            }
        });
        noBox = (CheckBox)answerView.findViewById(R.id.BooleanAnswerNo);
        Utils.assertTrue(noBox != null);
        noBox.setChecked(value != null && !value);        
        noBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                answer.setAnswer(noBox.isChecked() ? Boolean.FALSE : null);
            }
        });
        return createView(activity, answerView);
    }

    @Override
    protected void updateReadonly(boolean readonly)
    {
        // There is no null check here, so createView must already have set both boxes.
        yesBox.setEnabled(!readonly);
        noBox.setEnabled(!readonly);
    }
}
