/*
 * Draws the viewfinder layered over the camera preview: everything outside the question's filter
 * area is shaded, and red marks show where to aim. The picture is rendered into an offscreen
 * bitmap on the first draw, when the view has its size, and that bitmap is copied to the canvas on
 * every later draw. The question decides the shape. It is a single horizontal line with
 * inward-pointing arrowheads when the question accepts only 1D codes, and otherwise four short
 * edge marks with inward-pointing arrowheads.
 */
package com.garlelor.android.forms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.View;

import com.garlelor.android.forms.data.questions.BarcodeQuestion;

final class BarcodeOverlayView extends View {
    /**
     * Size of the arrowhead edge.
     */
    private static final int ARROW_EDGE = 25;
    /**
     * The darker of the two indicator colors.
     */
    private static final int DARK_INDICATOR_COLOR = 0x7FFF0000;
    /**
     * The lighter of the two indicator colors.
     */
    private static final int LIGHT_INDICATOR_COLOR = 0xBFFF0000;
    /**
     * The color of the background overlay shade.
     */
    private static final int BACKGROUND_SHADE_COLOR = 0xAFE6F3FA;

    /**
     * Cached rendering of the whole overlay; it stays null until the first onDraw.
     */
    private Bitmap overlayBitmap;
    private Paint overlayPaint;
    private BarcodeQuestion question;

    public BarcodeOverlayView(BarcodeQuestion question, Context context) {
        super(context);
        this.question = question;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Built lazily because getWidth and getHeight are still zero at construction time; once
        // built, it is reused for every later draw.
        if (overlayBitmap == null)
            buildOverlay();

        canvas.drawBitmap(overlayBitmap, 0.0f, 0.0f, overlayPaint);
    }

    private void buildOverlay() {
        overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        overlayPaint = new Paint();
        Canvas canvas = new Canvas(overlayBitmap);
        drawViewfinder(canvas);
    }

    private void drawViewfinder(Canvas canvas) {
        // The question supplies the scan rectangle, given the view's width and height.
        Rect areaRect = question.imageFilterArea(getWidth(), getHeight());

        canvas.save();
        // DIFFERENCE clipping limits the shade to everything outside areaRect, leaving the scan
        // area clear. Save and restore drop the clip again so the indicators drawn next are not
        // clipped.
        canvas.clipRect(areaRect, Region.Op.DIFFERENCE);
        canvas.drawColor(BACKGROUND_SHADE_COLOR);
        canvas.restore();

        if (question.isOneDOnly())
            drawOneDIndicatorLine(canvas, areaRect);
        else
            drawTwoDIndicatorEdges(canvas, areaRect);
    }

    private void drawOneDIndicatorLine(Canvas canvas, Rect areaRect) {
        // The line runs across the full width of the area at its vertical middle, with an
        // arrowhead just outside each end pointing inward.
        int centerY = areaRect.centerY();
        Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Draw the red lines.
        paint.setColor(DARK_INDICATOR_COLOR);
        canvas.drawLine(areaRect.left, centerY, areaRect.right, centerY, paint);

        // Draw the triangles.
        paint.setColor(LIGHT_INDICATOR_COLOR);
        canvas.drawPath(rightwardsArrowhead(areaRect.left, centerY), paint);
        canvas.drawPath(leftwardsArrowhead(areaRect.right, centerY), paint);
    }

    private void drawTwoDIndicatorEdges(Canvas canvas, Rect areaRect) {
        // Each edge mark is a third of its edge's length and centred on it. For a 600 by 300 area,
        // lineEdge is 50, so the side marks span centerY ± 50 and the top and bottom marks span
        // centerX ± 100.
        final int lineEdge = areaRect.height() / 6;

        int trackLineTop = areaRect.centerY() - lineEdge;
        int trackLineBottom = areaRect.centerY() + lineEdge;
        int trackLineLeft = areaRect.centerX() - areaRect.width() / 6;
        int trackLineRight = areaRect.centerX() + areaRect.width() / 6;

        Paint paint = new Paint(Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Draw the lines.
        paint.setColor(LIGHT_INDICATOR_COLOR);
        canvas.drawLine(areaRect.left, trackLineTop, areaRect.left, trackLineBottom, paint);
        canvas.drawLine(areaRect.right, trackLineTop, areaRect.right, trackLineBottom, paint);
        canvas.drawLine(trackLineLeft, areaRect.top, trackLineRight, areaRect.top, paint);
        canvas.drawLine(trackLineLeft, areaRect.bottom, trackLineRight, areaRect.bottom, paint);

        paint.setColor(DARK_INDICATOR_COLOR);
        // Each arrowhead sits outside the midpoint of an edge, with its tip touching the edge.
        canvas.drawPath(rightwardsArrowhead(areaRect.left, areaRect.centerY()), paint);
        canvas.drawPath(leftwardsArrowhead(areaRect.right, areaRect.centerY()), paint);
        canvas.drawPath(downwardsArrowhead(areaRect.centerX(), areaRect.top), paint);
        canvas.drawPath(upwardsArrowhead(areaRect.centerX(), areaRect.bottom), paint);
    }

    /**
     * Triangle with its tip at (x, y) and its base ARROW_EDGE / 2 = 12 pixels to the right, so it
     * points left; the other three builders turn the same shape. For x = 100 and y = 50, the
     * corners are (100, 50), (112, 38) and (112, 62).
     */
    private Path leftwardsArrowhead(int x, int y) {
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(x + ARROW_EDGE / 2, y - ARROW_EDGE / 2);
        path.lineTo(x + ARROW_EDGE / 2, y + ARROW_EDGE / 2);
        path.close();
        return path;
    }

    private Path rightwardsArrowhead(int x, int y) {
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(x - ARROW_EDGE / 2, y - ARROW_EDGE / 2);
        path.lineTo(x - ARROW_EDGE / 2, y + ARROW_EDGE / 2);
        path.close();
        return path;
    }

    private Path downwardsArrowhead(int x, int y) {
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(x - ARROW_EDGE / 2, y - ARROW_EDGE / 2);
        path.lineTo(x + ARROW_EDGE / 2, y - ARROW_EDGE / 2);
        path.close();
        return path;
    }

    private Path upwardsArrowhead(int x, int y) {
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(x - ARROW_EDGE / 2, y + ARROW_EDGE / 2);
        path.lineTo(x + ARROW_EDGE / 2, y + ARROW_EDGE / 2);
        path.close();
        return path;
    }
}
