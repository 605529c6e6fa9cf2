/*
 * Lets the user attach an image to an ImageAnswer from the camera or the gallery, and view an
 * image that is already attached. Each source builds an intent and starts it through the
 * activity's tracked launcher with a listener. On a good result the listener hands the file or URI
 * to the answer on the thread pool. The answer then reports progress back through the
 * ImageAnswerListener methods. Those methods show and hide a progress dialog on the UI thread. The
 * view button appears only when the answer has an image.
 */
package com.garlelor.android.forms.controllers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.answers.Answer;
import com.garlelor.android.forms.data.answers.ImageAnswer;
import com.garlelor.android.forms.data.answers.ImageAnswerListener;
import com.garlelor.android.forms.ui.BaseActivity;
import com.garlelor.android.forms.ui.FormActivityListener;
import com.garlelor.android.forms.ui.FormTrackingActivity;
import com.garlelor.android.forms.ui.ImageCapture;
import com.garlelor.android.forms.ui.ImageViewActivity;

import java.io.File;

/**
 * Constructs a view for answering a ImageAnswer, and updates the view to match
 * the state of the answer.
 */
public class ImageQuestionController extends QuestionController implements ImageAnswerListener
{
    /**
     * The camera intent and its result listener both use this name, so the listener can find the
     * file through getFileStreamPath.
     */
    private static final String CACHED_IMAGE_FILE_NAME = "ImageQuestionControllerCachedImage.jpg";

    private ImageAnswer answer;
    private Button cameraButton;
    private Button galleryButton;
    private Button viewButton;
    /**
     * Set and cleared only inside runnables queued on the UI thread.
     */
    private ProgressDialog progressDialog;
    /**
     * Cached so that updateReadonly can keep the camera button off on devices without a camera.
     */
    private boolean hasCamera;

    /**
     * Constructor.
     *
     * @param answer is the ImageAnswer that the view will be constructed for.
     */
    public ImageQuestionController(ImageAnswer answer)
    {
        super(answer);
        this.answer = answer;
    }

    @Override
    public ImageAnswer getAnswer()
    {
        return answer;
    }

