/*
 * Turns one select answer into a checkable list. parseIntentData resolves the answer first, and
 * onCreate stops there if it can't. buildOptions then runs the question's options filter once per
 * item and keeps only the items it passes, recording in optionIndexes which question item each row
 * stands for. That mapping is used both to check the rows from the stored answer and to write
 * every tap back into the answer, so there is no separate save step.
 */
package com.garlelor.android.forms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.data.Submission;
import com.garlelor.android.forms.data.answers.SelectAnswer;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.expressions.Expression;
import com.garlelor.android.forms.data.expressions.Value;
import com.garlelor.android.forms.data.questions.SelectQuestion;

import java.util.BitSet;
import java.util.Vector;

/**
 * Shows the options of a select answer of the active submission and writes each choice straight
 * into the answer. A single choice closes the screen after the pick; a multiple choice stays until
 * the person goes back.
 */
public class SelectQuestionActivity extends Activity {

    /** The path to the select answer being chosen. */
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY =
        "com.garlelor.android.forms.ui.SelectQuestionActivity.answerPath";

    /**
     * Set only by parseIntentData. The rest of onCreate and the click listener run only after it
     * returned true.
     */
    private SelectAnswer answer;

    /** The question's item index of each option shown, in list order. */
    private Vector<Integer> optionIndexes;

    /**
     * Kept in a field so the click listener can read a row's checked state after the list has
     * toggled it.
     */
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an answer there is nothing to list. Each failure has already been logged in
        // parseIntentData.
        if (!parseIntentData()) {
            finish();
            return;
        }

        SelectQuestion question = answer.getQuestion();
        final boolean multiselect = question.isMultiselect();
        Vector<String> labels = buildOptions();

        setTitle(answer.getTitle());
        setContentView(R.layout.select_question_activity);

        listView = (ListView)findViewById(R.id.SelectQuestionOptionsList);
        // The choice mode and the row layout both follow multiselect, so the list's own checking
        // matches the kind of question.
        listView.setChoiceMode(multiselect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, multiselect
                ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, labels));

        // Each row is checked from its question item, not its row number, so a filtered list stays
        // aligned. For example, with items 0 to 3 and item 1 filtered out, optionIndexes is [0, 2,
        // 3], so row 1 reads bit 2.
        BitSet chosen = answer.copyAnswer();
        for (int i = 0; i < optionIndexes.size(); ++i) {
            listView.setItemChecked(i, chosen.get(optionIndexes.elementAt(i)));
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is mapped back to the question's item index before the answer
                // is touched.
                int index = optionIndexes.elementAt(position);

                // The list has already toggled the row; the answer follows it.
                if (multiselect) {
                    answer.setAnswerItem(index, listView.isItemChecked(position));
                } else {
                    // A single choice writes only the picked item and closes at once, without
                    // waiting for back.
                    answer.setAnswerItem(index, true);
                    finish();
                }
            }
        });
    }

    /**
     * Collects the options the question's options filter lets through, all of them when it has
     * none. The filter is evaluated once an option, with the option's value standing for the
     * answer itself (".", or the answer's own path).
     *
     * @return The labels of the options shown, in the question's order.
     */
    private Vector<String> buildOptions() {
        SelectQuestion question = answer.getQuestion();
        // The filter is built against the answer node. substituteNode swaps in the OptionNode, so
        // each evaluation reads the current option's value wherever the answer's value would be
        // read.
        Expression filter = answer.buildFilterExpression();
        OptionNode option = null;

        if (filter != null) {
            option = new OptionNode(answer);
            filter.substituteNode(answer, option);
        }

        optionIndexes = new Vector<Integer>();
        Vector<String> labels = new Vector<String>();

        for (int i = 0; i < question.getItemCount(); ++i) {
            if (filter != null) {
                // The same OptionNode is reused for every item; only its value changes before each
                // evaluation.
                option.value = question.getItemValue(i);
                Boolean shown = null;

                // An option whose filter fails to evaluate is left out, like one it rejects.
                try {
                    shown = filter.asBoolean().getBooleanValue();
                } catch (Exception e) {
                    FormsLog.logErrorLocally("SelectQuestionActivity", "buildOptions", e);
                }

                // Using Boolean.TRUE.equals makes both a null result (after a failed evaluation)
                // and false skip the item.
                if (!Boolean.TRUE.equals(shown))
                    continue;
            }

            optionIndexes.add(i);
            labels.add(question.getItemLabel(i));
        }

        return labels;
    }

    /**
     * Resolves the answer from the intent and the active submission. It logs and returns false
     * when the path is missing, when there is no active submission, or when getAnswer or the
     * SelectAnswer cast throws.
     */
    private boolean parseIntentData() {
        String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
        if (answerPath == null) {
            FormsLog.logError(this, "SelectQuestionActivity", "parseIntentData",
                    "missing answer path");
            return false;
        }

        Submission submission = FormStore.getInstance().getActiveSubmission();
        if (submission == null) {
            FormsLog.logError(this, "SelectQuestionActivity", "parseIntentData",
                    "no active submission");
            return false;
        }

        try {
            answer = (SelectAnswer)submission.getAnswer(answerPath);
        } catch (Exception ex) {
            FormsLog.logError(this, "SelectQuestionActivity", "parseIntentData", ex);
            return false;
        }

        return true;
    }

    /**
     * Stands in the data model where the answer is, holding one option's value while the options
     * filter is evaluated for it.
     */
    private static class OptionNode implements DataModelNode, Value {

        /**
         * The real answer node, whose name, path, root and parent this node reports. This lets
         * path-based lookups in the filter resolve as they would for the answer.
         */
        private DataModelNode answerNode;

        /**
         * Package-private so buildOptions can set it directly before each evaluation.
         */
        String value;

        OptionNode(DataModelNode answerNode) {
            this.answerNode = answerNode;
        }

        public String getValue() {
            return value;
        }

        /**
         * An empty string counts as no value, the same as null.
         */
        public boolean hasValue() {
            return !TextUtils.isEmpty(value);
        }

        public String getNodeName() {
            return answerNode.getNodeName();
        }

        public String getPath() {
            return answerNode.getPath();
        }

        public DataModelNode getRoot() {
            return answerNode.getRoot();
        }

        public DataModelNode getParent() {
            return answerNode.getParent();
        }

        /**
         * The option stands for a leaf value, so it reports no children by name or index and a
         * count of zero.
         */
        public Vector<DataModelNode> getChildren(String nodeName) {
            return null;
        }

        public DataModelNode getChild(String nodeName) {
            return null;
        }

        public DataModelNode getChild(int index) {
            return null;
        }

        public int childCount() {
            return 0;
        }
    }
}
