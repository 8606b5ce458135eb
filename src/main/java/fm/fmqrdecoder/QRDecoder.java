/*
 * Scans barcodes for native code, either from an image file with ZBar or live through a
 * CameraPreview overlay added to the Activity's decor view, with camera hits reported through the
 * native runQml method. The static init must set the Activity before the constructor, which
 * registers a lifecycle callback that stops the preview when that Activity's class pauses.
 * fromCamera builds the overlay and a looping scan-line animation; stop tears both down and clears
 * the two fields that mark an active scan. fromFile returns its result directly instead of through
 * runQml.
 */
package fm.fmqrdecoder;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yanzhenjie.zbar.Image;
import com.yanzhenjie.zbar.ImageScanner;
import com.yanzhenjie.zbar.Symbol;
import com.yanzhenjie.zbar.SymbolSet;
import com.yanzhenjie.zbar.camera.CameraPreview;
import com.yanzhenjie.zbar.camera.ScanCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class QRDecoder {
    /**
     * Shared by all instances; set by init and used for the application, resources, window and UI
     * thread.
     */
    private static Activity context;
    private long indicator;
    /**
     * Non-null only while an overlay is shown; stop clears it together with translateAnimation.
     */
    private CameraPreview preview;
    private TranslateAnimation translateAnimation;

    private void initWithLong(long indicator) {
        this.indicator = indicator;
    }

    public static Activity init(Activity instance) {
        context = instance;
        return instance;
    }

    /**
     * Requires init first, since context is read here.
     */
    public QRDecoder() {
        context.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The callback sees every activity of the app, so only pauses of context's class
                // stop the camera; the overlay stays until stop.
                if (preview != null && context.getClass().equals(activity.getClass())) {
                    preview.stop();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * Decodes the file downsampled into an 8-bit gray Image and returns the last non-empty symbol,
     * or an empty string when nothing is found or any step throws, for example on an unreadable
     * path.
     */
    private String fromFile(String path) {
        String symbol = "";
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass reads the size without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // Sample size is the height over 400, truncated: 1600 gives 4, 1000 gives 2, and
            // anything under 400 gives 0, raised to 1.
            int i = (int) (options.outHeight / 400f);
            if (i <= 0) {
                i = 1;
            }
            options.inSampleSize = i;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            Image barcode = new Image(bitmap.getWidth(), bitmap.getHeight(), "Y800");
            barcode.setData(getData(bitmap));
            ImageScanner imageScanner = new ImageScanner();
            int result = imageScanner.scanImage(barcode);
            // Results are read only for a nonzero return, and later symbols overwrite earlier
            // ones.
            if (result != 0) {
                SymbolSet syms = imageScanner.getResults();
                for (Symbol sym : syms) {
                    String tem = sym.getData();
                    if (null != tem && tem.length() > 0) {
                        symbol = tem;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return symbol;
    }

    /**
     * Posts the overlay setup to the UI thread and returns the input at once. Resources are found
     * by name, so the app must ship layout scanner with views preview, text and line. Optional x
     * and y place the overlay, width and height replace match-parent size in pixels, text sets the
     * label, and autoStop ends the scan after one result.
     */
    private String fromCamera(final String jsonString) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes any overlay already shown, so repeated calls keep a single preview.
                stop("");
                try {
                    JSONObject params = new JSONObject(jsonString);
                    FrameLayout frameLayout = (FrameLayout) context.getLayoutInflater().inflate(context.getResources().getIdentifier("scanner", "layout", context.getPackageName()), null, false);
                    preview = (CameraPreview) frameLayout.findViewById(context.getResources().getIdentifier("preview", "id", context.getPackageName()));
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    if (params.has("x")) {
                        frameLayout.setX((float) params.getDouble("x"));
                    }
                    if (params.has("y")) {
                        frameLayout.setY((float) params.getDouble("y"));
                    }
                    if (params.has("width")) {
                        layoutParams.width = params.getInt("width");
                    }
                    if (params.has("height")) {
                        layoutParams.height = params.getInt("height");
                    }
                    if (params.has("text")) {
                        TextView textView = (TextView) frameLayout.findViewById(context.getResources().getIdentifier("text", "id", context.getPackageName()));
                        textView.setText(params.getString("text"));
                    }
                    boolean autoStop = false;
                    if (params.has("autoStop") && params.getBoolean("autoStop")) {
                        autoStop = true;
                    }
                    ((ViewGroup) context.getWindow().getDecorView()).addView(frameLayout, layoutParams);
                    final boolean AutoStop = autoStop;
                    preview.setScanCallback(new ScanCallback() {
                        @Override
                        public void onScanResult(String result) {
                            // With autoStop the overlay is removed, otherwise the preview restarts
                            // for the next code; either way the result is reported as success.
                            if (AutoStop) {
                                stop("");
                            } else {
                                preview.start();
                            }
                            runQml("success", result, indicator);
                        }
                    });
                    preview.start();
                    // Found through the Activity, which works because the overlay is already in
                    // the decor view.
                    TextView line = (TextView) context.findViewById(context.getResources().getIdentifier("line", "id", context.getPackageName()));
                    line.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 200);
                    // The travel distance is the 200 dip text size in pixels: at density 2 the
                    // line moves 400 pixels.
                    translateAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, line.getTextSize());
                    translateAnimation.setDuration(2000);
                    // -1 repeats forever and REVERSE sweeps back and forth, 2000 ms each way.
                    translateAnimation.setRepeatCount(-1);
                    translateAnimation.setRepeatMode(Animation.REVERSE);
                    line.startAnimation(translateAnimation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return jsonString;
    }

    /**
     * Acts only when both preview and animation exist, so it does nothing when idle; it stops the
     * camera, cancels the animation, removes the preview's parent frame from the decor view and
     * clears both fields.
     */
    private String stop(String str) {
        if (preview != null && translateAnimation != null) {
            preview.stop();
            translateAnimation.cancel();
            ((ViewGroup) context.getWindow().getDecorView()).removeView((View) preview.getParent());
            preview = null;
            translateAnimation = null;
        }
        return str;
    }

    /**
     * Returns "true" if the default camera opens and accepts its own parameters, else "false"; the
     * camera is released on both paths so it can be opened later. The argument is ignored.
     */
    private String isCanUse(String b) {
        boolean isCanUse;
        Camera camera = null;
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            camera.setParameters(parameters);
            camera.release();
            isCanUse = true;
        } catch (Exception e) {
            isCanUse = false;
            e.printStackTrace();
            if (camera != null) {
                camera.release();
            }
        }
        return String.valueOf(isCanUse);
    }

    /**
     * Converts ARGB pixels to one byte each in row-major order, index y*width+x, matching the
     * width-by-height Y800 Image built in fromFile.
     */
    private byte[] getData(Bitmap bitmap) {
        int R = 0;
        int G = 0;
        int B = 0;

        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        byte[] data = new byte[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                R = (pixels[index] >> 16) & 0xff;     //bitwise shifting
                G = (pixels[index] >> 8) & 0xff;
                B = pixels[index] & 0xff;

                data[index] = (byte) (0xff000000 | (R << 16) | (G << 8) | B);
            }
        }

        return data;
    }

    /**
     * Native receiver of each scan event's key, value and indicator.
     */
    private native void runQml(String key, String value, long indicator);
}
