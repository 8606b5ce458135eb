/*
 * An ImageView subclass that adds no drawing of its own. Its static crop cuts the centred square
 * out of a bitmap and, for the circle style, masks that square to a circle. ImageGridActivity
 * calls crop before saving a single picked image.
 */
package fm.fmphoto.imagepicker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose focus, the largest centred square, is cut in the shape of a style.
 */
public class CropImageView extends ImageView {

    public enum Style {
        RECTANGLE, CIRCLE
    }

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The focus of source, the largest centred square; outside a circle's focus is transparent. */
    public static Bitmap crop(Bitmap source, Style style) {
        int side = Math.min(source.getWidth(), source.getHeight());
        // The square starts half the leftover margin in. A 400 by 300 source gives side 300,
        // starting at (50, 0).
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        if (style == Style.RECTANGLE) {
            return square;
        }
        // ARGB_8888 carries alpha, which the corners outside the circle need to be transparent.
        Bitmap round = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(round);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        // SRC_IN keeps the square's pixels only where the circle was drawn and clears the rest.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(square, 0, 0, paint);
        return round;
    }
}
