/*
 * Lets the user draw a sketch answer for one question of the active submission and then store it.
 * onCreate looks up the answer from a path in an intent extra and finishes at once if that fails;
 * otherwise it wires the buttons and loads the question's background image. Menu items switch the
 * pen colour, select the eraser, clear the sketch, or start the camera or gallery, and
 * onActivityResult routes each result by request code to a method that decodes the image into the
 * drawing view's background. Saving runs on a pool thread while a progress dialog shows, and the
 * outcome is posted back to the UI thread, which either finishes the activity or shows an error. A
 * broadcast receiver, registered only between onResume and onPause, reapplies the theme
 * background.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.data.Resource;
import com.garlelor.android.forms.data.Submission;
import com.garlelor.android.forms.data.answers.SketchAnswer;

import java.io.File;

public class SketchCaptureActivity extends Activity {
    /**
     * Key of the string extra that holds the answer's path within the active submission; without
     * it the activity finishes in onCreate.
     */
    final static public String INTENT_EXTRA_ANSWER_PATH_KEY = "com.garlelor.android.forms.ui.SketchCaptureActivity.answerPath";
    /**
     * The camera code is 131072 and the gallery code sets one more low bit (131073), so
     * onActivityResult can tell the two results apart.
     */
    private final static int CAPTURE_IMAGE_FROM_CAMERA_ACTIVITY_REQUEST_CODE = 1 << 17;
    private final static int CAPTURE_IMAGE_FROM_GALLERY_ACTIVITY_REQUEST_CODE = 1 << 17 | 1;
    /**
     * Name handed to ImageCapture for the camera output; finishCaptureFromCamera looks the same
     * name up with getFileStreamPath.
     */
    private final static String CACHED_IMAGE_FILE_NAME = "SketchCaptureActivityCachedImage.jpg";

    /**
     * Set only by parseIntentData; the methods that use it rely on it being non-null once onCreate
     * has passed that check.
     */
    private SketchAnswer answer;
    private DrawingCaptureView captureView;
    private ProgressDialog progressDialog;
    /**
     * Non-null only while resumed: onResume creates and registers it, and onPause unregisters it
     * and drops it.
     */
    private ThemeChangeReceiver themeReceiver;
    private View containerView;

    // ACTIVITY LIFECYCLE METHODS

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On failure no view is built, so captureView and containerView stay null.
        if (!parseIntentData()) {
            finish();
        }
        else {
            Utils.assertTrue(answer != null);

            setTitle(R.string.sketch_capture_activity_title);
            setContentView(R.layout.sketch_capture_activity);

            containerView = findViewById(R.id.SketchCaptureContainerView);

            // Capture view.
            captureView = (DrawingCaptureView) findViewById(R.id.SketchAnswerCaptureView);
            captureView.setInitialTouchWidth(2.2f);

            configureButtons();
            // Runs once the capture view exists, because it sets that view's background.
            setBackgroundFromResource();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The guard keeps to one registration per resume, so the single unregister in onPause
        // balances it.
        if (themeReceiver == null) {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }

        // Reapplied on every resume because no theme broadcast is received while paused, and a
        // change made in the meantime would otherwise be missed.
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

    // OPTIONS MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.sketch_capture_menu, menu);

        // Remove open camera item if no camera.
        if (!ImageCapture.hasCamera(this)) {
            menu.removeItem(R.id.OpenCameraMenuItem);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.OpenCameraMenuItem:
            startCaptureFromCamera();
            break;
        case R.id.OpenGalleryMenuItem:
            startCaptureFromGallery();
            break;
        // The pen items only set the drawing colour; the eraser and clear items act on the same
        // view.
        case R.id.RedPenMenuItem:
            captureView.setDrawing(Color.RED);
            break;
        case R.id.GreenPenMenuItem:
            captureView.setDrawing(Color.GREEN);
            break;
        case R.id.BlackPenMenuItem:
            captureView.setDrawing(Color.BLACK);
            break;
        case R.id.WhitePenMenuItem:
            captureView.setDrawing(Color.WHITE);
            break;
        case R.id.EraserMenuItem:
            captureView.setErasing();
            break;
        case R.id.ClearSketchMenuItem:
            captureView.clear();
            break;
        default:
            // Unknown items go to the superclass so that other menu handling keeps working.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    void updateTheme() {
        Theme.configureBackground(this, containerView);
    }

    // OPENING THE CAMERA AND GALLERY

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // The request codes passed by startCaptureFromCamera and startCaptureFromGallery pick the
        // handler; any other code goes to the superclass.
        switch(requestCode) {
        case CAPTURE_IMAGE_FROM_CAMERA_ACTIVITY_REQUEST_CODE:
            finishCaptureFromCamera(resultCode);
            break;
        case CAPTURE_IMAGE_FROM_GALLERY_ACTIVITY_REQUEST_CODE:
            finishCaptureFromGallery(resultCode, data);
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    // INITIALIZATION

    private boolean parseIntentData() {
        // A missing extra and a missing active submission are both logged and reported as false
        // rather than thrown.
        String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
        boolean success;

        if (answerPath == null) {
            FormsLog.logError(this,
                    "SketchCaptureActivity", "parseIntentData", "missing answer path");
            success = false;
        }
        else {
            Submission submission = FormStore.getInstance().getActiveSubmission();
            if (submission == null) {
                FormsLog.logError(this,
                        "SketchCaptureActivity", "parseIntentData", "no active submission");
                success = false;
            }
            else {
                try {
                    // A path that leads to a non-sketch answer fails the cast with
                    // ClassCastException, which the catch below turns into a logged failure like
                    // any other getAnswer error.
                    answer = (SketchAnswer) submission.getAnswer(answerPath);
                    success = true;
                }
                catch (Exception e) {
                    FormsLog.logError(this, "SketchCaptureActivity", "parseIntentData", e);
                    success = false;
                }
            }
        }

        return success;
    }

    private void configureButtons() {
        Button button;

        button = (Button) findViewById(R.id.SketchAnswerSaveButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startSavingAnswer();
            }
        });

        button = (Button) findViewById(R.id.SketchAnswerClearButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                captureView.clear();
            }
        });

        button = (Button) findViewById(R.id.SketchAnswerDiscardButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setBackgroundFromResource() {
        try {
            // Any failure here is only logged locally, so the activity still opens, just without
            // the background.
            Resource backgroundResource = answer.getQuestion().getBackgroundResource();

            if (backgroundResource != null) {
                String filePath = backgroundResource.getContent().getAbsolutePath();
                Bitmap background = BitmapFactory.decodeFile(filePath);
                // Resource backgrounds pass orientation 0, whereas the camera and gallery paths
                // read the EXIF orientation.
                captureView.setBackground(background, 0);
            }
        }
        catch (Exception e) {
            FormsLog.logErrorLocally(getClass().getName(), "setBackgroundFromResource", e);
        }
    }

    // CAPTURING FROM THE CAMERA

    private void startCaptureFromCamera() {
        Intent intent = ImageCapture.intentForImageFromCamera(CACHED_IMAGE_FILE_NAME, this);

        // When ImageCapture returns no intent, nothing is started and the menu tap has no effect.
        if (intent != null) {
            startActivityForResult(intent, CAPTURE_IMAGE_FROM_CAMERA_ACTIVITY_REQUEST_CODE);
        }
    }

    private void finishCaptureFromCamera(int resultCode) {
        // A cancelled or failed result is ignored and the current background stays in place.
        if (resultCode == Activity.RESULT_OK) {
            File file = getFileStreamPath(CACHED_IMAGE_FILE_NAME);

            // A missing or zero-length file means the camera wrote nothing even though it reported
            // success; this is logged and the background is left unchanged.
            if (!file.exists() || file.length() == 0) {
                FormsLog.logErrorLocally(
                        "SketchCaptureActivity", "finishCaptureFromCamera",
                        "camera did not fill cached image");
            }

            else {
                try {
                    String filePath = file.getAbsolutePath();
                    int maxScreenEdge = ImageCapture.getMaxScreenEdge(this);
                    // Decoding is bounded by the longer screen edge, and the EXIF orientation of
                    // the same file is passed to the view along with the bitmap.
                    Bitmap bitmap = ImageCapture.decodeBitmapToSize(filePath, maxScreenEdge);
                    int orientation = ImageCapture.getExifOrientation(filePath);
                    captureView.setBackground(bitmap, orientation);
                }
                catch (Exception e) {
                    FormsLog.logErrorLocally(
                            "SketchCaptureActivity", "finishCaptureFromCamera", e);
                }
            }
        }
    }

    // CAPTURING FROM THE GALLERY

    private void startCaptureFromGallery() {
        Intent intent = ImageCapture.intentForImageFromGallery();

        if (intent != null) {
            startActivityForResult(intent, CAPTURE_IMAGE_FROM_GALLERY_ACTIVITY_REQUEST_CODE);
        }
    }

    private void finishCaptureFromGallery(int resultCode, Intent data) {
        // The picked image arrives as a Uri in the result data; if the data or the Uri is null,
        // nothing changes.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();

            if (uri != null) {
                try {
                    int maxScreenEdge = ImageCapture.getMaxScreenEdge(this);
                    Bitmap bitmap = ImageCapture.getImageFromGallery(this, uri, maxScreenEdge);
                    int orientation = ImageCapture.getExifOrientation(this, uri);
                    captureView.setBackground(bitmap, orientation);
                }
                catch (Exception e) {
                    FormsLog.logErrorLocally(
                            "SketchCaptureActivity", "finishCaptureFromGallery", e);
                }
            }
        }
    }

    // SAVING

    private void startSavingAnswer() {
        // The dialog is posted to the UI thread, then the answer is written on a pool thread so
        // the save does not run on the UI thread.
        showSaveStarted();
        FormsApplication.runInThreadPool(new Runnable() {
            public void run() {
                saveAnswer();
            }
        });
    }

    private void saveAnswer() {
        try {
            // A blank sketch clears any stored answer instead of saving an empty image.
            if (captureView.isBlank()) {
                answer.clearAnswer();
            }
            else {
                answer.setAnswer(this, captureView.getBitmap());
            }

            // Reached only when neither call threw; an exception skips it and shows the failure
            // dialog instead, and the activity stays open.
            saveSuccessful();
        }
        catch (Exception e) {
            FormsLog.logError(this, "SketchCaptureActivity", "saveAnswer", e);
            showSaveFailed();
        }
    }

    private void showSaveStarted() {
        final Context activity = this;

        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // Any earlier dialog is dismissed first, so the field refers only to the dialog on
                // screen.
                hideProgressDialog();

                progressDialog = ProgressDialog.show(
                        activity, null, getText(R.string.sketch_capture_save_progress), true);
            }
        });
    }

    private void hideProgressDialog() {
        // progressDialog is read and nulled only inside runnables posted through queueOnUiThread.
        BaseActivity.dismissDialog(progressDialog, "SketchCaptureActivity", "hideProgressDialog");
        progressDialog = null;
    }

    private void saveSuccessful() {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();
                // Finishing happens only after a successful save; on failure the activity stays
                // open.
                finish();
            }
        });
    }

    private void showSaveFailed() {
        final Context activity = this;

        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();
                // The positive button needs a listener, but the dialog closes itself on the click.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do; the dialog just closes.
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.sketch_capture_save_failed_dialog_title);
                builder.setMessage(R.string.sketch_capture_save_failed_dialog_message);
                builder.setPositiveButton(R.string.sketch_capture_save_failed_dialog_button, listener);
                builder.show();
            }
        });
    }

    // INNER CLASSES

    class ThemeChangeReceiver extends BroadcastReceiver {
        /**
         * The activity whose theme is reapplied; the enclosing instance is passed in explicitly.
         */
        SketchCaptureActivity activity;

        ThemeChangeReceiver(SketchCaptureActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.updateTheme();
        }

        void register() {
            IntentFilter filter = new IntentFilter();
            // Matches the action and category that Theme.notifyListeners puts on its broadcast.
            filter.addCategory(Theme.CATEGORY_THEME);
            filter.addAction(Theme.ACTION_THEME_CHANGED);

            activity.registerReceiver(this, filter);
        }

        void unregister() {
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }
}
