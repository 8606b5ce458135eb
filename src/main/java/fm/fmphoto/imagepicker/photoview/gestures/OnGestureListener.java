package fm.fmphoto.imagepicker.photoview.gestures;

/**
 * Listener for when the user interacts with the zoomable/pannable image.
 *
 */
public interface OnGestureListener {

    /**
     * A GestureDetector calls these only once it has recognised the matching gesture.
     */
    public void onDrag(float dx, float dy);

    public void onFling(float startX, float startY, float velocityX, float velocityY);

    public void onScale(float scaleFactor, float focusX, float focusY);
}
