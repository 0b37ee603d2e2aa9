/*
 * Runs the QR scan that the web page starts from MainActivity, through QRScannerActivity, and
 * checks that the scanned text comes back as the activity result. FrameCamera stands in for the
 * device camera and records, in a static field, the camera that last asked for a one-shot preview
 * frame. The test turns the main looper until that field is set, giving the preview TextureView a
 * SurfaceTexture by hand once it has a size. Then show paints a QR code into one NV21 frame and
 * delivers it, and the test waits for the scanner to finish.
 */
package kr.co.drareno.cokehandsup.recognition;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

import kr.co.drareno.cokehandsup.CoreMainWebTest;
import kr.co.drareno.cokehandsup.MainActivity;
import kr.co.drareno.cokehandsup.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QRScannerActivityTest.FrameCamera.class)
public class QRScannerActivityTest {

    /** The device camera: remembers the camera waiting for its next preview frame. */
    @Implements(Camera.class)
    public static class FrameCamera extends ShadowCamera {
        /**
         * Volatile because the camera opens on its own thread while the test polls this field from
         * the test thread. It is set on every one-shot registration and cleared by show just
         * before a frame is delivered.
         */
        static volatile FrameCamera waiting;
        @RealObject Camera camera;

        @Implementation
        protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
            super.setOneShotPreviewCallback(callback);
            // Set after super has stored the callback, so a test that sees this camera can always
            // deliver a frame to it.
            waiting = this;
        }

        /** The camera looks at a QR code: one NV21 frame of the preview size, the code in the middle. */
        void show(String text) throws Exception {
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The code's side is half the shorter preview dimension; for a 640x480 preview it is
            // 240, placed at left 200 and top 120.
            int side = Math.min(size.width, size.height) / 2;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            // NV21 layout: a width*height luma plane followed by interleaved chroma at a quarter
            // resolution each, so 1.5 bytes per pixel.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, (byte) 0xFF);
            // Chroma 128 is neutral, so the frame has no colour and the luma alone carries the
            // code.
            Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
            int left = (size.width - side) / 2, top = (size.height - side) / 2;
            for (int y = 0; y < side; y++)
                for (int x = 0; x < side; x++)
                    if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
            waiting = null;
            // ShadowCamera hands the frame to the one-shot callback stored by
            // setOneShotPreviewCallback.
            invokePreviewCallback(frame);
        }
    }

    /**
     * Depth-first search of the view tree for the first TextureView; returns null when there is
     * none.
     */
    static TextureView surface(View view) {
        if (view instanceof TextureView) return (TextureView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextureView found = surface(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void eventQrCodeShownToTheCameraIsHandedBackToTheWebScreen() throws Exception {
        // A back camera at index 0 with orientation 90, so the scanner finds a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // With the permission already granted, the scanner does not stop to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // the scan the page starts through MainActivity's pco_android
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CoreMainWebTest.call(shadowOf(CoreMainWebTest.web(main)).getJavascriptInterface("pco_android"), "execQRScanner", "QR2018", "PCO-QR-2018");
        // The intent MainActivity started for a result is reused unchanged to build the scanner.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;

        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class, scan).setup().get();
        DecoratedBarcodeView barcodeView = scanner.findViewById(R.id.zxing_barcode_scanner);
        assertEquals("이벤트용 QR코드를 스캔하세요.", ((TextView) barcodeView.findViewById(R.id.zxing_status_view)).getText().toString());

        // the camera opens on its own thread; the preview starts once the view's surface is there
        TextureView preview = surface(barcodeView);
        // One 10 second deadline covers both waiting loops.
        long end = System.currentTimeMillis() + 10000;
        while (FrameCamera.waiting == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            // When layout has given the view a width but it still has no SurfaceTexture, the test
            // makes one and tells the view's listener, which is what lets the preview start.
            if (preview.getSurfaceTexture() == null && preview.getWidth() > 0) {
                SurfaceTexture texture = new SurfaceTexture(0);
                preview.setSurfaceTexture(texture);
                preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
            }
            // The sleep gives the camera thread time to open the camera and register its callback.
            Thread.sleep(20);
        }
        // If the deadline passed with no registration, waiting is still null and the test ends
        // with an exception here.
        FrameCamera.waiting.show("QR2018");
        while (!scanner.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // parseActivityResult reads the scanned contents back out of the result intent.
        assertEquals("QR2018", IntentIntegrator.parseActivityResult(shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent()).getContents());
    }
}
