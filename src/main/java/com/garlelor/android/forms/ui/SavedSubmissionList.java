/*
 * Presents saved submissions as list rows and handles tapping and long-pressing them. The
 * saved-submission callbacks forward store additions, removals and updates to the base list's add,
 * remove and update, and rows are ordered by ascending title. A tap runs OpenSubmissionTask in the
 * background, which makes a clone of the submission the active one and then launches
 * FormCompletionActivity, or shows an alert on failure. A long press asks for confirmation before
 * DeleteSubmissionTask removes the submission from the store, with a toast if deletion fails. Each
 * row shows an icon chosen by whether its form is oneshot, the form's title, and a description
 * with fallbacks.
 */
package com.garlelor.android.forms.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.data.Submission;

import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Encapsulates how we treat a saved submission object as a menu item.
 */
public class SavedSubmissionList extends FormsListBase<Submission> {

    //===================================================================================
    // CONSTRUCTOR
    //===================================================================================


    public SavedSubmissionList(FormsListActivity activity) {
        super(activity);
    }


    //===================================================================================
    // SAVED SUBMISSION LISTENER METHODS
    //===================================================================================


    @Override
    public void savedSubmissionAdded(Submission submission) {
        add(submission);
    }


    @Override
    public void savedSubmissionRemoved(Submission submission) {
        remove(submission);
    }


    @Override
    public void savedSubmissionUpdated(Submission original, Submission updated) {
        update(original, updated);
    }


    //===================================================================================
    // FORMS LIST BASE METHODS
    //===================================================================================


    @Override
    protected Comparator<Submission> createComparator() {
        return new Submission.AscendingTitleComparator();
    }


    @Override
    protected void mirrorCacheFromFormStore() {
        // Fills the inherited cache from the store's saved submissions, passing this list along
        // with it.
        FormStore.getInstance().mirrorSavedSubmissions(cache, this);
    }


    @Override
    public boolean areAllItemsEnabled() {
        // everything in the saved submissions list can be edited, completed, or opened
        return true;
    }


    /**
     * Returns true for every submission, matching areAllItemsEnabled above, so no row is ever
     * greyed out.
     */
    @Override
    protected boolean isEnabled(Submission submission) {
        // everything in the saved submissions list can be edited, completed, or opened
        return true;
    }


    @Override
    protected void onClick(Submission submission) {
        // Opening runs off the UI thread; the progress dialog, the activity launch and the failure
        // alert are all handled by the task's UI-thread callbacks.
        new OpenSubmissionTask().execute(submission);
    }


    @Override
    protected boolean onLongClick(final Submission s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.saved_submission_delete_confirm_title);
        builder.setMessage(R.string.saved_submission_delete_confirm_message);

        builder.setPositiveButton(R.string.saved_submission_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion starts only from the positive button, so a long press on its own never
                // removes anything.
                new DeleteSubmissionTask().execute(s);
            }
        });

        // The empty listener leaves cancelling to the dialog's own dismissal on any button press.
        builder.setNegativeButton(R.string.saved_submission_cancel_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
        return true;
    }


    @Override
    protected Drawable getImage(Submission item) {
        // Oneshot forms get a separate icon; all other submissions share the standard
        // saved-submission icon.
        int id = item.getForm().isOneshot() ? R.drawable.saved_list_submission_oneshot : R.drawable.saved_list_submission;
        return activity.getResources().getDrawable(id);
    }


    @Override
    protected CharSequence getTitle(Submission item) {
        return item.getForm().getTitle();
    }


    @Override
    protected CharSequence getDescription(Submission item) {
        String description = item.getDescription();

        if (TextUtils.isEmpty(description)) {
            Date lastUpdate = item.getLastUpdate();

            if (null == lastUpdate) {
                // have no idea when it started
                description = item.getForm().getDescription();
            } else {
                String s = activity.getString(R.string.saved_submission_description_format);
                // SHORT date and time styles follow the device locale, so the text varies from one
                // device to another.
                DateFormat f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                description = String.format(s, f.format(lastUpdate));
            }
        }

        return description;
    }


    //===================================================================================
    // PRIVATE CLASSES
    //===================================================================================


    /**
     * Task to delete any items set to it.
     */
    class DeleteSubmissionTask extends AsyncTask<Submission, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Submission... params) {
            try {
                // The loop stops at the first failure, so submissions deleted before it stay
                // deleted while the rest are skipped.
                for (Submission s : params)
                    FormStore.getInstance().deleteSavedSubmission(s);
            } catch (Exception e) {
                FormsLog.logError(activity, "DeleteSubmissionTask", "doInBackground", e);
                return false;
            }

            return true;
        }


        @Override
        protected void onPostExecute(Boolean successful) {
            // A null result is treated as a failure, which also avoids unboxing a null Boolean.
            if (null == successful  ||  ! successful)
                Toast.makeText(activity, R.string.saved_submission_delete_failed_toast, Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Starts a long-running asynchronous task to open a saved submission as the active submission.
     * If successful, automatically starts the FormCompletionActivity.
     */
    class OpenSubmissionTask extends AsyncTask<Submission, Void, Boolean> {

        /**
         * A progress dialog if we still need it to be running when we post-execute.
         */
        private ProgressDialog dialog;


        //===================================================================================
        // ASYNC TASK METHODS
        //===================================================================================


        @Override
        protected void onPreExecute() {
            // The indeterminate progress dialog is kept in a field so that onPostExecute can
            // dismiss it once the background work finishes.
            dialog = ProgressDialog.show(activity, null, activity.getText(R.string.saved_submission_opening_progress_message), true);
        }


        @Override
        protected Boolean doInBackground(Submission... params) {
            try {
                // Each passed submission is cloned, with the activity as context, and set as
                // active; if more than one is given, the last one set is what stays active.
                for (Submission s : params)
                    FormStore.getInstance().setActiveSubmission(s.clone(activity));
            } catch (Exception e) {
                FormsLog.logError(activity, "OpenSubmissionTask", "doInBackground", e);
                return false;
            }

            return true;
        }


        @Override
        protected void onPostExecute(Boolean successful) {
            // dismiss the progress dialog safely before doing anything else
            BaseActivity.dismissDialog(dialog, "SavedSubmissionList.OpenSubmissionTask", "onPostExecute");
            // Dropping the reference keeps the finished task from holding on to the dismissed
            // dialog.
            dialog = null;

            // Only an explicit true result launches FormCompletionActivity; a null or false result
            // shows the failure alert instead.
            if (null != successful  &&  successful)
                activity.startActivity(new Intent(activity, FormCompletionActivity.class));
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(R.string.saved_submission_opening_failed_title);
                builder.setMessage(R.string.saved_submission_opening_failed_message);

                // The single button has an empty listener, so pressing it only closes the alert
                // and the user stays on the list.
                builder.setPositiveButton(R.string.saved_submission_opening_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();
            }
        }

    }


}
