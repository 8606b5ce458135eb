/*
 * Holds the image picker's settings in one lazily created, process-wide instance. Callers fill it
 * before starting ImageGridActivity, which reads every value from it. Defaults: multi mode with up
 * to nine images, crop on in the rectangle style, the camera cell shown, and no image loader,
 * capture path or crop path.
 */
package fm.fmphoto.imagepicker;

import fm.fmphoto.imagepicker.loader.ImageLoader;
import fm.fmphoto.imagepicker.view.CropImageView;

/**
 * The picker's settings, read by ImageGridActivity. Paths that are not absolute are under external
 * storage.
 */
public class ImagePicker {
    /**
     * Key of the picked items in ImageGridActivity's result intent.
     */
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";

    private static ImagePicker instance;

    /**
     * There is no default, and ImageGridActivity calls the loader for every image cell without a
     * null check. It must be set before the grid opens.
     */
    private ImageLoader imageLoader;
    private boolean multiMode = true;
    /**
     * Counts only in multi mode; single mode keeps at most one image. In multi mode, a limit of
     * zero or less stops every pick.
     */
    private int selectLimit = 9;
    private boolean crop = true;
    private CropImageView.Style style = CropImageView.Style.RECTANGLE;
    /**
     * When null, ImageGridActivity names a new file under DCIM from the current time. The same
     * applies to cropPath.
     */
    private String capturePath;
    private String cropPath;
    private boolean showCamera = true;

    /**
     * Synchronized so that concurrent first calls still share one instance.
     */
    public static synchronized ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public boolean isCrop() {
        return crop;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public CropImageView.Style getStyle() {
        return style;
    }

    public void setStyle(CropImageView.Style style) {
        this.style = style;
    }

    public String getCapturePath() {
        return capturePath;
    }

    public void setCapturePath(String capturePath) {
        this.capturePath = capturePath;
    }

    public String getCropPath() {
        return cropPath;
    }

    public void setCropPath(String cropPath) {
        this.cropPath = cropPath;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }
}
