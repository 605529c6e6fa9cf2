/*
 * Declares the single callback a tracked activity's result arrives through, paired with the Answer
 * that the listener acts on.
 */
package com.garlelor.android.forms.ui;

import android.content.Context;
import android.content.Intent;

import com.garlelor.android.forms.data.answers.Answer;

/**
 * Receives the result of an activity started through FormTrackingActivity.startAndTrackActivity,
 * with the answer it was started for.
 */
public interface FormActivityListener {
    void activityResult(int resultCode, Intent data, Context context, Answer answer);
}
