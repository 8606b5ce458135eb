// Replacement for ZBar's CameraPreview (com.yanzhenjie.zbar.camera), whose served package holds only
// Android native libraries: shows the camera, hands each preview frame (NV21, whose first plane is
// Y800) to the ZXing-backed ImageScanner and, on the first code found, releases the camera and tells
// the callback. start() opens the camera again.
package com.yanzhenjie.zbar.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.yanzhenjie.zbar.Image;
import com.yanzhenjie.zbar.ImageScanner;

import java.io.IOException;

/**
 * start() returns false when Camera.open throws, leaving no camera; the preview display is
 * attached in start or in surfaceCreated, whichever finds both a camera and a valid surface, and
 * surfaceDestroyed releases the camera just as stop() does.
 */
public class CameraPreview extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private final ImageScanner scanner = new ImageScanner();
    private final SurfaceView surface;
    private ScanCallback callback;
    private Camera camera;

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        addView(surface);
    }

    public void setScanCallback(ScanCallback callback) {
        this.callback = callback;
    }

    public boolean start() {
        stop();
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            return false;
        }
        show(surface.getHolder());
        camera.setPreviewCallback(this);
        camera.startPreview();
        return true;
    }

    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        Image frame = new Image(size.width, size.height, "Y800");
        frame.setData(data);
        if (scanner.scanImage(frame) > 0) {
            String text = scanner.getResults().get(0).getData();
            stop();
            if (callback != null) {
                callback.onScanResult(text);
            }
        }
    }

    private void show(SurfaceHolder holder) {
        if (camera != null && holder.getSurface() != null && holder.getSurface().isValid()) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        show(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stop();
    }
}
