/*
 * Tests QRDecoder through QmlHost on PNG files written to external storage and on NV21 frames
 * pushed into the preview callback of the camera that the scan overlay opens. Codes come from
 * ZXing's QRCodeWriter, so the expected text is known, and an empty BitMatrix gives an image with
 * no code. The camera is reached by reflection on CameraPreview and must be looked up again after
 * each found code.
 */
package fm.fmqrdecoder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.code.zhili.MainActivity;
import com.code.zhili.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.yanzhenjie.zbar.camera.CameraPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QmlHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** QRDecoder driven as the host does: codes in image files and in camera frames. */
@RunWith(RobolectricTestRunner.class)
public class QRDecoderTest {

    /**
     * The writer fits the code into the requested size, which lets a frame match the camera's
     * preview size exactly.
     */
    private static BitMatrix code(String text, int width, int height) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
    }

    /**
     * Draws one pixel per matrix cell, black for set cells, then saves a lossless PNG under
     * external storage and returns its path.
     */
    private static String png(String name, BitMatrix matrix) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** A camera frame in NV21: the luminance plane, then the chroma plane at grey. */
    private static byte[] frame(BitMatrix matrix) {
        int w = matrix.getWidth(), h = matrix.getHeight();
        // The array holds w*h luminance bytes plus w*h/2 chroma bytes, so 320 by 240 gives 76800 +
        // 38400 = 115200. The fill sets every byte to 128, and the loop rewrites only the first
        // w*h.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row y of the luminance plane starts at offset y*w. Set cells become 0, which is
                // dark, and clear cells become 255.
                nv21[y * w + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    private static Camera cameraOf(View preview) throws Exception {
        Field field = CameraPreview.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(preview);
    }

    @Test
    public void readsCodesFromImageFiles() throws Exception {
        QmlHost.start();
        Object decoder = QmlHost.create("fm.fmqrdecoder.QRDecoder");
        assertEquals("https://example.org/7", QmlHost.call(decoder, "fromFile", png("code.png", code("https://example.org/7", 100, 100))));
        // An all-white image and a path that does not exist must both give the empty string rather
        // than an error.
        assertEquals("", QmlHost.call(decoder, "fromFile", png("blank.png", new BitMatrix(200, 200))));
        assertEquals("", QmlHost.call(decoder, "fromFile", "/none/missing.png"));
    }

    @Test
    public void scansCameraFramesUntilStopped() throws Exception {
        MainActivity activity = QmlHost.start().get();
        Object decoder = QmlHost.create("fm.fmqrdecoder.QRDecoder");
        // After the call, idling the main looper lets the view work queued on the main thread
        // finish before the overlay is looked up.
        QmlHost.call(decoder, "fromCamera", "{\"x\":0,\"y\":50,\"width\":320,\"height\":240,\"text\":\"对准二维码\"}");
        shadowOf(Looper.getMainLooper()).idle();
        View preview = activity.findViewById(R.id.preview);
        View overlay = (View) preview.getParent();
        // The y offset and width from the JSON are expected on the preview's parent, not on the
        // preview itself.
        assertEquals(50f, overlay.getY(), 0);
        assertEquals(320, overlay.getLayoutParams().width);
        assertEquals("对准二维码", ((TextView) activity.findViewById(R.id.text)).getText().toString());
        assertNotNull(activity.findViewById(R.id.line).getAnimation());

        Camera camera = cameraOf(preview);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A frame of the preview's size with no code in it must send no event.
        shadowOf(camera).invokePreviewCallback(frame(new BitMatrix(size.width, size.height)));
        assertEquals("", QmlHost.events());
        shadowOf(camera).invokePreviewCallback(frame(code("first", size.width, size.height)));
        // A found code releases the camera it came from, so the next frame must go to the camera
        // read anew.
        assertTrue(shadowOf(camera).isReleased());
        // without autoStop the scan goes on with the camera opened again
        shadowOf(cameraOf(preview)).invokePreviewCallback(frame(code("second", size.width, size.height)));
        assertEquals("QRDecoder success first|QRDecoder success second", QmlHost.events());

        QmlHost.call(decoder, "stop", "");
        assertNull(activity.findViewById(R.id.preview));
        QmlHost.call(decoder, "stop", "");
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void autoStopRemovesTheOverlayAfterTheFirstCode() throws Exception {
        MainActivity activity = QmlHost.start().get();
        Object decoder = QmlHost.create("fm.fmqrdecoder.QRDecoder");
        // With autoStop, the first code sends its event and removes the overlay, and isCanUse must
        // still answer true afterwards.
        QmlHost.call(decoder, "fromCamera", "{\"autoStop\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        Camera camera = cameraOf(activity.findViewById(R.id.preview));
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(code("once", size.width, size.height)));
        assertEquals("QRDecoder success once", QmlHost.events());
        assertNull(activity.findViewById(R.id.preview));
        assertEquals("true", QmlHost.call(decoder, "isCanUse", ""));
    }

    /** A device whose camera is held by another app. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Every attempt to open the camera throws, as on a device where another app holds it.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aBusyCameraCannotBeUsed() throws Exception {
        QmlHost.start();
        // isCanUse must turn the failed open into false instead of passing the exception on.
        assertEquals("false", QmlHost.call(QmlHost.create("fm.fmqrdecoder.QRDecoder"), "isCanUse", ""));
    }
}
