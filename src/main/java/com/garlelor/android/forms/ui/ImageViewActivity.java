/*
 * Shows one file answer of the active submission as an image. The answer path comes from the
 * launching intent and is looked up in FormStore's active submission. The file is then decoded to
 * fit the screen, turned by its EXIF tag, and shown under the answer's title.
 */
package com.garlelor.android.forms.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.data.answers.ExternalFileAnswer;

/**
 * Shows the photo, signature or sketch answer at the path passed in INTENT_EXTRA_ANSWER_PATH_KEY
 * within the active submission, scaled to the screen and turned upright by its EXIF orientation.
 * Finishes when there is no such answer or it has no file.
 */
public class ImageViewActivity extends Activity {
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY = "com.garlelor.android.forms.ui.ImageViewActivity.answerPath";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast to ExternalFileAnswer, a missing active submission (a NullPointerException) and
        // a failed decode all land in the catch below, which logs and closes the screen instead of
        // crashing.
        try {
            String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
            ExternalFileAnswer answer = (ExternalFileAnswer) FormStore.getInstance().getActiveSubmission().getAnswer(answerPath);
            String filePath = answer.getSavableAnswer();
            if (filePath == null) {
                finish();
                return;
            }
            // The decode is bounded by the screen's longest edge, and the EXIF turn is applied
            // afterwards, so it works on the decoded bitmap rather than on the file.
            Bitmap bitmap = ImageCapture.decodeBitmapToSize(filePath, ImageCapture.getMaxScreenEdge(this));
            bitmap = ImageCapture.applyExifOrientation(bitmap, ImageCapture.getExifOrientation(filePath));

            setTitle(answer.getTitle());
            // The layout is set only after the bitmap is ready, so a failure finishes the activity
            // before anything is shown.
            setContentView(R.layout.image_view_activity);
            ((ImageView) findViewById(R.id.ImageViewImage)).setImageBitmap(bitmap);
        } catch (Exception e) {
            FormsLog.logError(this, "ImageViewActivity", "onCreate", e);
            finish();
        }
    }
}
