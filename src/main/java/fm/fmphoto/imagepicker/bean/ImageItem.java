/*
 * Carries one image path and implements both Serializable and Parcelable, so item lists can travel
 * in intent extras. Equality and hash rest on the path alone. That lets ImageGridActivity find or
 * remove a picked item by building a new item for the same path.
 */
package fm.fmphoto.imagepicker.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One image of the picker. Items with the same path are the same image.
 */
public class ImageItem implements Serializable, Parcelable {
    public String path;

    public ImageItem(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        // A null path matches no item, this one included.
        return o instanceof ImageItem && path != null && path.equals(((ImageItem) o).path);
    }

    @Override
    public int hashCode() {
        // Equal items share a path, so they always get the same hash.
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // path is the only value written, and CREATOR reads it back in the same way.
        dest.writeString(path);
    }

    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel source) {
            return new ImageItem(source.readString());
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
