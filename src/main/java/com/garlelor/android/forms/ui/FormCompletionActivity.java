/*
 * Binds FormStore's active submission to this screen. onCreate opens or starts the submission,
 * builds a QuestionController and view for each top-level answer, and registers the activity as
 * each answer's listener. Answer changes are moved to the UI thread and refresh every controller,
 * and validation too once a send has failed. Send, save and discard each ask FormStore to end the
 * active submission and close the screen only when that succeeds; onDestroy detaches the listeners
 * and destroys the controllers.
 */
package com.garlelor.android.forms.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.controllers.QuestionController;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.data.Submission;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.AnswerListener;

import java.util.Vector;

/**
 * Shows the active submission's questions for filling in, one controller a top-level answer, and
 * ends the submission: sent, saved as a draft, or discarded. While a submission is active the
 * forms list reopens this screen, so one of the three is the way out.
 */
public class FormCompletionActivity extends QuestionsActivity implements AnswerListener {

    /** The key of the form to start a new submission of; without it the active one is shown. */
    public static final String INTENT_EXTRA_FORM_SQL_KEY =
        "com.garlelor.android.forms.ui.FormCompletionActivity.formSqlKey";


    /** The container view to receive the background image. */
    private View containerView;


    /** The submission being filled in: FormStore's active one. */
    private Submission submission;


    /** Set once sending found errors, so every later change shows the errors still left. */
    private boolean validating;


    /**
     * Our receiver to listen for theme changes and update the background.
     */
    private ThemeChangeReceiver themeReceiver;


    /**
     * If there is no submission to show, the activity finishes before any view is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ( ! openSubmission()) {
            // Finishing inside onCreate makes Android skip onStart and onResume and go on to
            // onDestroy, with controllers never filled.
            finish();
            return;
        }

        setTitle(submission.getForm().getTitle());
        setContentView(R.layout.form_completion_activity);

        // Read by updateTheme, which first runs from onResume.
        containerView = findViewById(R.id.FormCompletionContainerView);
        // These must be assigned here, because the base class uses the marker and the scroll view
        // from onStart onward.
        topOfQuestionsMarkerView = findViewById(R.id.TopOfFormMarkerView);
        scrollView = (ScrollView)findViewById(R.id.FormCompletionScrollView);
        // addQuestions fills controllers, which the send button's handler walks.
        addQuestions();
        createButtons();
    }


    //===================================================================================
    // ACTIVITY LIFECYCLE OVERRIDES
    //===================================================================================


    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered only while the screen is in the foreground; the null check
        // prevents a second registration.
        if (null == themeReceiver) {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }

        // Applies the theme at once, covering any change broadcast while the screen was paused.
        updateTheme();
    }


    @Override
    protected void onPause() {
        if (null != themeReceiver) {
            // Dropping the receiver lets the next onResume create and register a fresh one.
            themeReceiver.unregister();
            themeReceiver = null;
        }

        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The answers outlive this activity when the submission stays active, so they must stop
        // calling back here.
        if (null != controllers) {
            for (QuestionController q : controllers) {
                // Each controller is detached in its own try, so one failure doesn't leave the
                // rest still calling back.
                try {
                    q.getAnswer().removeListener(this);
                    q.destroy();
                } catch (Exception e) {
                    FormsLog.logErrorLocally("FormCompletionActivity", "onDestroy", e);
                }
            }
        }

        // Nulling controllers turns any answerChanged runnable still queued into a no-op.
        controllers = null;
        // Only this screen's reference is cleared here; FormStore's active submission is not
        // touched.
        submission = null;
    }


    /**
     * This may be called off the UI thread, so the work is queued. Every controller is refreshed,
     * since relevance, readonly and titles of one question may follow another's answer.
     */
    @Override
    public void answerChanged(Answer answer) {
        BaseActivity.queueOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == controllers)
                    return;

