/*
 * Serializable contract for drawing an image path into an ImageView at a given width and height,
 * through a plain and a preview method, plus clearing the memory cache.
 */
package fm.fmphoto.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {

    void displayImage(Activity activity, String path, ImageView imageView,
                      int width, int height);

    void displayImagePreview(Activity activity, String path, ImageView imageView,
                  int width, int height);

    void clearMemoryCache();
}
