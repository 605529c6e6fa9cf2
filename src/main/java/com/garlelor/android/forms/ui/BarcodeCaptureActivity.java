/*
 * Captures one barcode with the camera and stores its text in a BarcodeAnswer of the active
 * submission. The launching intent names the answer by its path, and parseIntentData resolves that
 * path. onCreate then builds a BarcodeDecoder from the answer's question, hands it to a
 * CameraFeedView and lays a BarcodeOverlayView over the preview. onResume starts the feed and
 * onPause stops it. When the decoder reports a result through decodeSuccessful, the text is
 * written to the answer and the activity finishes.
 */
package com.garlelor.android.forms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.data.Submission;
import com.garlelor.android.forms.data.answers.BarcodeAnswer;
import com.garlelor.android.forms.data.answers.BarcodeDecoder;
import com.garlelor.android.forms.data.answers.BarcodeDecoderListener;
import com.garlelor.android.forms.data.questions.BarcodeQuestion;

public class BarcodeCaptureActivity extends Activity implements
        BarcodeDecoderListener {
    /**
     * Intent extra holding the path of the answer to fill; it must resolve in the active
     * submission to a BarcodeAnswer, or the activity finishes at once.
     */
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY =
            "com.garlelor.android.forms.ui.BarcodeCaptureActivity.answerPath";

    private CameraFeedView cameraView;
    private BarcodeDecoder decoder;
    private BarcodeAnswer answer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.barcode_capture_hint);

        if (!parseIntentData()) {
            finish();
            return;
        }

        Utils.assertTrue(answer != null);
        BarcodeQuestion question = answer.getQuestion();

        decoder = new BarcodeDecoder(question);
        // Registering this activity as a listener is what routes a decoded result to
        // decodeSuccessful.
        decoder.addListener(this);

        cameraView = new CameraFeedView(this);
        cameraView.setDecoder(decoder);
        setContentView(cameraView);
        // The overlay is added on top of the camera view and fills the whole window.
        addContentView(new BarcodeOverlayView(question, this),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // startFeed returns false only when opening or configuring the camera threw. The dialog
        // then offers no way forward, so both cancelling it and pressing its button finish the
        // activity.
        if (!cameraView.startFeed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.barcode_error_title);
            builder.setMessage(R.string.barcode_error_message);
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            builder.setNeutralButton(R.string.barcode_error_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            builder.show();
        }
    }

    @Override
    protected void onPause() {
        // Releasing the camera here lets it go while the activity is in the background; onResume
        // opens it again.
        cameraView.stopFeed();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The activity may finish in onCreate before the decoder and view exist.
        if (decoder != null)
            decoder.destroy();
        if (cameraView != null)
            cameraView.stopFeed();
        super.onDestroy();
    }

    public void decodeSuccessful(Result result) {
        // A 50 ms vibration confirms the scan before the answer is saved and the screen closes.
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(50);

        answer.setAnswer(result.getText());
        finish();
    }

    /**
     * Returns false, after logging, when the path extra is missing, when there is no active
     * submission, or when looking up the answer throws. A lookup that returns something other than
     * a BarcodeAnswer fails the cast and is caught the same way.
     */
    private boolean parseIntentData() {
        String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
        if (answerPath == null) {
            FormsLog.logError(this, "BarcodeCaptureActivity", "parseIntentData",
                    "missing answer path");
            return false;
        }

        Submission submission = FormStore.getInstance().getActiveSubmission();
        if (submission == null) {
            FormsLog.logError(this, "BarcodeCaptureActivity", "parseIntentData",
                    "no active submission");
            return false;
        }

        try {
            answer = (BarcodeAnswer)submission.getAnswer(answerPath);
        } catch (Exception ex) {
            FormsLog.logError(this, "BarcodeCaptureActivity", "parseIntentData", ex);
            return false;
        }

        return true;
    }
}