                for (QuestionController q : controllers) {
                    q.updateAppearance();

                    // validating is read when the runnable runs, so a send that failed in the
                    // meantime already counts.
                    if (validating)
                        q.updateValidation();
                }
            }
        });
    }


    //===================================================================================
    // PRIVATE METHODS
    //===================================================================================


    void updateTheme() {
        Theme.configureBackground(FormCompletionActivity.this, containerView);
    }


    /**
     * With a form key in the intent, starts a new submission of that form and makes it the
     * active one; the key is then dropped, so a recreated activity shows that submission instead
     * of starting another. Either way the active submission is shown.
     *
     * @return True if there is a submission to show.
     */
    private boolean openSubmission() {
        FormStore formStore = FormStore.getInstance();
        // -1 stands for no key, so a form whose key is -1 can't be started this way.
        long formSqlKey = getIntent().getLongExtra(INTENT_EXTRA_FORM_SQL_KEY, -1);

        if (-1 != formSqlKey) {
            getIntent().removeExtra(INTENT_EXTRA_FORM_SQL_KEY);

            // If anything here throws, the error is logged and onCreate finishes the activity; the
            // key has already been removed, so another attempt needs a new intent.
            try {
                // The submission outlives this activity, so it holds the application context.
                formStore.setActiveSubmission(new Submission(formStore.getForm(formSqlKey), getApplicationContext(), true, null));
            } catch (Exception e) {
                FormsLog.logError(this, "FormCompletionActivity", "openSubmission", e);
                return false;
            }
        }

        // Without a key this is whatever submission is already active, such as one reopened from
        // the forms list.
        submission = formStore.getActiveSubmission();

        if (null == submission) {
            FormsLog.logError(this, "FormCompletionActivity", "openSubmission", "no active submission");
            return false;
        }

        return true;
    }


    /**
     * Adds the questions to the content view, one for each top-level answer.
     */
    private void addQuestions() {
        // Sized to the answer count; controllers stay in answer order, which is also the order
        // their views are added and validated in.
        controllers = new Vector<QuestionController>(submission.getAnswerCount());
        LinearLayout layout = (LinearLayout)findViewById(R.id.FormCompletionQuestionsView);

        for (Answer a : submission) {
            controllers.add(a.createController());
            layout.addView(controllers.lastElement().createView(this));
            // Each listener added here is removed again in onDestroy.
            a.addListener(this);
        }
    }


    /**
     * Wires the buttons that end the submission.
     */
    private void createButtons() {
        ((Button)findViewById(R.id.FormCompletionSendButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        ((Button)findViewById(R.id.FormCompletionSaveButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        ((Button)findViewById(R.id.FormCompletionDiscardButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDiscard();
            }
        });
    }


    /**
     * Queues a valid submission for upload and closes. An invalid one stays: every failing
     * question shows its error, and the first takes the focus.
     */
    private void send() {
        if ( ! submission.validate()) {
            // From now on answerChanged also refreshes validation, so errors clear as the user
            // fixes them.
            validating = true;
            QuestionController firstError = null;

            for (QuestionController q : controllers) {
                // updateValidation stands first in the condition so it runs for every controller
                // and every error shows; only the first true result is kept for focus.
                if (q.updateValidation()  &&  null == firstError)
                    firstError = q;
            }

            // firstError stays null when no controller reports an error, and then the focus is
            // left where it is.
            if (null != firstError)
                firstError.requestViewFocus();
            return;
        }

        try {
            // finish runs only when queueing succeeds; on a FormException the screen stays open
            // with its answers and a toast tells the user.
            FormStore.getInstance().queueActiveSubmission();
            finish();
        } catch (FormException e) {
            FormsLog.logError(this, "FormCompletionActivity", "send", e);
            Toast.makeText(this, R.string.form_completion_send_failed_toast, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Keeps the submission as a draft in the saved list and closes.
     */
    private void save() {
        try {
            // As with send, the screen stays open if saving throws.
            FormStore.getInstance().saveActiveSubmission();
            finish();
        } catch (FormException e) {
            FormsLog.logError(this, "FormCompletionActivity", "save", e);
            Toast.makeText(this, R.string.form_completion_save_failed_toast, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Asks before throwing the submission and its answers away.
     */
    private void confirmDiscard() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.form_completion_discard_confirm_title);
        builder.setMessage(R.string.form_completion_discard_confirm_message);

        builder.setPositiveButton(R.string.form_completion_confirm_discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Discarding closes the screen at once; the negative button has no listener and
                // only dismisses the dialog.
                FormStore.getInstance().discardActiveSubmission();
                finish();
            }
        });

        builder.setNegativeButton(R.string.form_completion_abandon_discard, null);
        builder.show();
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
        FormCompletionActivity activity;


        ThemeChangeReceiver(FormCompletionActivity activity) {
            this.activity = activity;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered without a handler runs on the main thread, so updateTheme can
            // touch views here.
            activity.updateTheme();
        }


        void register() {
            // Matches broadcasts with action Theme.ACTION_THEME_CHANGED whose categories, if any,
            // are all Theme.CATEGORY_THEME.
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Theme.CATEGORY_THEME);
            filter.addAction(Theme.ACTION_THEME_CHANGED);
            activity.registerReceiver(this, filter);
        }


        void unregister() {
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }

}
