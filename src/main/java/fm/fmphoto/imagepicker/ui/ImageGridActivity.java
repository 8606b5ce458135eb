/*
 * Builds the grid from a newest-first media store query and maps positions to paths around an
 * optional leading camera cell. Picks go into a list, and every change to it redraws the grid. A
 * camera tap sends the camera app a file to write to, and the new photo is added when the app
 * returns. Confirm crops a single pick if crop is on, then returns the list. Settings are read
 * from the ImagePicker instance each time they are needed.
 */
package fm.fmphoto.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.code.zhili.R;

import fm.fmphoto.imagepicker.ImagePicker;
import fm.fmphoto.imagepicker.bean.ImageItem;
import fm.fmphoto.imagepicker.view.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A grid of the media store's images, newest first, with a camera cell first when ImagePicker shows
 * the camera. The user picks up to the select limit (one without multi mode) and confirms; the picked
 * items come back as the parcelable array list extra "extra_result_items" with RESULT_OK. With crop on
 * and one image picked, that image is cut in the crop style's shape and saved at the crop path, and the
 * item carries that path.
 */
public class ImageGridActivity extends Activity {
    /**
     * Request code matched in onActivityResult to recognise the camera's return.
     */
    private static final int REQUEST_CAPTURE = 1;
    /**
     * Cell side in pixels, also passed to the image loader as its decode size.
     */
    private static final int CELL = 240;

    private ImagePicker picker;
    private final List<String> images = new ArrayList<>();
    /**
     * An ArrayList because putParcelableArrayListExtra requires one. Its order is pick order.
     */
    private final ArrayList<ImageItem> picked = new ArrayList<>();
    private BaseAdapter adapter;
    private Button confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_grid);
        picker = ImagePicker.getInstance();
        // Only the DATA column is read, with the newest image first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows whose path is null or whose file no longer exists are left out of the grid.
                if (path != null && new File(path).exists()) {
                    images.add(path);
                }
            }
            cursor.close();
        }
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size() + cameraCells();
            }

            @Override
            public Object getItem(int position) {
                // With the camera shown, position 0 is the camera, so for example position 2 gives
                // images[1]. Null marks the camera cell.
                return position < cameraCells() ? null : images.get(position - cameraCells());
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView cell = new ImageView(ImageGridActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(CELL, CELL));
                cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.setPadding(6, 6, 6, 6);
                String path = (String) getItem(position);
                if (path == null) {
                    cell.setImageResource(android.R.drawable.ic_menu_camera);
                    cell.setBackgroundColor(0xFF444444);
                } else {
                    picker.getImageLoader().displayImage(ImageGridActivity.this, path, cell, CELL, CELL);
                    // A new item with the same path equals the picked one, so the background shows
                    // whether this image is picked.
                    cell.setBackgroundColor(picked.contains(new ImageItem(path)) ? 0xFF2EC85A : 0xFFFFFFFF);
                }
                return cell;
            }
        };
        GridView grid = (GridView) findViewById(R.id.image_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = (String) adapter.getItem(position);
                if (path == null) {
                    Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // EXTRA_OUTPUT asks the camera app to write the full photo to this file
                    // instead of returning a thumbnail.
                    capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file(picker.getCapturePath())));
                    startActivityForResult(capture, REQUEST_CAPTURE);
                } else {
                    pick(path);
                }
            }
        });
        confirm = (Button) findViewById(R.id.image_grid_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithPicked();
            }
        });
    }

    private int cameraCells() {
        return picker.isShowCamera() ? 1 : 0;
    }

    /** A path that is not absolute is under external storage. */
    private static File file(String path) {
        if (path == null) {
            // With no capture or crop path set, a file name is made from the current time under
            // DCIM, relative to external storage.
            path = "DCIM/IMG_" + System.currentTimeMillis() + ".jpg";
        }
        // Only a leading slash counts as absolute, so "Pictures/a.jpg" becomes that file under
        // external storage.
        return path.startsWith("/") ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
    }

    private void pick(String path) {
        ImageItem item = new ImageItem(path);
        // When remove succeeds, the tap only unpicks the image.
        if (!picked.remove(item)) {
            if (!picker.isMultiMode()) {
                // In single mode, the earlier pick is dropped, so the new one replaces it.
                picked.clear();
            }
            // When the limit is already reached, a new tap is ignored: with a limit of 9 and 9
            // picked, a tenth image stays unpicked.
            if (picked.size() < (picker.isMultiMode() ? picker.getSelectLimit() : 1)) {
                picked.add(item);
            }
        }
        // The label shows the count, e.g. "(2)" after two picks.
        confirm.setText(getString(R.string.image_grid_confirm) + "(" + picked.size() + ")");
        // Redraws all cells so their backgrounds match picked.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture or any other result changes nothing.
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            String path = file(picker.getCapturePath()).getAbsolutePath();
            // Inserted at the front, so the photo shows right after the camera cell. The
            // notifyDataSetChanged in pick redraws the grid with it.
            images.add(0, path);
            pick(path);
        }
    }

    private void finishWithPicked() {
        if (picked.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Crop applies only when exactly one image is picked; several picks are returned
        // uncropped.
        if (picker.isCrop() && picked.size() == 1) {
            Bitmap source = BitmapFactory.decodeFile(picked.get(0).path);
            File cropped = file(picker.getCropPath());
            // Creates the crop file's folders so that the output stream can open it.
            cropped.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(cropped)) {
                // Saved as JPEG at quality 90.
                CropImageView.crop(source, picker.getStyle()).compress(Bitmap.CompressFormat.JPEG, 90, out);
                // The item is replaced only after compression finished. On an IOException, the
                // original path is returned instead.
                picked.set(0, new ImageItem(cropped.getAbsolutePath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(ImagePicker.EXTRA_RESULT_ITEMS, picked));
        finish();
    }
}
