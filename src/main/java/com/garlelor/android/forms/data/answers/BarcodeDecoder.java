package com.garlelor.android.forms.data.answers;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.Utils;
import com.garlelor.android.forms.data.questions.BarcodeQuestion;

import java.util.Vector;

/**
 * Helper class which decodes barcodes from camera preview frames, trying
 * rotated orientations as needed. It does this asynchronously on a separate
 * decoder thread, notifying listeners when it has results.
 */
public final class BarcodeDecoder implements Camera.PreviewCallback, Camera.AutoFocusCallback {

    /**
     * Number of consecutive decode failures before we force an auto-focus.
     */
    private static final int FAILURES_BEFORE_REFOCUSING = 3;

    /**
     * Objects listening for decode events.
     */
    private Vector<BarcodeDecoderListener> listeners = new Vector<BarcodeDecoderListener>();

    /**
     * Question for which we're decoding.
     */
    private BarcodeQuestion question;

    /**
     * Decoder thread, or null if the decoder has been destroyed and
     * is inert.
     */
    private DecoderThread thread;

    /**
     * Buffer receiving the camera preview frames.
     */
    private byte[] buffer;

    /**
     * Buffer for rotations
     */
    private byte[] rotationBuffer;

    /**
     * Width of the preview.
     */
    private int previewWidth;

    /**
     * Height of the preview.
     */
    private int previewHeight;

    /**
     * The filter area where the image has to be within.
     */
    private Rect filterArea;

    /**
     * Count of how many frames have failed to decode.
     */
    private int decodeFailures;

    /**
     * Whether an auto-focus is in progress.
     */
    private boolean autoFocusUnderway;

    /**
     * Start a new decoding session.
     */
    public BarcodeDecoder(BarcodeQuestion question) {
        this.question = question;
        thread = new DecoderThread();
        thread.start();
    }

    /**
     * Configure the preview callback and buffer.
     */
    public void configure(Camera camera) {
        Camera.Parameters cameraParameters = camera.getParameters();
        Camera.Size sz = cameraParameters.getPreviewSize();
        previewWidth = sz.width;
        previewHeight = sz.height;
        filterArea = question.imageFilterArea(previewWidth, previewHeight);
        int previewFormat = cameraParameters.getPreviewFormat();
        int bitsPerPixel = ImageFormat.getBitsPerPixel(previewFormat);
        // Round the bit count up to whole bytes. For a 12-bit-per-pixel format at 640x480 this
        // gives (640 * 480 * 12 + 7) / 8 = 460800 bytes.
        int bufferSize = (previewWidth * previewHeight * bitsPerPixel + 7) / 8;
        buffer = new byte[bufferSize];
        // Same size as the preview buffer so the rotations can alternate between the two arrays.
        rotationBuffer = new byte[bufferSize];
        camera.setPreviewCallbackWithBuffer(this);
        // Only this one buffer is queued. The camera delivers no further frames until it is handed
        // back with addCallbackBuffer.
        camera.addCallbackBuffer(buffer);
    }

    /**
     * Unconfigure the preview callback and buffer
     */
    public void deconfigure(Camera camera) {
        // This stops preview callbacks only. The decoder thread keeps running until destroy().
        camera.setPreviewCallbackWithBuffer(null);
    }

