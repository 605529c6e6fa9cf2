/*
 * Shows one button for a question that presents stored content instead of taking input. Pressing
 * it looks up the question's resource identifier in the shared ResourceStore and asks the system
 * to open that resource's publicly accessible file with an ACTION_VIEW intent. Nothing is ever
 * entered here, so answer changes and readonly toggles leave the view as it is. Missing content,
 * or no app able to open it, is reported with a short toast rather than an exception.
 */
package com.garlelor.android.forms.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.Resource;
import com.garlelor.android.forms.data.ResourceStore;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.ResourceAnswer;
import com.garlelor.android.forms.ui.FormTrackingActivity;

import java.io.File;

public class ResourceQuestionController extends QuestionController {
    private ResourceAnswer answer;
    private Button viewButton;

    public ResourceQuestionController(ResourceAnswer answer) {
        super(answer);
        this.answer = answer;
    }

    public ResourceAnswer getAnswer() {
        return answer;
    }

    public View createView(FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        // The layout only holds the view button; there is no input widget to fill from the answer.
        final View answerView = View.inflate(activity, R.layout.resource_answer_view, null);

        this.viewButton = (Button) answerView.findViewById(R.id.ResourceAnswerViewButton);
        this.viewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showResource();
            }
        });

        return createView(activity, answerView);
    }

    public void answerChanged(Answer answer) {
        // do nothing
    }

    protected void updateReadonly(boolean readonly) {
        // do nothing
    }

    private void showResource() {
        // Returns quietly when no activity is attached, because both the intent and the toasts
        // need it as their context.
        if (this.activity == null) {
            return;
        }

        final String resourceId = this.answer.getQuestion().getResourceIdentifier();

        final Resource resource = ResourceStore.getInstance().getResource(resourceId);
        // A resource missing from the store and a resource without a public file both leave
        // content null, so both reach the "not available" toast.
        final File content = resource == null ? null : resource.getPubliclyAccessibleContent();

        // The exists() check also covers a file that is registered but has since been removed from
        // disk.
        if (content != null && content.exists()) {
            final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(Uri.fromFile(content), resource.getMimeType());
            // CLEAR_TOP means that if the viewer is already in this task, the activities above it
            // are closed rather than another copy being stacked.
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try {
                this.activity.startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
                FormsLog.logErrorLocally(ResourceQuestionController.class.getSimpleName(), "showResource", e);
                Toast.makeText(this.activity, R.string.resource_question_no_viewer_toast, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this.activity, R.string.resource_question_not_available_toast, Toast.LENGTH_SHORT).show();
        }
    }

}
