/*
 * Runs under Robolectric with native graphics, so bitmaps hold real pixels that the assertions can
 * read. One test draws, clears and erases on a DrawingCaptureView and checks pixels. Another hands
 * a built NV21 preview frame to BarcodeDecoder through the shadow camera and waits for its
 * listener. The last copies a sketch question's extra attributes into a fresh ProtoQuestion to
 * check they survive.
 */
package com.garlelor.android.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.garlelor.android.forms.data.answers.BarcodeDecoder;
import com.garlelor.android.forms.data.questions.BarcodeQuestion;
import com.garlelor.android.forms.data.questions.ProtoQuestion;
import com.garlelor.android.forms.data.questions.Question;
import com.garlelor.android.forms.ui.DrawingCaptureView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules the photo, signature, sketch and barcode answers rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureRulesTest {

    @Test
    public void drawingIsOpaqueClearsAndErasesBackToTheTurnedBackground() {
        DrawingCaptureView view = new DrawingCaptureView(RuntimeEnvironment.getApplication(), null);
        view.setInitialTouchWidth(7.2f);
        // The view is laid out by hand at 100 by 60, since no window measures it here.
        view.layout(0, 0, 100, 60);
        assertTrue(view.isBlank());

        stroke(view);
        assertFalse(view.isBlank());
        Bitmap signature = view.getBitmap();
        // The stroke runs along y = 30, so (50, 30) is inked, while (50, 5), 25 pixels above it,
        // stays white. This shows the drawing has an opaque white ground.
        assertEquals(Color.BLACK, signature.getPixel(50, 30));
        assertEquals(Color.WHITE, signature.getPixel(50, 5));
        view.clear();
        assertTrue(view.isBlank());

        // A background red on the left and blue on the right, stored upside down.
        int[] pixels = new int[10 * 6];
        for (int i = 0; i < pixels.length; i++) {
            // i % 10 is the column in a 10-pixel row, so columns 0 to 4 are red and 5 to 9 are
            // blue.
            pixels[i] = (i % 10 < 5) ? Color.RED : Color.BLUE;
        }
        view.setBackground(Bitmap.createBitmap(pixels, 10, 6, Bitmap.Config.ARGB_8888),
                ExifInterface.ORIENTATION_ROTATE_180);
        stroke(view);
        view.setErasing();
        stroke(view);
        Bitmap sketch = view.getBitmap();
        // Drawing and then erasing along y = 30 reveals the background. The left half, (25, 30),
        // reads blue and the right half, (75, 30), reads red, which shows the background was
        // turned 180 degrees.
        assertEquals(Color.BLUE, sketch.getPixel(25, 30));
        assertEquals(Color.RED, sketch.getPixel(75, 30));
    }

    static void stroke(DrawingCaptureView view) {
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp and draw a level line from x 20 to 80 across the
        // middle of the 60-pixel-high view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 80, 30, 0));
    }

    @Test
    public void upsideDownOneDCodeIsReadFromTheTurnedPreviewFrame() throws Exception {
        ProtoQuestion proto = new ProtoQuestion("code", "/inspection/code");
        proto.addExtraAttribute("BarcodeType", "1D");
        BarcodeDecoder decoder = new BarcodeDecoder(
                (BarcodeQuestion) Question.questionFromType(Question.Type.BARCODE, proto));
        // With a capacity of one, only the first decoded text is kept, and offer never blocks the
        // decoder's thread.
        BlockingQueue<String> decoded = new ArrayBlockingQueue<>(1);
        decoder.addListener(result -> decoded.offer(result.getText()));

        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(640, 480);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        // configure runs after the preview size and format are set. The callback buffer read below
        // is the one it added to the camera.
        decoder.configure(camera);

        // The camera's frame: white luminance, grey chroma, and the code turned 180 degrees.
        // zxing reads each sampled row both ways, so a tall upside-down code is read unturned;
        // this one is 6 rows tall, on rows 234-239, which only the turned frame's sampling meets.
        byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
        // NV21 puts the 640 × 480 = 307,200 luminance bytes first, with the chroma bytes after
        // them.
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        BitMatrix code = new Code128Writer().encode("FORM-42", BarcodeFormat.CODE_128, 400, 6);
        // The code is centred across the row. For example, a 400-pixel-wide code gives left = 120.
        int left = (640 - code.getWidth()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Code row y lands on frame row 239 − y, so row 0 is on 239 and row 5 on 234.
                    // Column x lands on 639 − left − x, so with left = 120, column 0 is at 519.
                    frame[(239 - y) * 640 + 639 - left - x] = 0;
                }
            }
        }
        // The decoder thread makes its handler once it runs; a camera's first frame comes later.
        Thread.sleep(500);
        // The filled buffer is handed to the preview callback as a camera frame would be.
        shadowOf(camera).invokePreviewCallback(frame);
        // poll waits up to ten seconds for the decoder's thread and returns null on timeout, which
        // fails the comparison.
        assertEquals("FORM-42", decoded.poll(10, TimeUnit.SECONDS));
        decoder.destroy();
    }

    @Test
    public void sketchKeepsItsBackgroundResourceWhenStoredAndReloaded() throws Exception {
        ProtoQuestion proto = new ProtoQuestion("plan", "/inspection/plan");
        proto.addExtraAttribute("backgroundResource", "floorplan");
        Question stored = Question.questionFromType(Question.Type.SKETCH, proto);

        ProtoQuestion reloaded = new ProtoQuestion("plan", "/inspection/plan");
        // Every extra attribute the stored question reports is copied into a fresh ProtoQuestion,
        // as a reload would do. The check passes only if backgroundResource is among them.
        for (Map.Entry<String, String> attribute : stored.getExtraAttributes().entrySet()) {
            reloaded.addExtraAttribute(attribute.getKey(), attribute.getValue());
        }
        assertEquals("floorplan", Question.questionFromType(Question.Type.SKETCH, reloaded)
                .getExtraAttributes().get("backgroundResource"));
    }
}
