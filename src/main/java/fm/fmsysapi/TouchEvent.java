/*
 * Detects pan, pinch and rotate gestures over the whole window and sends them to native code as
 * JSON. initWithLong wraps the window content in a RootView once per process. RootView sees every
 * touch, runs detector on move events and still passes each event on to the original views.
 * detector compares each move with the oldest sample in its history and reports through onResult,
 * which sends the JSON text with the stored indicator.
 */
package fm.fmsysapi;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

public final class TouchEvent {
    /**
     * This is static, so later instances only store their own indicator; the single RootView
     * belongs to the first instance, and its results carry that instance's indicator.
     */
    private static boolean isAddGesture = false;
    private long indicator;
    private Activity    context   = module.getActivity();

    private native void runQml(String key, String msg, long indicator);

    private void initWithLong(long indicator) {
        this.indicator = indicator;
        if(!isAddGesture) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new RootView(context);
                    isAddGesture = true;
                }
            });
        }
    }

    private void onResult(String key, Object msg) {
        runQml(key, msg.toString(),indicator);
    }

    // 将窗口内容包入本view中，以便监听手势
    private class RootView extends FrameLayout {
        public RootView(Context context) {
            this(context, null);
        }

        public RootView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public RootView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            addRootView();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Any exception from detection or from the child views is swallowed, and the event is
            // always marked handled.
            try {
                detector(event);
                super.dispatchTouchEvent(event);
            } catch (Throwable throwable) {

            }
            return true;
        }

        private void detector(MotionEvent event) throws Throwable {
            try {
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
                    int len = event.getHistorySize();
                    // At least two historical samples are needed; the oldest, index 0, is the
                    // baseline, and dt is the time since it in seconds.
                    if (len > 1) {
                        float dt = (event.getEventTime() - event.getHistoricalEventTime(0)) / 1000.0f;
                        if (event.getPointerCount() > 1) {
                            PointF point = new PointF(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                            PointF pointOld = new PointF(event.getHistoricalX(0, 0) - event.getHistoricalX(1, 0), event.getHistoricalY(0, 0) - event.getHistoricalY(1, 0));
                            double d = Math.hypot(point.x, point.y);
                            double dOld = Math.hypot(pointOld.x, pointOld.y);
                            double ang = Math.atan2(point.y, point.x);
                            double angOld = Math.atan2(pointOld.y, pointOld.x);
                            // Example: fingers 100 px apart in the oldest sample and 110 px now,
                            // with dt 0.02 s, give scale 1.1 and velocity 55; a change of 5 px or
                            // less is not reported.
                            double s = d / dOld;
                            if (Math.abs(d - dOld) > 5.0) {
                                double v = s / dt;
                                onResult("zoomed", getJSONObject(new String[]{"scale", "velocity"}, new Object[]{s, v}));
                            }
                            // Threshold is 1 degree. With screen y pointing down, a positive
                            // radian means clockwise.
                            // The change is taken in (-pi, pi], also where the angle wraps at pi.
                            if (Math.abs(Math.IEEEremainder(angOld - ang, 2 * Math.PI)) > Math.toRadians(1.0)) {
                                double da = Math.IEEEremainder(ang - angOld, 2 * Math.PI);
                                onResult("rotated", getJSONObject(new String[]{"radian", "velocity"}, new Object[]{da, da / dt}));
                            }
                        } else {
                            // Only the first pointer is tracked here. A shift of 6 px right and 8
                            // px down gives a distance of 10, above the 5 px threshold, and at dt
                            // 0.02 s velocities of 300 and 400 px/s.
                            PointF point = new PointF(event.getX() - event.getHistoricalX(0), event.getY() - event.getHistoricalY(0));
                            double d = Math.hypot(point.x, point.y);
                            if (d > 5.0) {
                                PointF vpt = new PointF(point.x / dt, point.y / dt);
                                onResult("moved", getJSONObject(new String[]{"deltaX", "deltaY", "velocityX", "velocityY"}, new Object[]{point.x, point.y, vpt.x, vpt.y}));
                            }
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }

        /**
         * Keys are paired with values by index; if there are fewer values than keys, the object
         * stays empty.
         */
        private JSONObject getJSONObject(String[] key, Object[] value) {
            JSONObject obj = new JSONObject();
            if(key.length <= value.length) {
                try {
                    for(int i=0; i<key.length; i++) {
                        obj.put(key[i], value[i]);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return obj;
        }

        /**
         * Moves every current child of the decor view into this layout, keeping each child's
         * layout params, then adds this layout to the decor view. All content then sits below it,
         * so its dispatchTouchEvent sees each touch first.
         */
        private void addRootView() {
            if (getParent() == null) {
                try {
                    ViewGroup decorView = (ViewGroup) context.getWindow().getDecorView();
                    while (decorView.getChildCount() > 0) {
                        View rootView = decorView.getChildAt(0);
                        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
                        decorView.removeView(rootView);
                        addView(rootView, layoutParams);
                    }
                    decorView.addView(this);
                } catch (Throwable e) {
                }
            }
        }
    }

}
