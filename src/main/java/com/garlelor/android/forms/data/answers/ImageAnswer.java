/*
 * Answers an image question from a camera file or a gallery URI, either copying the image
 * unchanged or decoding it with ImageCapture at SCALED_IMAGE_EDGE and re-encoding it as JPEG at a
 * quality the question picks. Listeners that implement ImageAnswerListener get a started callback
 * and then a succeeded or a failed callback around each import, while other listeners see only the
 * base class's answerChanged. Import failures are logged and reported through those callbacks
 * instead of being thrown.
 */
package com.garlelor.android.forms.data.answers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.controllers.ImageQuestionController;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.questions.ImageQuestion;
import com.garlelor.android.forms.ui.ImageCapture;

import java.io.File;
import java.io.IOException;

/**
 * Answer to an image question
 *
 */
public class ImageAnswer extends ExternalFileAnswer {
    /**
     * Maximum width or height of scaled images, in pixels.
     */
    private static final int SCALED_IMAGE_EDGE = 1024;

    private ImageQuestion question;

    public ImageAnswer(ImageQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);
        // The question must be non-null, because getQuestion and every import path read its
        // settings.
        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public ImageQuestion getQuestion() {
        return question;
    }

    /**
     * Reads image from the camera into the answer.
     * @param context Android context
     * @param file the on-disk image as provided by the image capture component
     */
    public void setAnswerFromCamera(Context context, File file) {
        // Started is sent before any file work, so a listener always gets it before the matching
        // succeeded or failed.
        for (AnswerListener listener : listeners) {
            if (listener instanceof ImageAnswerListener) {
                ((ImageAnswerListener) listener).imageFromCameraStarted();
            }
        }
        try {
            // preserveOriginalSize copies the camera file byte for byte; otherwise the image is
            // decoded and re-compressed, with the orientation read from the original file and
            // written into the new JPEG.
            if (question.preserveOriginalSize()) {
                setAnswer(context, file);
            } else {
                // scale the camera image and then set it as the answer
                String pathname = file.getAbsolutePath();
                Bitmap bitmap = ImageCapture.decodeBitmapToSize(pathname, SCALED_IMAGE_EDGE);
                setAnswer(context, bitmap, ImageCapture.getExifOrientation(pathname));
            }
            for (AnswerListener listener : listeners) {
                if (listener instanceof ImageAnswerListener) {
                    ((ImageAnswerListener) listener).imageFromCameraSucceeded();
                }
            }
        } catch (Exception e) {
            FormsLog.logError(context, "ImageAnswer", "setAnswerFromCamera", e);
            for (AnswerListener listener : listeners) {
                if (listener instanceof ImageAnswerListener) {
                    ((ImageAnswerListener) listener).imageFromCameraFailed();
                }
            }
        }
    }

    /**
     * Reads the image identified by the given URI (i.e. from the Gallery) and scales it
     * if needed. Sets the scaled image as the answer.
     *
     * @param context Android context
     * @param uri URI for the image as reported by the Gallery intent
     */
    public void setAnswerFromGallery(Context context, Uri uri) {
        // A camera-only question refuses gallery input: the attempt is logged and no listener
        // callback is sent.
        if (question.cameraOnly()) {
            FormsLog.logError(context, "ImageAnswer", "setAnswerFromGallery",
                    "answering a camera-only image question from gallery");
        } else {
            for (AnswerListener listener : listeners) {
                if (listener instanceof ImageAnswerListener) {
                    ((ImageAnswerListener) listener).imageFromGalleryStarted();
                }
            }
            try {
                if (question.preserveOriginalSize()) {
                    setAnswer(context, uri);
                } else {
                    // scale the Gallery image and then set it as the answer
                    setAnswer(context, ImageCapture.getImageFromGallery(context, uri,
                                    SCALED_IMAGE_EDGE),
                            ImageCapture.getExifOrientation(context, uri));
                }
                for (AnswerListener listener : listeners) {
                    if (listener instanceof ImageAnswerListener) {
                        ((ImageAnswerListener) listener).imageFromGallerySucceeded();
                    }
                }
            } catch (Exception e) {
                FormsLog.logError(context, "ImageAnswer", "setAnswerFromGallery", e);
                for (AnswerListener listener : listeners) {
                    if (listener instanceof ImageAnswerListener) {
                        ((ImageAnswerListener) listener).imageFromGalleryFailed();
                    }
                }
            }
        }
    }

    /**
     * sets the answer to the given bitmap, using the question to determine the save quality
     * @param context Android context
     * @param bitmap bitmap containing new answer
     * @param exifOrientation desired EXIF orientation of saved image; 0 = no change desired
     *  (e.g. {@link android.media.ExifInterface#ORIENTATION_NORMAL}).
     */
    public void setAnswer(Context context, Bitmap bitmap, int exifOrientation) throws IOException {
        // The bitmap must be non-null, because its size is read first; in the import methods a
        // null decode result therefore ends in the failed callback.
        int quality = question.qualityForSize(bitmap.getWidth(), bitmap.getHeight());
        setAnswer(context, bitmap, Bitmap.CompressFormat.JPEG, quality, exifOrientation);
    }

    @Override
    public void parseAnswer(Context context, byte[] data) throws FormException, IOException {
        // Decoded bytes are always saved at quality 100 with no orientation change, whatever the
        // question's settings, and undecodable data raises FormException.
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bm != null) {
            setAnswer(context, bm, Bitmap.CompressFormat.JPEG, 100, 0);
        } else {
            throw new FormException("Failed to decode image answer data");
        }
    }

    @Override
    public ImageQuestionController createController() {
        return new ImageQuestionController(this);
    }

    @Override
    protected String getFileExtension() {
        // Matches the JPEG format that every bitmap path in this class compresses to.
        return "jpg";
    }
}
