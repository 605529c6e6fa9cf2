package com.garlelor.android.forms.ui;

import android.graphics.drawable.Drawable;

import com.garlelor.android.forms.data.Submission;

import java.util.Comparator;

public class UploadQueueList extends FormsListBase<Submission> {
    public UploadQueueList(FormsListActivity activity) {
        super(activity);
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    protected Comparator<Submission> createComparator() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    protected void mirrorCacheFromFormStore() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    protected boolean isEnabled(Submission submission) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    protected CharSequence getTitle(Submission submission) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    protected CharSequence getDescription(Submission submission) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    protected Drawable getImage(Submission submission) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    protected void onClick(Submission submission) {
        throw new UnsupportedOperationException("not written yet");
    }
}
