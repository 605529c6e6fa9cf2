/*
 * SurfaceView that shows the live camera preview and lends the open camera to a BarcodeDecoder.
 * Opening waits for the surface: startFeed does nothing until surfaceCreated has run. A call from
 * the activity's onResume before that returns true, and the camera is then opened by the
 * surfaceChanged that follows. Each surface change closes and reopens the camera, and
 * surfaceDestroyed or stopFeed releases it, so the camera field holds at most one Camera.
 */
package com.garlelor.android.forms.ui;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.data.answers.BarcodeDecoder;

import java.util.List;

final class CameraFeedView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Camera preview size to target, in total pixels.
     */
    private static final int IDEAL_PREVIEW_SIZE = 384000;
    /**
     * Expected to be set before the feed starts, since startFeed and stopFeed use it without
     * checking.
     */
    private BarcodeDecoder decoder;
    private boolean surfaceIsCreated;
    private Camera camera;

    public CameraFeedView(Context context) {
        this(context, null, 0);
    }

    public CameraFeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // PUSH_BUFFERS is needed for camera preview surfaces on old Android releases and is
        // ignored by newer ones.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void setDecoder(BarcodeDecoder decoder) {
        this.decoder = decoder;
    }

    /**
     * Returns true without opening anything when the surface is not created yet or the camera is
     * already open. On an exception the camera is released, the field cleared and false returned.
     */
    public boolean startFeed() {
        if (surfaceIsCreated && camera == null) {
            try {
                camera = Camera.open();
                camera.setPreviewDisplay(getHolder());
                configureCameraParameters();
                decoder.configure(camera);
                camera.startPreview();
            } catch (Exception ex) {
                FormsLog.logError(getContext(), "CameraFeedView", "startFeed", ex);
                if (camera != null) {
                    camera.release();
                }
                camera = null;
                return false;
            }
        }

        return true;
    }

    public void stopFeed() {
        if (camera != null) {
            // The order is: stop the preview, let the decoder undo its configuration, then release
            // the camera and clear the field so startFeed can reopen it.
            camera.stopPreview();
            decoder.deconfigure(camera);
            camera.release();
            camera = null;
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        surfaceIsCreated = true;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarting picks up the new surface dimensions. On the first change after creation,
        // stopFeed has nothing to do and this is where the camera opens.
        stopFeed();
        startFeed();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        stopFeed();
        surfaceIsCreated = false;
    }

    private void configureCameraParameters() {
        Camera.Parameters parameters = camera.getParameters();

        // Choose the preview size that is closest to the ideal total pixel size.
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // Assumes at least one supported size. With the 384000 target, 640x480 is 307200, which is
        // 76800 away, while 800x480 is 384000, which is 0 away and wins. A later size replaces the
        // best only when strictly closer, so ties keep the earlier entry.
        Camera.Size bestSize = sizes.get(0);
        for (int i = 1; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
                int distance = (size.width * size.height) - IDEAL_PREVIEW_SIZE;
                int bestDistance = (bestSize.width * bestSize.height) - IDEAL_PREVIEW_SIZE;
                if (Math.abs(distance) < Math.abs(bestDistance))
                    bestSize = size;
        }
        parameters.setPreviewSize(bestSize.width, bestSize.height);

        // Set the flash mode to automatic, if it is supported.
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null) {
            // Auto flash and auto focus are chosen only if listed; otherwise the camera's defaults
            // stay.
            for (String mode : modes) {
                if (Camera.Parameters.FLASH_MODE_AUTO.equals(mode)) {
                    parameters.setFlashMode(mode);
                    break;
                }
            }
        }

        // Set the focus mode to automatic, if it is supported.
        modes = parameters.getSupportedFocusModes();
        if (modes != null) {
            for (String mode : modes) {
                if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode)) {
                    parameters.setFocusMode(mode);
                    break;
                }
            }
        }

        camera.setParameters(parameters);
    }
}
