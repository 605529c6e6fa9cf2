/*
 * Shows a RepeatAnswer as a table with one row per child answer, plus an add button. answerChanged
 * queues updateViews, which trims or appends rows to match childCount, then renumbers every row
 * and stores its index in the row tag. Row buttons read that tag at click time, so after a delete
 * the remaining rows point to their new indices. The edit button opens RepeatQuestionActivity with
 * the child's path, and the delete button asks for confirmation first. Once updateValidation has
 * run, edits open in validating mode.
 */
package com.garlelor.android.forms.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.RepeatAnswer;
import com.garlelor.android.forms.ui.BaseActivity;
import com.garlelor.android.forms.ui.FormTrackingActivity;
import com.garlelor.android.forms.ui.RepeatQuestionActivity;

//RepeatQuestionController表示RepeatAnswer的界面组件
public class RepeatQuestionController extends QuestionController {

    public RepeatQuestionController(RepeatAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    @Override
    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // updateViews returns early while activity is null, that is, before createView and
                // after destroy.
                updateViews();
            }
        });
    }

    @Override
    public RepeatAnswer getAnswer() {
        return answer;
    }

    @Override
    public View createView(final FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        View answerView = View.inflate(activity, R.layout.repeat_answer_view, null);
        
        tableLayout = (TableLayout) answerView.findViewById(R.id.RepeatAnswerTable);
        
        addButton = (Button) answerView.findViewById(R.id.RepeatAddButton);
        addButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The handler adds no row itself; the rows follow childCount on the next
                    // updateViews, and any exception is logged rather than thrown from the click.
                    RepeatQuestionController.this.answer.addAnswer();
                } catch (Exception e) {
                    FormsLog.logError(activity, "RepeatQuestionController", "createView.Button.onClick", e);
                }
            }
        });

        View v = super.createView(activity, answerView);
        // updateViews needs activity, which the base createView has just set.
        updateViews();

        return v;
    }

    @Override
    public boolean updateValidation() {
        // From here on every edit activity started is told to validate; nothing sets the flag back
        // to false.
        validating = true;
        
        // The loop runs over childCount and expects the table to already hold that many rows; a
        // row number turns the error color when its child is invalid, so an invalid child at index
        // 2 shows "3:" in that color.
        for (int i = 0; i < answer.childCount(); ++i) {
            TableRow row = (TableRow) tableLayout.getChildAt(i);
            TextView rowNumberTextView = (TextView) row.findViewById(R.id.RepeatRowNumber);
            int textColor = answer.isValid(i) ? R.color.active_text : R.color.error_text;
            rowNumberTextView.setTextColor(activity.getResources().getColor(textColor));
        }
        
        // The base call then shows this question's own error and decides the return value.
        return super.updateValidation();        
    }

    @Override
    protected void updateReadonly(boolean readonly) {
        for (int i = 0; i < tableLayout.getChildCount(); ++i) {
            TableRow row = (TableRow) tableLayout.getChildAt(i);

            Button editButton = (Button) row.findViewById(R.id.RepeatEditButton);
            editButton.setEnabled(!readonly);
            
            Button deleteButton = (Button) row.findViewById(R.id.RepeatDeleteButton);
            deleteButton.setEnabled(!readonly);
        }
        
        addButton.setEnabled(!readonly);
    }
    
    private void updateViews() {
        if (activity != null) {
            int answerCount = answer.childCount();
            
            int rowCount = tableLayout.getChildCount();
            // Extra rows are removed from the end; for example, 5 rows and 3 answers remove 2 rows
            // starting at index 3, and missing rows are appended one at a time.
            if (rowCount > answerCount) {
                tableLayout.removeViews(answerCount, rowCount - answerCount);
            } else {
                while (rowCount < answerCount) {
                    addTableRow();
                    ++rowCount;
                }
            }
    
            // Every row is refreshed, not only new ones, because indices shift after a delete.
            for (int i = 0; i < answerCount; ++i) {
                updateTableRow(i);
            }
        }
    }
    
    private void addTableRow() {
        final TableRow row = (TableRow) View.inflate(activity, R.layout.repeat_answer_row, null);
        
        Button editButton = (Button) row.findViewById(R.id.RepeatEditButton);
        // A row added after updateReadonly ran takes the readonly state it set.
        editButton.setEnabled(!wasReadonly);
        editButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The index comes from the tag at click time rather than being captured, so it
                // follows the renumbering done by updateTableRow.
                Integer index = (Integer) row.getTag();
                startEditActivity(index);
            }
        });

        Button deleteButton = (Button) row.findViewById(R.id.RepeatDeleteButton);
        deleteButton.setEnabled(!wasReadonly);
        deleteButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Integer index = (Integer) row.getTag();
                confirmDeleteRow(index);
            }
        });
        
        // The new row has no tag or text until updateTableRow fills it later in the same
        // updateViews pass.
        tableLayout.addView(row);
    }
    
    private void confirmDeleteRow(final int answerIndex) {
        AlertDialog.Builder alertBuilder =  new AlertDialog.Builder(activity);
        alertBuilder.setTitle(R.string.repeat_question_delete_confirm_title);
        alertBuilder.setMessage(R.string.repeat_question_delete_confirm_message);
        
        alertBuilder.setPositiveButton(R.string.repeat_question_confirm_delete,
                                    new DialogInterface.OnClickListener() {           
                public void onClick(DialogInterface dialog, int which) {
                  // The row is not removed here; the table is trimmed to the new childCount on the
                  // next updateViews.
                  RepeatQuestionController.this.answer.deleteAnswer(answerIndex);
                }
              });
        
        alertBuilder.setNegativeButton(R.string.repeat_question_abandon_delete,
                                    new DialogInterface.OnClickListener() {           
                // The empty handler means the negative button only dismisses the dialog.
                public void onClick(DialogInterface dialog, int which) {
                }
              });
        
        alertBuilder.show();
    }
    
    private void updateTableRow(int index) {
        TableRow row = (TableRow) tableLayout.getChildAt(index);

        row.setTag(Integer.valueOf(index));
        
        TextView rowNumberView = (TextView) row.findViewById(R.id.RepeatRowNumber);
        // Row numbers are one-based, so index 0 shows "1:".
        rowNumberView.setText(Integer.toString(index + 1) + ":");
        
        Button editButton = (Button) row.findViewById(R.id.RepeatEditButton);
        String summary = answer.getAnswerSummary(index);
        
        // A null or empty summary falls back to the generic edit label.
        if (summary == null  || summary.length() == 0) {
            editButton.setText(R.string.repeat_question_edit);
        } else {
            editButton.setText(summary);
        }
    }
    
    private void startEditActivity(int index) {
        Intent intent = new Intent(activity, RepeatQuestionActivity.class);
        // The child is identified by its path, and the parent title and the current validating
        // flag are passed along with it.
        intent.putExtra(RepeatQuestionActivity.INTENT_EXTRA_ANSWER_PATH_KEY, answer.getPath(index));
        intent.putExtra(RepeatQuestionActivity.INTENT_EXTRA_ANSWER_TITLE_KEY, answer.getTitle());
        intent.putExtra(RepeatQuestionActivity.INTENT_EXTRA_VALIDATING_KEY, validating);
        activity.startActivity(intent);
    }

    //数据成员
    private RepeatAnswer answer;
    private TableLayout tableLayout;
    private Button addButton;
    /**
     * This is set by updateValidation and passed to each edit activity.
     */
    private boolean validating;
}
