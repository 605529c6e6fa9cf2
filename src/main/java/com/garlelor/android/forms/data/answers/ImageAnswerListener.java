package com.garlelor.android.forms.data.answers;

/**
 * additional listening for changes to data models involving image answers
 *
 */
public interface ImageAnswerListener extends AnswerListener {
    /**
     * called when answer from camera is being processed
     */
    void imageFromCameraStarted();

    /**
     * called when answer from gallery is being processed
     */
    void imageFromGalleryStarted();

    /**
     * called when camera image has been successfully applied to answer
     */
    void imageFromCameraSucceeded();

    /**
     * called when gallery image has been successfully applied to answer
     */
    void imageFromGallerySucceeded();

    /**
     * called when camera image has not been applied to answer
     */
    void imageFromCameraFailed();

    /**
     * called when gallery image has not been applied to answer
     */
    void imageFromGalleryFailed();
}
