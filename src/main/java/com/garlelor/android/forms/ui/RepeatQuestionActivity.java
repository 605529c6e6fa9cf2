package com.garlelor.android.forms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.QuestionController;
import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.data.Submission;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.AnswerListener;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.expressions.PathResolver;

import java.util.Vector;

/**
 * Shows a data block's repeat of the same question for editing all at once.
 */
public class RepeatQuestionActivity extends QuestionsActivity implements AnswerListener {

    /** The title of the question being shown in this activity. */
    public static final String INTENT_EXTRA_ANSWER_TITLE_KEY =
        "com.garlelor.android.forms.ui.RepeatQuestionActivity.answerTitle";


    /** The path to the question being shown in this activity. */
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY =
        "com.garlelor.android.forms.ui.RepeatQuestionActivity.answerPath";


    /** Whether the questions should show their validation errors. */
    public static final String INTENT_EXTRA_VALIDATING_KEY =
        "com.garlelor.android.forms.ui.RepeatQuestionActivity.validating";


    /** The container view to receive the background image. */
    private View containerView;


    /** The answers for each repeat instance being shown. */
    private Answer [] answers;


    /** The button to finish repeating. */
    private Button doneButton;


    /** The title of the question being repeated. */
    private String answerTitle;


    /** Set to true if we're validating, so anything not completed should show its errors. */
    private boolean validating;


    /**
     * Our receiver to listen for theme changes and update the background.
     */
    private ThemeChangeReceiver themeReceiver;