    @Override
    public View createView(FormTrackingActivity activity)
    {
        Utils.assertTrue(activity != null);
        View answerView = View.inflate(activity, R.layout.image_answer_view, null);
        cameraButton = (Button)answerView.findViewById(R.id.ImageAnswerCameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                getImageFromCamera();
            }
        });
        hasCamera = ImageCapture.hasCamera(activity);
        cameraButton.setEnabled(hasCamera);
        galleryButton = (Button)answerView.findViewById(R.id.ImageAnswerGalleryButton);
        if (answer.getQuestion().cameraOnly())
        {
            galleryButton.setVisibility(View.GONE);
            // Setting the field to null makes updateReadonly skip the gallery button, so a
            // read-only change cannot re-enable a hidden button.
            galleryButton = null;
        }
        else
        {
            galleryButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    getImageFromGallery();
                }
            });
        }
        viewButton = (Button)answerView.findViewById(R.id.ImageAnswerViewButton);
        viewButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showImage();
            }
        });
        View v = createView(activity, answerView);
        // Runs after the base createView so that the view button starts hidden when there is no
        // image.
        updateButtonVisibility();
        return v;
    }

    @Override
    public void answerChanged(Answer answerBase)
    {
        BaseActivity.queueOnUiThread(new Runnable()
        {
            public void run()
            {
                if (view != null)
                {
                    updateButtonVisibility();
                }
            }
        });
    }

    @Override
    protected void updateReadonly(boolean readonly)
    {
        if (cameraButton != null)
        {
            cameraButton.setEnabled(hasCamera && !readonly);
        }
        if (galleryButton != null)
        {
            galleryButton.setEnabled(!readonly);
        }
        if (viewButton != null)
        {
            viewButton.setEnabled(!readonly);
        }
    }

    private void updateButtonVisibility()
    {
        if (viewButton != null)
        {
            viewButton.setVisibility(answer.hasAnswer() ? View.VISIBLE : View.GONE);
        }
    }

    private void getImageFromCamera()
    {
        Intent intent = ImageCapture.intentForImageFromCamera(CACHED_IMAGE_FILE_NAME, activity);
        // If no capture intent can be built, nothing happens.
        if (intent != null)
        {
            FormActivityListener listener = new FormActivityListener()
            {
                // The listener works only from the context and answer passed in, not from this
                // controller's fields.
                public void activityResult(int resultCode, Intent data, final Context context, final Answer answerBase)
                {
                    if (resultCode == Activity.RESULT_OK)
                    {
                        final File file = context.getFileStreamPath(CACHED_IMAGE_FILE_NAME);
                        // A missing or empty file is only logged, and the answer stays as it was.
                        if (!file.exists() || file.length() == 0)
                        {
                            FormsLog.logErrorLocally("ImageQuestionController", "getImageFromCamera", "camera did not fill cached image");
                        }
                        else
                        {
                            // The file is handed over on the thread pool, not on the UI thread.
                            // Progress and the outcome come back through the imageFromCamera
                            // callbacks.
                            FormsApplication.runInThreadPool(new Runnable()
                            {
                                public void run()
                                {
                                    ((ImageAnswer)answerBase).setAnswerFromCamera(context, file);
                                }
                            });
                        }
                    }
                }
            };
            activity.startAndTrackActivity(intent, listener, answer);
        }
    }

    public void imageFromCameraStarted()
    {
        showProgressDialog(R.string.image_question_camera_progress);
    }

    public void imageFromCameraSucceeded()
    {
        hideProgressDialog();
    }
    
    public void imageFromCameraFailed()
    {
        hideProgressDialog();
        // Unlike success, failure also shows the storage-access message to the user.
        ImageCapture.showStorageAccessFailed(activity);
    }
    
    private void getImageFromGallery()
    {
        Intent intent = ImageCapture.intentForImageFromGallery();
        if (intent != null)
        {
            FormActivityListener listener = new FormActivityListener()
            {
                public void activityResult(int resultCode, Intent data, final Context context, final Answer answerBase)
                {
                    // A cancelled pick, missing data or a null URI all leave the answer unchanged.
                    if (resultCode == Activity.RESULT_OK && data != null)
                    {
                        final Uri uri = data.getData();
                        if (uri != null)
                        {
                            FormsApplication.runInThreadPool(new Runnable()
                            {
                                public void run()
                                {
                                    ((ImageAnswer)answerBase).setAnswerFromGallery(context, uri);
                                }
                            });
                        }
                    }
                }
            };
            activity.startAndTrackActivity(intent, listener, answer);
        }
    }

    public void imageFromGalleryStarted()
    {
        showProgressDialog(R.string.image_question_gallery_progress);
    }
    
    public void imageFromGallerySucceeded()
    {
        hideProgressDialog();
    }
    
    public void imageFromGalleryFailed()
    {
        hideProgressDialog();
        ImageCapture.showStorageAccessFailed(activity);
    }

    private void showImage()
    {
        // Opens the viewer only when there is an image. The viewer gets the answer's path, not the
        // image itself.
        if (activity != null && answer.hasAnswer())
        {
            Intent intent = new Intent(activity, ImageViewActivity.class);
            intent.putExtra(ImageViewActivity.INTENT_EXTRA_ANSWER_PATH_KEY, answer.getPath());
            activity.startActivity(intent);
        }
    }

    private void showProgressDialog(final int messageId)
    {
        // The hide is queued before the new show, so an older dialog is dismissed rather than lost
        // when the field is replaced.
        if (progressDialog != null)
        {
            hideProgressDialog();
        }
        BaseActivity.queueOnUiThread(new Runnable()
        {
            public void run()
            {
                if (activity != null)
                {
                    // The final true makes the dialog's progress indeterminate.
                    progressDialog = ProgressDialog.show(activity, null, activity.getText(messageId), true);
                }
            }
        });
    }

    private void hideProgressDialog()
    {
        BaseActivity.queueOnUiThread(new Runnable()
        {
            public void run()
            {
                BaseActivity.dismissDialog(progressDialog, "ImageQuestionController", "hideProgressDialog");
                // Clearing the field keeps a later show from hiding a dialog that is already gone.
                progressDialog = null;
            }
        });
    }
}
