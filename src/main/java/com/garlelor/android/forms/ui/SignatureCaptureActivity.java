/*
 * Lets the user draw a signature as the answer to one question of the active submission and save
 * it. onCreate looks up the answer from the path in the intent; if that fails it logs and finishes
 * without setting a layout. Saving shows a progress dialog, then stores the drawing (or clears the
 * answer when nothing was drawn) on a thread pool. The outcome is posted back to the UI thread,
 * which closes the screen on success or shows an alert on failure. While the screen is resumed, a
 * receiver listens for theme-change broadcasts and reapplies the background.
 */
package com.garlelor.android.forms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.data.Submission;
import com.garlelor.android.forms.data.answers.SignatureAnswer;

/**
 * Activity to have user's provide a signature answer to a signature question.
 */
public class SignatureCaptureActivity extends Activity {

    // intent extra key
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY = "com.garlelor.android.forms.ui.SignatureCaptureActivity.answerPath";

    /**
     * Set once in onCreate from the active submission; it stays null only when parsing failed, and
     * then the activity is already finishing.
     */
    private SignatureAnswer answer;
    private View containerView;
    /**
     * Non-null only between onResume and onPause, so at most one receiver is registered and none
     * stays registered while paused.
     */
    private ThemeChangeReceiver themeReceiver;
    private DrawingCaptureView captureView;
    /**
     * Only read or written inside runnables queued on the UI thread; null when no progress dialog
     * is showing.
     */
    private ProgressDialog progressDialog;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // parse the intent data
        if (!parseIntentData()) {
            // No layout is set on this path, so the view fields stay null.
            finish();
        } else {
            Utils.assertTrue(answer != null);
            setTitle(R.string.signature_capture_activity_title);
            setContentView(R.layout.signature_capture_activity);
            containerView = findViewById(R.id.SignatureCaptureContainerView);
            captureView = (DrawingCaptureView) findViewById(R.id.SignatureAnswerCaptureView);

            // initial stroke width for the signature
            captureView.setInitialTouchWidth(7.2F);

            configureButtons();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (themeReceiver == null) {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }
        // Applied on every resume because a theme broadcast sent while paused is not received.
        updateTheme();
    }

    @Override
    protected void onPause() {
        if (themeReceiver != null) {
            themeReceiver.unregister();
            themeReceiver = null;
        }
        super.onPause();
    }

    void updateTheme() {
        Theme.configureBackground(this, containerView);
    }

    /**
     * Returns false after logging when the path extra is missing, when no submission is active, or
     * when the lookup throws. The same catch also handles a ClassCastException if the answer at
     * that path is not a SignatureAnswer.
     */
    private boolean parseIntentData() {
        boolean result;
        String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
        if (answerPath == null) {
            FormsLog.logError(this, "SignatureCaptureActivity", "parseIntentData", "missing answer path");
            result = false;
        } else {
            Submission submission = FormStore.getInstance().getActiveSubmission();
            if (submission == null) {
                FormsLog.logError(this, "SignatureCaptureActivity", "parseIntentData", "no active submission");
                result = false;
            } else {
                try {
                    answer = (SignatureAnswer) submission.getAnswer(answerPath);
                    result = true;
                } catch (Exception e) {
                    FormsLog.logError(this, "SignatureCaptureActivity", "parseIntentData", e);
                    result = false;
                }
            }
        }
        return result;
    }

    private void configureButtons() {
        Button saveButton = (Button) findViewById(R.id.SignatureAnswerSaveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSavingAnswer();
            }
        });

        Button clearButton = (Button) findViewById(R.id.SignatureAnswerClearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears only the drawing; the stored answer changes only when the user saves.
                captureView.clear();
            }
        });

        Button discardButton = (Button) findViewById(R.id.SignatureAnswerDiscardButton);
        discardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes without saving, so the stored answer keeps its earlier value.
                finish();
            }
        });
    }

    private void startSavingAnswer() {
        // The progress dialog is queued to the UI thread before the save work is handed to the
        // pool.
        showSaveStarted();

        // saveAnswer runs off the UI thread, so the capture view is read from a background thread,
        // and all UI updates are posted back.
        FormsApplication.runInThreadPool(new Runnable() {
            public void run() {
                saveAnswer();
            }
        });
    }

    private void saveAnswer() {
        try {
            // A blank canvas clears any earlier answer instead of storing an empty image.
            if (captureView.isBlank()) {
                answer.clearAnswer();
            } else {
                answer.setAnswer(this, captureView.getBitmap());
            }
            saveSuccessful();
        } catch (Exception e) {
            FormsLog.logError(this, "SignatureCaptureActivity", "saveAnswer", e);
            // The activity stays open after a failure so the user can save again; the alert's
            // button only closes the alert.
            showSaveFailed();
        }
    }

    private void showSaveStarted() {
        final Activity activity = this;
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // Removes any dialog left from an earlier tap on Save, so progress dialogs never
                // stack.
                hideProgressDialog();
                progressDialog = ProgressDialog.show(activity, null, getText(R.string.signature_capture_save_progress), true);
            }
        });
    }

    private void hideProgressDialog() {
        BaseActivity.dismissDialog(progressDialog, "SignatureCaptureActivity", "hideProgressDialog");
        // Callers run this on the UI thread, which keeps access to the field on a single thread.
        progressDialog = null;
    }

    private void saveSuccessful() {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();
                // Closes only after the answer has been updated.
                finish();
            }
        });
    }

    private void showSaveFailed() {
        final Activity activity = this;
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.signature_capture_save_failed_dialog_title);
                builder.setMessage(R.string.signature_capture_save_failed_dialog_message);
                builder.setPositiveButton(R.string.signature_capture_save_failed_dialog_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // no-op
                    }
                });
                builder.show();
            }
        });
    }

    class ThemeChangeReceiver extends BroadcastReceiver {

        SignatureCaptureActivity activity;

        ThemeChangeReceiver(SignatureCaptureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Receivers registered without a handler run on the main thread, so the view can be
            // updated directly.
            activity.updateTheme();
        }

        void register() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Theme.CATEGORY_THEME);
            filter.addAction(Theme.ACTION_THEME_CHANGED);
            activity.registerReceiver(this, filter);
        }

        void unregister() {
            // onPause nulls the field after this call, so onResume creates and registers a fresh
            // receiver.
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }
}
