/*
 * Implements the picker's ImageLoader with Glide, loading each image from its local file path at a
 * fixed decode size.
 */
package fm.fmphoto.imagepicker.imageloader;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import fm.fmphoto.imagepicker.loader.ImageLoader;

import java.io.File;

/**
 * Loads the picker's images from their files with Glide.
 */
public class GlideImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        // override decodes at the cell size, and centerCrop fills the whole cell by cutting off
        // what overflows.
        Glide.with(activity).load(Uri.fromFile(new File(path))).override(width, height).centerCrop().into(imageView);
    }

    @Override
    public void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height) {
        // Without centerCrop, the preview keeps the whole image within the requested size.
        Glide.with(activity).load(Uri.fromFile(new File(path))).override(width, height).into(imageView);
    }

    @Override
    public void clearMemoryCache() {
        // Glide clears its memory cache through a Context, which this call does not have.
    }
}
