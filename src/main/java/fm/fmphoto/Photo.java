/*
 * Bridges a native caller to Android's picture, video and camera intents. The string-taking
 * methods parse a JSON request, launch an activity under one of REQUEST_CODES and return their
 * input at once. Results come back later, when the host passes its activity results to the static
 * onActivityResult. That method turns them into JSON or path strings and hands them to the native
 * runQml with a callback name and the stored indicator. All state is static and shared, so init
 * must supply the activity first, and capturedPath, videoPath, croped and isCrop carry a request's
 * data from launch to result.
 */
package fm.fmphoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import fm.fmphoto.imagepicker.ImagePicker;
import fm.fmphoto.imagepicker.bean.ImageItem;
import fm.fmphoto.imagepicker.imageloader.GlideImageLoader;
import fm.fmphoto.imagepicker.ui.ImageGridActivity;
import fm.fmphoto.imagepicker.view.CropImageView;
import fm.fmphoto.videocompression.MediaController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Photo {

    private static boolean isCrop = false;
    private static Activity context;
    /**
     * Value set by initWithLong and passed back unchanged with every runQml call.
     */
    private static long indicator;
    private static final int PICK_REQUEST_CODE = 0x20;
    private static final int CAPTURE_REQUEST_CODE = 0x21;
    private static final int REQUEST_CODES[] = {0x3E8, 0x3E9, 0x3EA, 0x3EB, 0x3EC}; //[1000 选图 1001 剪裁 1002 选视频 1003 录制视频 1004 拍摄]
    /**
     * Target of the last crop started after a capture; read when that crop's result arrives.
     */
    private static String croped;
    private static String capturedPath;
    private static String videoPath;

    private void initWithLong(long indicator) {
        Photo.indicator = indicator;
    }

    static public Activity init(Activity activity) {
        context = activity;
        return context;
    }

    /**
     * Delivers a result to the native side: a callback name such as imageSelected plus its JSON or
     * path argument.
     */
    private static native void runQml(String functionName, String param, long indicator);

    /**
     * Runs synchronously: output size and bitrate are the source values divided by level, and the
     * outcome is reported both through runQml and as the return value.
     */
    public String zipVideo(String json) {

        try {
            JSONObject jsonObject = new JSONObject(json);
            String from = jsonObject.getString("from");
            String to = jsonObject.getString("to");

            int level = jsonObject.getInt("level");

            // level is clamped to 1..10, so 0 behaves like 1 and 15 like 10.
            if (level < 1) level = 1;
            if (level > 10) level = 10;

            File sourceFile = new File(from);
            if (!sourceFile.exists()) {
                try {
                    JSONObject jsonCall = new JSONObject();
                    jsonCall.put("error", "no file!");
                    runQml("zipVideo", jsonCall.toString(), indicator);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return "no file!";
            }

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(from);

            int bitrate = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            // For example, a 2,000,000 bps source at level 4 gets 500,000 bps.
            bitrate /= level;

            // resultWidth comes from the height metadata and resultHeight from the width metadata;
            // a 1280x720 source at level 4 gives 180 and 320.
            int resultWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)) / level;
            int resultHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)) / level;
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Floors of 256 and 180 apply after the division, so the 180 above becomes 256.
            if (resultWidth < 256) resultWidth = 256;
            if (resultHeight < 180) resultHeight = 180;

            File inputFile = new File(to);

            boolean isconverted = MediaController.getInstance().convertVideo(from, inputFile, resultWidth, resultHeight, bitrate);

            if (isconverted) {
                Log.v("", "Video Conversion Complete");
            } else {
                Log.v("", "Video conversion in progress");
            }
            // The cached file path is reported and returned whether or not the conversion
            // finished; the JSON key is success or error accordingly.
            String cachedFile = MediaController.cachedFile.getPath();
            try {
                JSONObject jsonCall = new JSONObject();
                jsonCall.put(isconverted ? "success" : "error", cachedFile);
                runQml("zipVideo", jsonCall.toString(), indicator);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return cachedFile;
        } catch (JSONException e) {
            e.printStackTrace();
            // On malformed JSON the request is returned unchanged and no callback is made.
            return json;
        } catch (NumberFormatException e) {
            // The video lacks its bitrate, width or height metadata.
            runQml("zipVideo", "{\"error\":\"no metadata!\"}", indicator);
            return "no metadata!";
        }
    }

    /**
     * Probes the camera by opening it and writing back its own parameters; any exception yields
     * false, and the camera is released either way. The result is returned as the text "true" or
     * "false".
     */
    private String isCanUse(String formatStr) {
        boolean canUse = false;
        Camera camera = null;
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            camera.setParameters(parameters);
            canUse = true;
        } catch (Exception e) { }
        if (camera != null) {
            try {
                camera.release();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return String.valueOf(canUse);
    }

// picture
    private String pickPhoto(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            ImagePicker imagePicker = ImagePicker.getInstance();
            imagePicker.setImageLoader(new GlideImageLoader());
            // count above 1 switches the picker to multi-select and also caps the number of
            // selections.
            final int count = jsonObject.getInt("count");
            isCrop = jsonObject.getBoolean("isCrop");
            imagePicker.setMultiMode(count > 1);
            if (jsonObject.has("path")) {
                String path = jsonObject.getString("path");
                // Called here for its effect of creating missing parent directories under external
                // storage.
                formatePath(path);
                imagePicker.setCapturePath(path);
                // The crop target sits beside the capture path with _crop.jpg replacing the
                // extension, e.g. a/b.jpg becomes a/b_crop.jpg; the path must contain a dot.
                String croped = path.substring(0, path.lastIndexOf(".")) + "_crop.jpg";

                imagePicker.setCropPath(croped);
            }
            imagePicker.setCrop(isCrop);
            imagePicker.setStyle(CropImageView.Style.RECTANGLE);
            imagePicker.setSelectLimit(count);
            imagePicker.setShowCamera(true);
            Intent intent = new Intent(context, ImageGridActivity.class);
            // The picked images arrive in onActivityResult under REQUEST_CODES[0].
            context.startActivityForResult(intent, REQUEST_CODES[0]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Resolves path relative to the external storage root, e.g. DCIM/x.jpg to <root>/DCIM/x.jpg,
     * and creates missing parent directories; the file itself is not created.
     */
    private File formatePath(String path) {
        String roots = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(roots + File.separator + path);
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        return file;
    }

    private String capture(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            isCrop = jsonObject.getBoolean("isCrop");
            File file = formatePath(jsonObject.getString("path"));
            // Kept statically so the result handler, which receives no request data, knows where
            // the photo was written.
            capturedPath = file.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            context.startActivityForResult(intent, REQUEST_CODES[4]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    /**
     * Only RESULT_OK results are handled; cancellations and failures produce no callback. Capture
     * and crop chain together: a capture with isCrop starts crop, and the crop's result under
     * REQUEST_CODES[1] then reports the cropped file.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 获取选择的照片完成
        if (requestCode == REQUEST_CODES[0] && resultCode == Activity.RESULT_OK) {
            ArrayList<ImageItem> images = data.getParcelableArrayListExtra(ImagePicker.EXTRA_RESULT_ITEMS);
            JSONArray jsonArray = new JSONArray();
            for (ImageItem imageItem : images) {
                jsonArray.put(imageItem.path);
            }
            // Reports the picked paths as a JSON array, e.g. ["/a.jpg","/b.jpg"].
            runQml("imageSelected",  jsonArray.toString(), indicator);
        } else {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == REQUEST_CODES[0]) {
                    //获取选择的照片完成
                    ArrayList<ImageItem> images = data.getParcelableArrayListExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                    JSONArray jsonArray = new JSONArray();
                    for (ImageItem imageItem : images) {
                        jsonArray.put(imageItem.path);
                    }
                    runQml("imageSelected",  jsonArray.toString(), indicator);
                } else if (requestCode == REQUEST_CODES[1]) {
                    String fname;
                    if (capturedPath != null )
                        fname = "imageCaptured";  // photo from capture
                    else fname = "imageSelected"; // photo from image picker
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(croped);
                    // After a capture the cropped path goes out as a bare string under
                    // imageCaptured; otherwise it is wrapped in a JSON array, matching the
                    // imageSelected format.
                    runQml(fname, capturedPath != null ? croped: jsonArray.toString(), indicator);
                } else if (requestCode == REQUEST_CODES[2]) {
                    Uri uri = data.getData();
                    // A chosen video arrives as a Uri, which Uri2Path turns into a file path
                    // before the thumbnail is made.
                    videoPath = Uri2Path.getPath(context, uri);
                    runQml("videoSelected", dealVedio(videoPath).toString(), indicator);
                } else if (requestCode == REQUEST_CODES[3]) {
                    // The recorded file is the path stored by recordVideo, since the output
                    // location was fixed at launch.
                    runQml("videoRecorded", dealVedio(videoPath).toString(), indicator);
                } else if (requestCode == REQUEST_CODES[4]) {
                    if (isCrop) {
                        // 生成文件路径
                        croped = capturedPath.substring(0, capturedPath.lastIndexOf(".")) + "_crop.jpg";
                        crop(capturedPath, croped);
                    }
                    else {
                        runQml("imageCaptured",  capturedPath, indicator);
                    }
                }

            }
        }
    }

    /**
     * Writes a JPEG thumbnail beside the video, e.g. v.mp4 gives v_thumbnail.jpg, and returns both
     * paths; if no frame can be extracted the object is empty.
     */
    private static JSONObject dealVedio(String videoPath) {
        assert videoPath != null;
        String actPath = videoPath.substring(0, videoPath.lastIndexOf(".")) + "_thumbnail.jpg";
        // 生成视频缩略图
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        JSONObject jsonObject = new JSONObject();
        if (bitmap != null) {
            bitToFile(bitmap, actPath);
            try {
                jsonObject.put("path", videoPath);
                jsonObject.put("thumbnail", actPath);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Asks a crop activity for a square 1:1 crop written to writpath rather than returned as data;
     * its result comes back under REQUEST_CODES[1].
     */
    private static void crop(String readpath, String writpath) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(readpath)), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 200);
        intent.putExtra("aspectY", 200);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", "JPEG");
        //输出路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(writpath)));
        context.startActivityForResult(intent, REQUEST_CODES[1]);
    }

    /**
     * quality goes to EXTRA_VIDEO_QUALITY and duration to EXTRA_DURATION_LIMIT, which is in
     * seconds; the output path is fixed here and reused when the result arrives.
     */
    public String recordVideo(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int quality = jsonObject.getInt("quality");
            int maxDuration = jsonObject.getInt("duration");
            File file = formatePath(jsonObject.getString("path"));
            videoPath = file.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration);
            context.startActivityForResult(intent, REQUEST_CODES[3]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The JSON argument is not read; the chosen video is reported through REQUEST_CODES[2].
     */
    public String choseVideo(String json) {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_PICK);
        context.startActivityForResult(intent, REQUEST_CODES[2]);
        return json;
    }

    /**
     * Writes the bitmap as JPEG at quality 100, overwriting any file at path; IO errors are only
     * logged.
     */
    private static void bitToFile(Bitmap bitmap, String path) {
        try {
            FileOutputStream out = new FileOutputStream(new File(path));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



}