    /**
     * If the intent cannot be resolved, the activity finishes before any view is set, and
     * onDestroy then sees null controllers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // parse the answer path and get the answers
        if ( ! parseIntentData()) {
            finish();
            return;
        }

        // parseIntentData returns true only with at least one answer, so this holds after a
        // successful parse.
        Utils.assertTrue(null != answers  &&  0 < answers.length);

        // and finally, create our UI
        setTitle(answerTitle);
        setContentView(R.layout.repeat_question_activity);

        containerView = findViewById(R.id.RepeatQuestionsContainerView);
        // These must be assigned here, because the base class uses the marker and the scroll view
        // from onStart onward.
        topOfQuestionsMarkerView = findViewById(R.id.TopOfRepeatMarkerView);
        scrollView = (ScrollView)findViewById(R.id.RepeatQuestionsScrollView);
        addQuestions();
        createButton();

        // validate at the start if told
        if (validating) {
            // Validation runs only after every controller has its view.
            for (QuestionController q : controllers)
                q.updateValidation();
        }
    }


    //===================================================================================
    // ACTIVITY LIFECYCLE OVERRIDES
    //===================================================================================


    @Override
    protected void onResume() {
        super.onResume();

        // if we don't have one yet, create a receiver to listen to for theme changes
        if (null == themeReceiver) {
            // The receiver lives only between resume and pause, so theme broadcasts sent while the
            // activity is paused are not received.
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }

        // Applying the current theme on every resume covers any changes missed while paused.
        updateTheme();
    }


    @Override
    protected void onPause() {
        if (null != themeReceiver) {
            themeReceiver.unregister();
            themeReceiver = null;
        }

        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // make sure we clean up the controllers' resources, as well as removing listeners from answers
        if (null != controllers) {
            for (QuestionController q : controllers) {
                try {
                    // Answers come from the store's active submission, not from this activity.
                    // Removing the listener stops them from calling back here. Each controller has
                    // its own try, so one failure does not skip the rest.
                    q.getAnswer().removeListener(this);
                    q.destroy();
                } catch (Exception e) {
                    FormsLog.logErrorLocally("RepeatQuestionActivity", "onDestroy", e);
                    // don't care, we're trying to die
                }
            }
        }

        // Nulling controllers turns any answerChanged runnable still queued into a no-op.
        controllers = null;
        answers = null;
    }


    /**
     * This may be called off the UI thread, so the work is queued. Every controller is refreshed,
     * not only the one whose answer changed.
     */
    @Override
    public void answerChanged(Answer answer) {
        // listen for changes to any of our answers and if they occur
        // keep the view updated with the latest changes
        BaseActivity.queueOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onDestroy may have run before this queued runnable.
                if (null == controllers)
                    return;

                for (QuestionController q : controllers) {
                    q.updateAppearance();

                    if (validating)
                        q.updateValidation();
                }
            }
        });
    }


    //===================================================================================
    // PRIVATE METHODS
    //===================================================================================


    /**
     * Wires the theme to the background image of the container.
     */
    void updateTheme() {
        Theme.configureBackground(RepeatQuestionActivity.this, containerView);
    }


    /**
     * Adds the questions to the content view, one for each answer.
     */
    private void addQuestions() {
        controllers = new Vector<QuestionController>(answers.length);
        LinearLayout layout = (LinearLayout)findViewById(R.id.RepeatQuestionsView);

        // Controllers and views are built in answer order, so controllers element i belongs to
        // answers[i].
        for (Answer a : answers) {
            controllers.add(a.createController());
            layout.addView(controllers.lastElement().createView(this));
            a.addListener(this);
        }
    }


    /**
     * Creates the done button to finish the activity.
     */
    private void createButton() {
        doneButton = (Button)findViewById(R.id.RepeatDoneButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Parses the intent we were launched with to get the answers that we're supposed to be repeating.
     *
     * @return True if we should proceed or false if we should bail out.
     */
    private boolean parseIntentData() {
        // The path is required. The title may be null, and the validating flag defaults to false.
        String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);

        if (null == answerPath) {
            FormsLog.logError(this, "RepeatQuestionActivity", "parseIntentData", "missing answer path");
            return false;
        }

        // find the active submission and then resolve the path
        Submission submission = FormStore.getInstance().getActiveSubmission();

        if (null == submission) {
            FormsLog.logError(this, "RepeatQuestionActivity", "parseIntentData", "no active submission");
            return false;
        }

        DataModelNode node = PathResolver.resolve(submission, answerPath);

        // and finally, given the node, get the list of answers
        if (null == node  ||  0 == node.childCount()) {
            FormsLog.logError(this, "RepeatQuestionActivity", "parseIntentData", "no answers at path " + answerPath);
            return false;
        }

        // A child that is not an Answer throws here, and the whole launch fails rather than
        // showing some of the answers.
        try {
            answers = new Answer[node.childCount()];

            for (int i = 0; i < answers.length; ++i)
                answers[i] = (Answer)node.getChild(i);
        } catch (Exception e) {
            FormsLog.logError(this, "RepeatQuestionActivity", "parseIntentData", e);
            return false;
        }

        answerTitle = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_TITLE_KEY);
        validating = getIntent().getBooleanExtra(INTENT_EXTRA_VALIDATING_KEY, false);
        return true;
    }


    //===================================================================================
    // PRIVATE CLASSES
    //===================================================================================


    /**
     * Simple broadcast receiver class to listen for theme changes so we can update
     * the background.
     */
    class ThemeChangeReceiver extends BroadcastReceiver {

        /** The containing activity. */
        RepeatQuestionActivity activity;


        /**
         * Constructor.
         *
         * @param activity The containing activity to own the receiver.
         */
        ThemeChangeReceiver(RepeatQuestionActivity activity) {
            this.activity = activity;
        }


        /**
         * Broadcasts registered without a handler arrive on the main thread, so the view can be
         * updated directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            activity.updateTheme();
        }


        /**
         * Helper method to register the receiver to listen for theme changes.
         */
        void register() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Theme.CATEGORY_THEME);
            filter.addAction(Theme.ACTION_THEME_CHANGED);
            activity.registerReceiver(this, filter);
        }


        /**
         * Helper method to unregister the receiver to listen for theme changes.
         */
        void unregister() {
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }

}
