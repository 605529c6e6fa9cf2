/*
 * Keeps a list of submissions in step with FormStore's upload queue. mirrorCacheFromFormStore
 * fills the base class's cache, passing this list along, and the queue's added, removed and
 * updated callbacks go straight to the base class's add, remove and update. The base class orders
 * entries with the comparator and asks the hooks below for each row's title, description, image
 * and click.
 */
package com.garlelor.android.forms.ui;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garlelor.android.forms.R;
import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.data.Submission;

import java.util.Comparator;

/**
 * The submissions waiting to be sent, being sent, or whose sending failed, oldest first. An entry
 * leaves the list once the server has it.
 */
public class UploadQueueList extends FormsListBase<Submission> {

    public UploadQueueList(FormsListActivity activity) {
        super(activity);
    }

    @Override
    public void uploadQueueSubmissionAdded(Submission submission) {
        add(submission);
    }

    @Override
    public void uploadQueueSubmissionRemoved(Submission submission) {
        remove(submission);
    }

    @Override
    public void uploadQueueSubmissionUpdated(Submission original, Submission updated) {
        // Both the old and the new submission are passed on, so the base class can locate the
        // entry being replaced.
        update(original, updated);
    }

    @Override
    protected Comparator<Submission> createComparator() {
        return new Submission.AscendingDateComparator();
    }

    @Override
    protected void mirrorCacheFromFormStore() {
        FormStore.getInstance().mirrorUploadQueue(cache, this);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    protected boolean isEnabled(Submission submission) {
        // Entries are shown at full strength; tapping one does nothing.
        return true;
    }

    @Override
    protected CharSequence getTitle(Submission submission) {
        return submission.getForm().getTitle();
    }

    /**
     * The state of the upload. A failed one shows its last error, or the generic failure text
     * when there is none.
     */
    @Override
    protected CharSequence getDescription(Submission submission) {
        // Any state other than UPLOADING and UPLOAD_FAILED reads as still queued.
        switch (submission.getState()) {
        case UPLOADING:
            return activity.getText(R.string.upload_queue_uploading_description);

        case UPLOAD_FAILED:
            // TextUtils.isEmpty treats null and "" alike, so a failure with no recorded error
            // falls through to the generic text.
            if (!TextUtils.isEmpty(submission.getLastError())) {
                return submission.getLastError();
            }
            return activity.getText(R.string.upload_queue_failed_description);

        default:
            return activity.getText(R.string.upload_queue_queued_description);
        }
    }

    @Override
    protected Drawable getImage(Submission submission) {
        // Only failed entries get the error icon; every other state shares the upload queue tab's
        // icon.
        int id = submission.getState() == Submission.State.UPLOAD_FAILED
                ? R.drawable.form_list_error : R.drawable.tab_icon_upload_queue;
        return activity.getResources().getDrawable(id);
    }

    @Override
    protected void onClick(Submission submission) {
        // Nothing to open: the entry only shows how its upload is going.
    }
}
