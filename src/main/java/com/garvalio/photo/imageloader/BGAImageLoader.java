/*
 * Defines the contract that image loaders implement. One method shows an image in an ImageView,
 * with loading and failure placeholders and a target size. The other fetches a bitmap. Each
 * reports through its delegate, and subclasses can normalize paths with getPath.
 */
package com.garvalio.photo.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.widget.ImageView;

public abstract class BGAImageLoader {
    public abstract void displayImage(Activity activity, ImageView imageView, String path,
                                      @DrawableRes int loadingResId, @DrawableRes int failResId, int width, int height,
                                      DisplayDelegate delegate);

    public abstract void downloadImage(Context context, String path, DownloadDelegate delegate);

    protected String getPath(String path) {
        if (path == null) {
            path = "";
        }

        if (!path.startsWith("http") && !path.startsWith("file")) {
            path = "file://" + path;
        }
        return path;
    }

    public interface DisplayDelegate {
        public void onSuccess(View view, String path);
    }

    public interface DownloadDelegate {
        public void onSuccess(String path, Bitmap bitmap);

        public void onFailed(String path);
    }
}
