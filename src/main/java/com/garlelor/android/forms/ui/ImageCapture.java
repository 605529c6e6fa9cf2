/*
 * Static helpers that build intents for the camera and the gallery, and turn the resulting files
 * or content URIs into bitmaps no larger than a given edge. Decoding takes two passes: a
 * bounds-only pass picks a power-of-two sample size, the real decode uses it, and scaleToSize
 * trims the rest. EXIF orientation is read separately and applied with applyExifOrientation. A
 * failed decode surfaces as an IOException, while missing EXIF data reads as orientation 0.
 */
package com.garlelor.android.forms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.WindowManager;

import com.garlelor.android.forms.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for getting pictures from the camera and the gallery, and for decoding them to a size
 * and an orientation fit to show.
 */
public final class ImageCapture {
    /**
     * Authority of the file provider declared in the manifest. It lets the camera app write into
     * this app's private files, which it cannot reach by a file path.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.garlelor.android.forms.fileprovider";

    public static boolean hasCamera(Context context) {
        // FEATURE_CAMERA reports a camera facing away from the screen.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * The camera app writes the picture to context.getFileStreamPath(cachedFileName). Returns null
     * when no app can take a picture.
     */
    public static Intent intentForImageFromCamera(String cachedFileName, Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Checked before the file is touched, so when no camera app exists an earlier picture is
        // left in place.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        File file = context.getFileStreamPath(cachedFileName);
        // An earlier picture is removed, so a camera that writes nothing leaves the file empty
        // rather than handing back the last picture again.
        file.delete();
        // A content URI from the file provider names the file, and the write grant lets the
        // receiving camera app write through it.
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public static Intent intentForImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // OPENABLE limits the picker to items that openInputStream can read as a stream, which
        // getImageFromGallery relies on.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    public static int getMaxScreenEdge(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The larger of width and height is the same in either orientation, so rotating the device
        // doesn't change the result.
        return Math.max(display.getWidth(), display.getHeight());
    }

    /**
     * Decodes the image file so that its longer edge is at most maxEdge pixels.
     */
    public static Bitmap decodeBitmapToSize(String path, int maxEdge) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, maxEdge);
        options.inJustDecodeBounds = false;
        // A null from a failed decode reaches scaleToSize, which turns it into an IOException.
        return scaleToSize(BitmapFactory.decodeFile(path, options), maxEdge);
    }

    /**
     * Reads the image the gallery picked so that its longer edge is at most maxEdge pixels.
     */
    public static Bitmap getImageFromGallery(Context context, Uri uri, int maxEdge) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream stream = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(stream, null, options);
        } finally {
            stream.close();
        }
        options.inSampleSize = sampleSize(options, maxEdge);
        options.inJustDecodeBounds = false;
        // The bounds pass consumed the first stream, so the URI is opened again for the real
        // decode.
        stream = context.getContentResolver().openInputStream(uri);
        try {
            return scaleToSize(BitmapFactory.decodeStream(stream, null, options), maxEdge);
        } finally {
            stream.close();
        }
    }

    /**
     * @return the image's ExifInterface.TAG_ORIENTATION, or 0 when it has none or can't be read
     */
    public static int getExifOrientation(String path) {
        try {
            // A missing tag yields the default 0, which applyExifOrientation treats as no turn.
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * @return the picked image's ExifInterface.TAG_ORIENTATION, or 0 when it has none or can't be
     * read (before Android 7 EXIF can only be read from a file path)
     */
    public static int getExifOrientation(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            try {
                return new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            // Any failure, not only an IOException, falls back to 0.
            return 0;
        }
    }

    /**
     * Called from pool threads, with a screen that may be gone by the time the alert could show;
     * then nothing is shown.
     */
    public static void showStorageAccessFailed(final Context context) {
        BaseActivity.queueOnUiThread(new Runnable() {
            public void run() {
                // Checked when the runnable runs rather than when it is queued, because the
                // activity may have started finishing in between.
                if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.image_capture_storage_access_failed_title);
                builder.setMessage(R.string.image_capture_storage_access_failed_message);
                builder.setPositiveButton(R.string.image_capture_storage_access_failed_button, null);
                builder.show();
            }
        });
    }

    /**
     * Turns the bitmap upright as its EXIF orientation says; 0 or ORIENTATION_NORMAL leaves it
     * as it is.
     */
    static Bitmap applyExifOrientation(Bitmap bitmap, int exifOrientation) {
        Matrix matrix = new Matrix();
        // The quarter turns swap width and height: a 4000 by 3000 bitmap with ROTATE_90 comes back
        // 3000 by 4000.
        switch (exifOrientation) {
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            matrix.setScale(-1, 1);
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            matrix.setRotate(180);
            break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            matrix.setScale(1, -1);
            break;
        case ExifInterface.ORIENTATION_TRANSPOSE:
            matrix.setRotate(90);
            matrix.postScale(-1, 1);
            break;
        case ExifInterface.ORIENTATION_ROTATE_90:
            matrix.setRotate(90);
            break;
        case ExifInterface.ORIENTATION_TRANSVERSE:
            matrix.setRotate(-90);
            matrix.postScale(-1, 1);
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            matrix.setRotate(270);
            break;
        default:
            // Unknown values, 0 and ORIENTATION_NORMAL return the very same bitmap, not a copy.
            return bitmap;
        }
        // createBitmap places the transformed image at the origin, so a negative scale or a
        // rotation needs no extra translation; filtering smooths the result.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The largest power of two that keeps the decoded image's longer edge at least maxEdge, so
     * scaleToSize only ever shrinks it further.
     */
    private static int sampleSize(BitmapFactory.Options bounds, int maxEdge) {
        // With a 4000 pixel edge and maxEdge 1000 the loop reaches 4, since 4000 / 8 = 500 falls
        // below 1000; with 3000 it stops at 2, leaving 1500 for scaleToSize.
        int edge = Math.max(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        while (edge / (sampleSize * 2) >= maxEdge) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap scaleToSize(Bitmap bitmap, int maxEdge) throws IOException {
        if (bitmap == null) {
            throw new IOException("image could not be decoded");
        }
        int edge = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (edge <= maxEdge) {
            return bitmap;
        }
        // Both edges shrink by maxEdge / edge: 1500 by 1000 with maxEdge 1000 gives 1000 by 666,
        // and the floor of 1 keeps a 5000 by 2 image from a zero height.
        int width = Math.max(1, bitmap.getWidth() * maxEdge / edge);
        int height = Math.max(1, bitmap.getHeight() * maxEdge / edge);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
