/*
 * Answers the example form's photo, signature, sketch and badge questions end to end under
 * Robolectric with native graphics, against a stub forms server started for each test. setUp
 * registers a camera feature and a resolvable image-capture intent, then joins the demo
 * organization and opens the form. The tests play the other apps themselves: takePhoto writes a
 * JPEG to the URI the capture intent asked for, the gallery is a registered content stream, and
 * scan fills the camera's preview buffer with an NV21 frame. Results are checked by viewing the
 * picture at an expected size. They are also checked by matching each stored answer file against
 * the base64 element in the instance the server receives after send.
 */
package com.garlelor.android.forms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.garlelor.android.forms.data.FormStore;
import com.garlelor.android.forms.net.ServerConnector;
import com.garlelor.android.forms.ui.DrawingCaptureView;
import com.garlelor.android.forms.ui.FormCompletionActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.FormsServer;

/**
 * The photo, signature, sketch and barcode questions of the example form, answered on the app's
 * screens with the camera app, the gallery and the camera's preview frames played here, and sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureScreensTest {
    /**
     * Question titles as the form shows them; host.question and host.click take these to find the
     * question's view.
     */
    private static final String PHOTO = "Photo";
    private static final String SIGNATURE = "Signature";
    private static final String SKETCH = "Mark the plan";
    private static final String BADGE = "Visitor badge";

    private FormsServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Started on port 0 and reached only through getUrl, so each test uses whatever address
        // the server reports.
        server = FormsServer.start(0, new File("stubs/server/data"));
        host = new AppHost(server.getUrl());
        // The device's camera, and its camera app that takes pictures for other apps.
        PackageManager packages = host.app.getPackageManager();
        // The feature flag and an activity resolving ACTION_IMAGE_CAPTURE let the camera buttons
        // start another app here; the started intent is only recorded in host.otherApps, and
        // takePhoto answers it.
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(packages).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                camera);
        // Every test begins on the open form, after the camera is registered.
        openForm();
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next setUp starts a fresh server.
        server.stop();
    }

    @Test
    public void photoFromTheCameraAndTheGalleryIsViewedAndSent() throws Exception {
        // The camera photo is stored 40 wide and 30 high with a 90-degree EXIF rotation, so the
        // viewer must show it 30x40: the answer applies the orientation.
        host.click(PHOTO, R.id.ImageAnswerCameraButton);
        takePhoto(photo(40, 30, ExifInterface.ORIENTATION_ROTATE_90));
        // The view button turns visible only once the answer exists, so waiting on it covers the
        // asynchronous save.
        host.await(() -> host.question(PHOTO).findViewById(R.id.ImageAnswerViewButton).getVisibility()
                == View.VISIBLE);
        assertViewed(PHOTO, R.id.ImageAnswerViewButton, 30, 40);

        host.click(PHOTO, R.id.ImageAnswerGalleryButton);
        assertEquals(Intent.ACTION_GET_CONTENT, lastOtherApp().getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] photo = photo(60, 20, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(photo));
        // The answer is made on a pool thread, while the question shows its progress dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        host.answerOtherApp(Activity.RESULT_OK, new Intent().setData(picked));
        // The dialog captured before answering tells the new progress dialog from older ones; once
        // a different dialog exists and no longer shows, the pool thread has finished.
        host.await(() -> ShadowDialog.getLatestDialog() != before
                && !ShadowDialog.getLatestDialog().isShowing());
        // A 60x20 photo with normal orientation keeps its size, replacing the camera answer.
        assertViewed(PHOTO, R.id.ImageAnswerViewButton, 60, 20);

        // The stored answer file must reach the server byte for byte, as the element's base64
        // text.
        byte[] answer = answerFile("photo");
        assertArrayEquals(answer, sentFile(send(), "photo"));
    }

    @Test
    public void signatureAndSketchAreDrawnSavedViewedAndSent() throws Exception {
        DrawingCaptureView signature = draw(SIGNATURE, R.id.SignatureAnswerCaptureButton,
                R.id.SignatureAnswerCaptureView);
        save(R.id.SignatureAnswerSaveButton);
        // Viewed, then cleared: a blank signature saved takes the answer away.
        assertViewed(SIGNATURE, R.id.SignatureAnswerViewButton, signature.getWidth(),
                signature.getHeight());
        // Capturing again and clearing before saving must hide the view button, which proves a
        // blank drawing removes the answer.
        host.click(SIGNATURE, R.id.SignatureAnswerCaptureButton);
        host.click(R.id.SignatureAnswerClearButton);
        save(R.id.SignatureAnswerSaveButton);
        assertEquals(View.GONE,
                host.question(SIGNATURE).findViewById(R.id.SignatureAnswerViewButton).getVisibility());
        // Drawn once more so the sent instance carries a signature.
        draw(SIGNATURE, R.id.SignatureAnswerCaptureButton, R.id.SignatureAnswerCaptureView);
        save(R.id.SignatureAnswerSaveButton);

        host.click(SKETCH, R.id.SketchAnswerCaptureButton);
        DrawingCaptureView sketch =
                (DrawingCaptureView) host.front().findViewById(R.id.SketchAnswerCaptureView);
        // Taken before any stroke, so it is the background the eraser must bring back.
        Bitmap plan = sketch.getBitmap();
        // The floor plan fills the width; its grey middle wall runs down through the middle.
        assertEquals(Color.rgb(0x66, 0x66, 0x66),
                plan.getPixel(plan.getWidth() / 2 + 2, plan.getHeight() / 2));
        // Each pair is a menu item and the colour it paints; the pixel at (50, 30) is checked,
        // which the shared stroke from CaptureRulesTest must cross.
        int[][] pens = {{R.id.WhitePenMenuItem, Color.WHITE}, {R.id.RedPenMenuItem, Color.RED},
                {R.id.GreenPenMenuItem, Color.GREEN}, {R.id.BlackPenMenuItem, Color.BLACK}};
        for (int[] pen : pens) {
            menu(pen[0]);
            CaptureRulesTest.stroke(sketch);
            assertEquals(pen[1], sketch.getBitmap().getPixel(50, 30));
        }
        menu(R.id.EraserMenuItem);
        CaptureRulesTest.stroke(sketch);
        // Erasing restores the floor plan's own pixel, not white.
        assertEquals(plan.getPixel(50, 30), sketch.getBitmap().getPixel(50, 30));
        // A photo from the camera in place of the floor plan.
        menu(R.id.OpenCameraMenuItem);
        takePhoto(photo(40, 30, ExifInterface.ORIENTATION_NORMAL));
        // The blue photo now fills the canvas; blue above 200 and red below 50 allow for JPEG
        // error, and the hex value is the failure message.
        int middle = sketch.getBitmap().getPixel(sketch.getWidth() / 2, sketch.getHeight() / 2);
        assertTrue(Integer.toHexString(middle), Color.blue(middle) > 200 && Color.red(middle) < 50);
        save(R.id.SketchAnswerSaveButton);
        // The saved sketch keeps the canvas size, not the 40x30 photo's.
        assertViewed(SKETCH, R.id.SketchAnswerViewButton, sketch.getWidth(), sketch.getHeight());

        // Both files are read before one send, whose instance must carry both.
        byte[] signed = answerFile("signature");
        byte[] sketched = answerFile("marked_plan");
        String sent = send();
        assertArrayEquals(signed, sentFile(sent, "signature"));
        assertArrayEquals(sketched, sentFile(sent, "marked_plan"));
    }

    @Test
    public void badgeIsTypedClearedAndScannedInOneDUpsideDownAndInTwoD() throws Exception {
        host.answer("Visitors", "2");
        EditText badge = (EditText) host.question(BADGE).findViewById(R.id.BarcodeAnswerText);
        View clear = host.question(BADGE).findViewById(R.id.BarcodeAnswerClearButton);
        // Typed text shows the clear button once the UI settles; clearing empties the field and
        // hides the button again.
        badge.setText("V-7");
        host.settle();
        assertEquals(View.VISIBLE, clear.getVisibility());
        host.click(BADGE, R.id.BarcodeAnswerClearButton);
        assertEquals("", badge.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());

        String link = "https://example.com/badge/7";
        // A 200x200 QR code is read the right way up, then a 400x100 Code 128 upside down, then
        // another the right way up; each scan replaces the text, so only the last value is sent.
        scan(new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 200, 200), false);
        assertEquals(link, badge.getText().toString());
        scan(new Code128Writer().encode("FORM-42", BarcodeFormat.CODE_128, 400, 100), true);
        assertEquals("FORM-42", badge.getText().toString());
        scan(new Code128Writer().encode("V-0042", BarcodeFormat.CODE_128, 400, 100), false);
        assertEquals("V-0042", badge.getText().toString());
        String sent = send();
        assertTrue(sent, sent.contains("<badge>V-0042</badge>"));
    }

    // ---- Playing the camera app, the gallery and the camera

    /** A photo as a camera stores it: a blue JPEG with its EXIF orientation. */
    private byte[] photo(int width, int height, int orientation) throws Exception {
        // Written to a temporary file in the app's cache because ExifInterface edits a file path;
        // the orientation tag is saved after compressing, then the whole file is returned.
        File file = File.createTempFile("photo", ".jpg", host.app.getCacheDir());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Pure blue, so the sketch test can recognise the photo by colour.
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    /** Plays the camera app asked for a picture: it writes it where the app said, and returns. */
    private void takePhoto(byte[] photo) throws Exception {
        // The last started intent must be the capture request; its EXTRA_OUTPUT URI is where the
        // app expects the picture.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, lastOtherApp().getAction());
        Uri output = lastOtherApp().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = host.app.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        // No result intent is needed: the picture is already at the URI the app gave.
        host.answerOtherApp(Activity.RESULT_OK, null);
    }

    private Intent lastOtherApp() {
        // The most recently started intent; an empty list throws.
        return host.otherApps.get(host.otherApps.size() - 1);
    }

    /**
     * Scans the code, in the middle of the preview frame and upside down if asked, on the badge
     * question's camera screen; back on the form once it is read.
     */
    private void scan(BitMatrix code, boolean upsideDown) throws Exception {
        host.click(BADGE, R.id.BarcodeAnswerScanButton);
        // The device makes the preview surface, on which the app opens the camera.
        ViewGroup content = (ViewGroup) host.front().findViewById(android.R.id.content);
        SurfaceView feed = (SurfaceView) content.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(feed).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        surface.emitSurfaceChanged(PixelFormat.OPAQUE, 480, 640);
        // Read from the view by reflection, so it depends on that field name staying "camera".
        Camera camera = ReflectionHelpers.getField(feed, "camera"); // the one the app opened

        // The camera's 640x480 NV21 frame, in the buffer the app handed it: white luminance, grey
        // chroma, and the code; turning the luminance plane 180 degrees reverses it.
        byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
        // The first 640 × 480 = 307200 bytes are the luminance plane, set white; the rest is
        // chroma, set to the neutral 128.
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        // Centred: a 200x200 QR code starts at (220, 140), a 400x100 Code 128 at (120, 190).
        int left = (640 - code.getWidth()) / 2;
        int top = (480 - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    int at = (top + y) * 640 + left + x;
                    // The luminance index at = row × 640 + column; 307199 − at equals (479 − row)
                    // × 640 + (639 − column), the pixel turned 180 degrees, so only dark modules
                    // move and the chroma stays untouched.
                    frame[upsideDown ? 640 * 480 - 1 - at : at] = 0;
                }
            }
        }
        // The decoder thread makes its handler once it runs; a camera's first frame comes later.
        Thread.sleep(500);
        // Delivering the filled buffer as a frame; the scan is done once the form screen is in
        // front again.
        shadowOf(camera).invokePreviewCallback(frame);
        host.await(() -> host.front() instanceof FormCompletionActivity);
    }

    // ---- The form's screens

    /** Joins the example organization, which approves at once, and opens its form. */
    private void openForm() throws Exception {
        host.launch();
        host.join("Jo", "demo");
        // The forms list fills from the server, and its first item is enabled only once the form
        // is ready, so both are awaited before clicking it.
        host.await(() -> host.front() instanceof TabActivity && forms().getCount() > 0
                && forms().getAdapter().isEnabled(0));
        forms().performItemClick(null, 0, 0);
        host.settle();
    }

    private ListView forms() {
        // The current tab's view is the forms list; the cast fails on any other screen.
        return (ListView) ((TabActivity) host.front()).getTabHost().getCurrentView();
    }

    /** Opens the drawing screen from the question and draws a stroke across it. */
    private DrawingCaptureView draw(String title, int captureButton, int canvas) {
        host.click(title, captureButton);
        DrawingCaptureView view = (DrawingCaptureView) host.front().findViewById(canvas);
        // The stroke is drawn on the returned view, which callers reuse for size checks.
        CaptureRulesTest.stroke(view);
        return view;
    }

    /** Saves on the drawing screen, which closes once the answer is saved on a pool thread. */
    private void save(int saveButton) throws Exception {
        host.click(saveButton);
        // Waiting for the form screen is how the pool-thread save is known to be done.
        host.await(() -> host.front() instanceof FormCompletionActivity);
    }

    /** Views the question's picture, which must show at this size, and comes back. */
    private void assertViewed(String title, int viewButton, int width, int height) {
        host.click(title, viewButton);
        ImageView image = (ImageView) host.front().findViewById(R.id.ImageViewImage);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Compared as "WxH" text so a failure shows both sizes at once.
        assertEquals(width + "x" + height, shown.getWidth() + "x" + shown.getHeight());
        host.back();
    }

    /** The file of the answer the form holds to this question. */
    private static byte[] answerFile(String id) throws Exception {
        // For a file answer, the savable answer is the stored file's path.
        String path = FormStore.getInstance().getActiveSubmission().getAnswer("/site_visit/" + id)
                .getSavableAnswer();
        return Files.readAllBytes(Paths.get(path));
    }

    /** Gives the required answers, sends, and returns the instance the server received. */
    private String send() throws Exception {
        // The inspector and the name in the sign-off repeat are required before the form sends.
        host.answer("Inspector", "Ann");
        host.click("Sign-off", R.id.SubformAnswerOpenButton);
        host.answer("Name", "Ann");
        host.click(R.id.RepeatDoneButton);
        host.click(R.id.FormCompletionSendButton);
        String client = ServerConnector.getClientID(host.app);
        // Submissions are kept per client ID; exactly one must arrive, and it is returned.
        host.await(() -> server.getSubmissions(client).size() == 1);
        return server.getSubmissions(client).get(0);
    }

    /** The file sent as this element's base64 text. */
    private static byte[] sentFile(String instance, String id) {
        // Matches the element with any attributes and captures its text up to the next '<'; a
        // missing element fails with the whole instance as the message.
        Matcher element =
                Pattern.compile("<" + id + "[^>]*>([^<]*)</" + id + ">").matcher(instance);
        assertTrue(instance, element.find());
        return Base64.getDecoder().decode(element.group(1));
    }


    private void menu(int itemId) {
        // Clicks the item on the front activity's options menu, then lets the UI settle.
        shadowOf(host.front()).clickMenuItem(itemId);
        host.settle();
    }



}
