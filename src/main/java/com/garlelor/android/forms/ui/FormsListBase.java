package com.garlelor.android.forms.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.garlelor.android.forms.data.Form;
import com.garlelor.android.forms.data.FormStoreListener;
import com.garlelor.android.forms.data.Submission;

import java.util.Comparator;
import java.util.Vector;

public abstract class FormsListBase<T> extends BaseAdapter implements TabHost.TabContentFactory,
        FormStoreListener {
    protected FormsListActivity activity;
    protected Vector<T> cache;

    protected FormsListBase(FormsListActivity activity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public ListView getListView() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void close() {
        throw new UnsupportedOperationException("not written yet");
    }

    public View createTabContent(String tag) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getCount() {
        throw new UnsupportedOperationException("not written yet");
    }

    public T getItem(int position) {
        throw new UnsupportedOperationException("not written yet");
    }

    public long getItemId(int position) {
        throw new UnsupportedOperationException("not written yet");
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void add(T item) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void remove(T item) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void update(T oldItem, T newItem) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void notifyObservers() {
        throw new UnsupportedOperationException("not written yet");
    }

    protected boolean onLongClick(T item) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void formAdded(Form form) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void formRemoved(Form form) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void formUpdated(Form oldForm, Form newForm) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void savedSubmissionAdded(Submission submission) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void savedSubmissionRemoved(Submission submission) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void savedSubmissionUpdated(Submission original, Submission updated) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void uploadQueueSubmissionAdded(Submission submission) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void uploadQueueSubmissionRemoved(Submission submission) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void uploadQueueSubmissionUpdated(Submission original, Submission updated) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected abstract Comparator<T> createComparator();

    protected abstract void mirrorCacheFromFormStore();

    protected abstract boolean isEnabled(T item);

    protected abstract CharSequence getTitle(T item);

    protected abstract CharSequence getDescription(T item);

    protected abstract Drawable getImage(T item);

    protected abstract void onClick(T item);
}
