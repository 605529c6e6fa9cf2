/*
 * Keeps the user's strokes in an offscreen ARGB layer the size of the view. It composes the white
 * page, the background and that layer both for the screen and for getBitmap. Touch events draw
 * into the layer through strokesCanvas with the current pen, and the pen's transfer mode tells
 * drawing from erasing. onSizeChanged must have run before any touch is taken, and shared state is
 * only reached under one lock while invalidate calls stay outside it.
 */
package com.garlelor.android.forms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * View on which the user draws with a finger: a signature, or a sketch over an optional
 * background picture. The strokes are kept in a transparent layer over a white page and the
 * background, so the eraser shows the background again. getBitmap is called from a pool thread,
 * so the layer and the background are changed and read under a lock.
 */
public class DrawingCaptureView extends View {
    /**
     * The eraser is this many times as wide as the pen.
     */
    private static final float ERASER_WIDTH_FACTOR = 8;

    /**
     * Guards strokes, strokesCanvas, background, blank and the last touch point between the UI
     * thread and the thread calling getBitmap.
     */
    private final Object lock = new Object();
    private final Paint pen = new Paint();
    /**
     * Filtering smooths the background when compose scales it to fit.
     */
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * The strokes layer, the size of the view; null until the view has a size.
     */
    private Bitmap strokes;
    private Canvas strokesCanvas;
    private Bitmap background;
    /**
     * Pen width in pixels.
     */
    private float touchWidth;
    /**
     * True until a pen stroke is drawn after the last clear; erasing doesn't count.
     */
    private boolean blank = true;
    /**
     * End of the stroke so far; lineTo joins each new touch point to it and then moves it.
     */
    private float lastX;
    private float lastY;

    public DrawingCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pen.setAntiAlias(true);
        pen.setColor(Color.BLACK);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * @param width the pen width in density-independent pixels
     */
    public void setInitialTouchWidth(float width) {
        // Converts to pixels: 3 dp at density 2 gives a 6 px pen and, with the factor of 8, a 48
        // px eraser.
        touchWidth = width * getResources().getDisplayMetrics().density;
        pen.setStrokeWidth(touchWidth);
    }

    public void setDrawing(int color) {
        // A null transfer mode is what onTouchEvent tests to count strokes as drawing again.
        pen.setXfermode(null);
        pen.setColor(color);
        pen.setStrokeWidth(touchWidth);
    }

    public void setErasing() {
        // CLEAR makes the touched layer pixels transparent, so compose shows the background or the
        // white page beneath.
        pen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        pen.setStrokeWidth(touchWidth * ERASER_WIDTH_FACTOR);
    }

    /**
     * Removes the strokes; the background stays.
     */
    public void clear() {
        synchronized (lock) {
            if (strokes != null) {
                strokes.eraseColor(Color.TRANSPARENT);
            }
            blank = true;
        }
        invalidate();
    }

    /**
     * @param background picture drawn under the strokes, fitted to the view; null for none
     * @param exifOrientation its EXIF orientation, by which it is turned upright; 0 for none
     */
    public void setBackground(Bitmap background, int exifOrientation) {
        // Turning the picture upright may build a new bitmap, so that work is done before taking
        // the lock.
        Bitmap upright = (background == null) ? null : ImageCapture.applyExifOrientation(background, exifOrientation);
        synchronized (lock) {
            this.background = upright;
        }
        invalidate();
    }

    public boolean isBlank() {
        synchronized (lock) {
            return blank;
        }
    }

    /**
     * @return a copy of the drawing as shown, opaque; called off the UI thread
     */
    public Bitmap getBitmap() {
        synchronized (lock) {
            // ARGB_8888 bitmap the size of the strokes layer; compose paints it white first, so no
            // pixel stays transparent.
            Bitmap bitmap = Bitmap.createBitmap(strokes.getWidth(), strokes.getHeight(), Bitmap.Config.ARGB_8888);
            compose(new Canvas(bitmap));
            return bitmap;
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A zero size keeps the old layer, so nothing is lost while the view is laid out with no
        // room.
        if (width > 0 && height > 0) {
            Bitmap resized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resized);
            synchronized (lock) {
                // Strokes already drawn are kept at the same place.
                if (strokes != null) {
                    // A smaller view cuts off strokes beyond its new edges; a larger one adds
                    // transparent space to the right and below.
                    canvas.drawBitmap(strokes, 0, 0, null);
                }
                strokes = resized;
                strokesCanvas = canvas;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (lock) {
            compose(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before the layer exists declines the gesture, so its later events don't
        // come here.
        if (strokes == null) {
            return false;
        }
        synchronized (lock) {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // Drawing a point lets a tap leave a dot even if the finger never moves.
                strokesCanvas.drawPoint(lastX, lastY, pen);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Batched historical points are joined in order before the current one, so a fast
                // stroke follows every sampled position instead of one straight chord.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                lineTo(event.getX(), event.getY());
                break;
            default:
                // Other actions, such as extra pointers, are taken but neither draw nor change
                // blank.
                return true;
            }
            // Only a null transfer mode, whether never set or reset by setDrawing, marks the
            // drawing as not blank.
            if (pen.getXfermode() == null) {
                blank = false;
            }
        }
        invalidate();
        return true;
    }

    private void lineTo(float x, float y) {
        strokesCanvas.drawLine(lastX, lastY, x, y, pen);
        lastX = x;
        lastY = y;
    }

    /**
     * Draws the white page, the background fitted and centred, and the strokes. Called with the
     * lock held.
     */
    private void compose(Canvas canvas) {
        // White goes first, so erased or untouched parts read as white page in getBitmap.
        canvas.drawColor(Color.WHITE);
        if (strokes == null) {
            return;
        }
        int width = strokes.getWidth();
        int height = strokes.getHeight();
        if (background != null) {
            // Fits the whole picture: a 2000 by 1000 background in a 1000 by 800 view gets scale
            // 0.5, is drawn 1000 by 500, and is centred with a top of 150.
            float scale = Math.min((float) width / background.getWidth(), (float) height / background.getHeight());
            float left = (width - background.getWidth() * scale) / 2;
            float top = (height - background.getHeight() * scale) / 2;
            RectF destination = new RectF(left, top, width - left, height - top);
            canvas.drawBitmap(background, null, destination, bitmapPaint);
        }
        canvas.drawBitmap(strokes, 0, 0, null);
    }
}
