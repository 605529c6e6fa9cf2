/*
 * Shared base for image questions that reads the PreserveOriginalSize and CameraOnly flags at
 * construction. It uses them to choose a compression quality from the picture's pixel count, and
 * always writes both flags back into the extra attributes.
 */
package com.garlelor.android.forms.data.questions;

import java.util.HashMap;

abstract class ImageQuestionBase extends Question {
    public static final String PRESERVE_ORIGINAL_ATTRIBUTE_NAME = "PreserveOriginalSize";
    public static final String CAMERA_ONLY_ATTRIBUTE_NAME = "CameraOnly";
    private boolean preserveOriginalSize;
    private boolean cameraOnly;

    ImageQuestionBase(ProtoQuestion protoQuestion) {
        super(protoQuestion);
        preserveOriginalSize = getBooleanAttribute(protoQuestion, PRESERVE_ORIGINAL_ATTRIBUTE_NAME);
        cameraOnly = getBooleanAttribute(protoQuestion, CAMERA_ONLY_ATTRIBUTE_NAME);
    }


    public boolean preserveOriginalSize() {
        return preserveOriginalSize;
    }


    public boolean cameraOnly() {
        return cameraOnly;
    }


    /**
     * Returns 100 when the original must be kept; otherwise returns 90 for at most 1024*768 =
     * 786432 pixels and 70 above that. For example, 1024x768 gives 90 and 1920x1080 (2073600
     * pixels) gives 70.
     */
    public int qualityForSize(int width, int height) {
        if (preserveOriginalSize) {
            return 100;
        }
        return ((width * height) <= (1024*768))?90:70;
    }


    /**
     * Both keys are written even when false, unlike the Barcode and Email variants, which add
     * nothing when unset.
     */
    @Override
    public HashMap<String, String> getExtraAttributes() {
        HashMap<String, String> attrs = getNonNullExtraAttributes();
        attrs.put(PRESERVE_ORIGINAL_ATTRIBUTE_NAME, Boolean.toString(preserveOriginalSize));
        attrs.put(CAMERA_ONLY_ATTRIBUTE_NAME, Boolean.toString(cameraOnly));
        return attrs;
    }


    /**
     * Parses with Boolean.parseBoolean, so only "true" in any case counts and a missing attribute
     * is false.
     */
    private boolean getBooleanAttribute(ProtoQuestion protoQuestion, String attributeName) {
        String value = protoQuestion.getExtraAttribute(attributeName);
        return Boolean.parseBoolean(value);
    }
}
