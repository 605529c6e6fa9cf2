package com.garlelor.android.forms.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

public final class ImageCapture {
    public static boolean hasCamera(Context context) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Intent intentForImageFromCamera(String cachedFileName, Context context) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Intent intentForImageFromGallery() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getMaxScreenEdge(Context context) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Bitmap decodeBitmapToSize(String path, int maxEdge) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getExifOrientation(String path) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getExifOrientation(Context context, Uri uri) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Bitmap getImageFromGallery(Context context, Uri uri, int maxEdge) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void showStorageAccessFailed(Context context) {
        throw new UnsupportedOperationException("not written yet");
    }
}
