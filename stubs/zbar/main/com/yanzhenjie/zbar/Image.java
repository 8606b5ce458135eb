// Replacement for ZBar's Image (com.yanzhenjie.zbar), whose served package holds only Android native
// libraries: a frame of the given size and format; the scanner reads its first width*height bytes as
// the 8-bit luminance (Y800) plane.
package com.yanzhenjie.zbar;

public class Image {
    final int width;
    final int height;
    final String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
