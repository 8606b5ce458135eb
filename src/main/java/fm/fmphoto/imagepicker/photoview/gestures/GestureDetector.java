package fm.fmphoto.imagepicker.photoview.gestures;

import android.view.MotionEvent;

/**
 * Interface which defines the basic gestures that we expect to be implemented to
 * detect gestures from user input, such as touch or mouse.<br/>
 * All the "on[...]" methods should only be called by the implementing class, if it detects it
 * is safe to do so.
 *
 */
public interface GestureDetector {

    public boolean onTouchEvent(MotionEvent ev);

    public boolean isScaling();

    public boolean isDragging();

    /**
     * Detected drags, flings and scales are reported only to the listener set here.
     */
    public void setOnGestureListener(OnGestureListener listener);
}
