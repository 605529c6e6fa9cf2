package com.garlelor.android.forms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

public class DrawingCaptureView extends View {
    public DrawingCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        throw new UnsupportedOperationException("not written yet");
    }

    public void setInitialTouchWidth(float width) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setDrawing(int color) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setErasing() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void clear() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setBackground(Bitmap background, int exifOrientation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isBlank() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Bitmap getBitmap() {
        throw new UnsupportedOperationException("not written yet");
    }
}