    /**
     * Stop the decoding session.
     */
    public void destroy() {
        if (thread != null) {
            thread.quit();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Ignored.
            }
            // join() has returned, so no decode runnable can still be touching the buffers.
            // onPreviewFrame also treats a null thread as destroyed.
            thread = null;
            buffer = null;
            rotationBuffer = null;
        }
    }

    /**
     * Add a listener.
     */
    public void addListener(BarcodeDecoderListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener.
     */
    public boolean removeListener(BarcodeDecoderListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public void onPreviewFrame(final byte data[], final Camera camera) {
        // Check if we've been destroyed on the main thread.
        if (thread != null) {
            // Since only one buffer is ever queued, every frame must arrive in it.
            Utils.assertTrue(data == buffer);
            if (autoFocusUnderway) {
                // Re-submit the buffer so we keep getting preview frames
                camera.addCallbackBuffer(buffer);
            } else {
                // Decoding happens on the decoder thread. The buffer is not re-queued until
                // decode() finishes, so no new frame can overwrite data in the meantime.
                thread.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            decode(data, camera);
                        } catch (Exception e) {
                            FormsLog.logErrorLocally("BarcodeDecoder", "onPreviewFrame", e.getClass().getName() + " decoding frame data - camera released on main thread?");
                        }
                    }
                });
                // After three consecutive failed frames, start an auto-focus. Frames that arrive
                // while it is underway are handed straight back without being decoded.
                if (decodeFailures >= FAILURES_BEFORE_REFOCUSING) {
                    autoFocusUnderway = true;
                    camera.autoFocus(this);
                }
            }
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Restart count on autofocus even if it didn't succeed.
        decodeFailures = 0;
        // Resetting the flag here lets frames be posted for decoding again.
        autoFocusUnderway = false;
    }

    private void decode(byte[] data, Camera camera) {
        Result result;
        try {
            if (question.isOneDOnly()) {
                result = decodeOneD(data);
            } else {
                result = decodeTwoD(data);
            }
            if (result != null) {
                // A success breaks the run of failures, so the refocus count starts over.
                decodeFailures = 0;
                for (BarcodeDecoderListener listener : listeners) {
                    listener.decodeSuccessful(result);
                }
            } else {
                decodeFailures++;
            }
        } finally {
            // Re-submit the buffer so we keep getting preview frames
            camera.addCallbackBuffer(buffer);
        }
    }

    private Result decodeOneD(byte[] data) {
        // We only support a horizontally orientated barcode, so portrait is out.
        // Other than that, we assume it could be upside down.
        int filterLeft = filterArea.left;
        int filterTop = filterArea.top;
        int filterWidth = filterArea.width();
        int filterHeight = filterArea.height();
        Result result = null;
        try {
            result = decode(data, previewWidth, previewHeight, filterLeft, filterTop, filterWidth, filterHeight);
        } catch (Exception e) {
            data = rotate180(data, previewWidth, previewHeight);
            // Mirror the filter rectangle on both axes to match the reversed image. With width
            // 640, left 100 and filter width 200, the new left is 640 - 200 - 100 = 340.
            filterLeft = previewWidth - filterWidth - filterLeft;
            filterTop = previewHeight - filterHeight - filterTop;
            try {
                result = decode(data, previewWidth, previewHeight, filterLeft, filterTop, filterWidth, filterHeight);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    private Result decodeTwoD(byte[] data) {
        int dataWidth = previewWidth;
        int dataHeight = previewHeight;
        int filterLeft = filterArea.left;
        int filterTop = filterArea.top;
        int filterWidth = filterArea.width();
        int filterHeight = filterArea.height();
        // The loop tries the frame as delivered, then at 90 and 180 degrees. The last attempt
        // below tries 270 degrees, giving four orientations in all.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                return decode(data, dataWidth, dataHeight, filterLeft, filterTop, filterWidth, filterHeight);
            } catch (Exception ignored) {
                // Rotate for next attempt
                data = rotate90(data, dataWidth, dataHeight);
                // Each 90-degree turn swaps the image's width and height, so the next decode reads
                // the new layout; the filter area turns with the frame.
                int swapper;
                swapper = dataWidth;
                dataWidth = dataHeight;
                dataHeight = swapper;
                swapper = filterLeft;
                filterLeft = dataWidth - filterTop - filterHeight;
                filterTop = swapper;
                swapper = filterWidth;
                filterWidth = filterHeight;
                filterHeight = swapper;
            }
        }
        Result result = null;
        try {
            result = decode(data, dataWidth, dataHeight, filterLeft, filterTop, filterWidth, filterHeight);
        } catch (Exception ignored) {
        }
        return result;
    }

    private Result decode(byte[] data, int dataWidth, int dataHeight, int filterLeft, int filterTop, int filterWidth, int filterHeight) throws NotFoundException, ChecksumException, FormatException {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight, filterLeft, filterTop, filterWidth, filterHeight);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        return question.barcodeReader().decode(bitmap);
    }

    /**
     * Rotates the width * height luminance bytes clockwise; any bytes after them are left as they
     * were. Pixel (row, col) moves to row col, column height - 1 - row. With width 4 and height 2,
     * pixel (0, 0) goes to index 1 * 2 - 0 - 1 = 1.
     */
    private byte[] rotate90(byte[] data, int width, int height) {
        byte[] destinationBuffer;
        // Write into whichever buffer is not the source, so the input is never overwritten while
        // it is being read.
        if (data == buffer) {
            destinationBuffer = rotationBuffer;
        } else {
            destinationBuffer = buffer;
        }
        int inputIndex = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int outputIndex = ((col + 1) * height) - row - 1;
                destinationBuffer[outputIndex] = data[inputIndex++];
            }
        }
        return destinationBuffer;
    }

    private byte[] rotate180(byte[] data, int width, int height) {
        byte[] destinationBuffer;
        if (data == buffer) {
            destinationBuffer = rotationBuffer;
        } else {
            destinationBuffer = buffer;
        }
        for (int i = 0; i < width * height; i++) {
            destinationBuffer[i] = data[width * height - i - 1];
        }
        return destinationBuffer;
    }

    /**
     * Background thread running a looper, so that runnables can be
     * posted to it through a handler.
     */
    class DecoderThread extends Thread {

        /**
         * Handler for the thread - used to relay runnables between threads.
         */
        private Handler handler;

        /**
         * Set up the handler.
         */
        @Override
        public void run() {
            // prepare() must run before the Handler is created, because the Handler binds to the
            // looper of the current thread.
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        }

        /**
         * Queue a runnable to run on this thread.
         */
        void post(Runnable r) {
            handler.post(r);
        }

        /**
         * Quit the looper, exiting the run loop.
         */
        void quit() {
            // Quitting is posted as a message, so runnables already in the queue run before the
            // looper stops. destroy() then waits for that with join().
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myLooper().quit();
                }
            });

        }

    }
}
