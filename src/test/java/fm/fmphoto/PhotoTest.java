/*
 * Drives the Photo object through QmlHost as the host would, and plays the other side with
 * Robolectric. Started activities are read from the shadow MainActivity and answered with
 * receiveResult; the image grid is built as a real activity and clicked; MediaStore inserts supply
 * gallery content; and shadow media classes supply video metadata, frames and codecs. Results come
 * back as QtNative.events entries, with index 1 the event name and index 2 its payload, or as the
 * pipe-joined QmlHost.events log. Relative paths given to Photo resolve under the external storage
 * directory held in sd.
 */
package fm.fmphoto;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.code.zhili.MainActivity;
import com.code.zhili.R;

import fm.fmphoto.imagepicker.ui.ImageGridActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QmlHost;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo driven as the host does, with the camera, the gallery and the user played through Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * Root for the relative paths given to Photo: "zhili/p.jpg" lands at sd + "/zhili/p.jpg".
     */
    private final String sd = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static String galleryImage(Activity activity, int width, int height) {
        // A solid-colour bitmap of the given size is inserted into MediaStore so the picker's grid
        // can list it.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "t", "");
        // Turns the content Uri returned by insertImage into a file path.
        return Uri2Path.getPath(activity, Uri.parse(uri));
    }

    /** Plays the user in the picker that the intent opens, then hands its result back to the app. */
    private static List<String> pickInGrid(MainActivity activity, ShadowActivity.IntentForResult asked, int... cells) {
        // Building the grid from the asked intent hands it the same count and path that pickPhoto
        // put there.
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, asked.intent).setup().get();
        GridView view = grid.findViewById(R.id.image_grid);
        List<String> paths = new ArrayList<>();
        for (int cell : cells) {
            // The adapter item is read before each click, so the caller learns which path each
            // cell showed. Cell 0 is the camera cell, so gallery images start at cell 1.
            paths.add((String) view.getAdapter().getItem(cell));
            shadowOf(view).performItemClick(cell);
        }
        grid.findViewById(R.id.image_grid_confirm).performClick();
        // Feeds the grid's result code and intent back to MainActivity, as if the picker had
        // returned.
        shadowOf(activity).receiveResult(asked.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        return paths;
    }

    @Test
    public void pickedImagesComeBackAndOneIsCropped() throws Exception {
        MainActivity activity = QmlHost.start().get();
        Object photo = QmlHost.create("fm.fmphoto.Photo");
        galleryImage(activity, 40, 30);
        galleryImage(activity, 40, 30);
        galleryImage(activity, 80, 50);

        // The count is 2 but three cells are clicked, so only the first two picked paths come
        // back.
        QmlHost.call(photo, "pickPhoto", "{\"count\":2,\"isCrop\":false,\"path\":\"zhili/p.jpg\"}");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageGridActivity.class.getName(), asked.intent.getComponent().getClassName());
        List<String> shown = pickInGrid(activity, asked, 1, 2, 3);
        // The first event is imageSelected, whose payload is the JSON array of picked paths.
        assertEquals("imageSelected", QtNative.events.get(0)[1]);
        assertEquals(new JSONArray(shown.subList(0, 2)).toString(), QtNative.events.get(0)[2]);

        // With count 1 and isCrop, the first of the clicked cells is cropped to a square saved as
        // p_crop.jpg, which is "p.jpg" with _crop placed before the extension.
        QmlHost.call(photo, "pickPhoto", "{\"count\":1,\"isCrop\":true,\"path\":\"zhili/p.jpg\"}");
        pickInGrid(activity, shadowOf(activity).getNextStartedActivityForResult(), 3, 1);
        String cropped = sd + "/zhili/p_crop.jpg";
        assertEquals(new JSONArray().put(cropped).toString(), QtNative.events.get(1)[2]);
        Bitmap square = BitmapFactory.decodeFile(cropped);
        assertEquals(square.getWidth(), square.getHeight());

        // A cancelled pick raises no event, so the count stays at 2.
        QmlHost.call(photo, "pickPhoto", "{\"count\":1,\"isCrop\":false,\"path\":\"zhili/p.jpg\"}");
        asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, QtNative.events.size());

        // Without a path the grid still opens.
        QmlHost.call(photo, "pickPhoto", "{\"count\":1,\"isCrop\":false}");
        assertEquals(ImageGridActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theGridsCameraCellPicksTheNewPhoto() throws Exception {
        MainActivity activity = QmlHost.start().get();
        Object photo = QmlHost.create("fm.fmphoto.Photo");
        // An absolute path is used as given, not joined to sd.
        QmlHost.call(photo, "pickPhoto", "{\"count\":1,\"isCrop\":false,\"path\":\"" + sd + "/cam/new.jpg\"}");
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        // Clicking cell 0 opens the camera, which writes to the path given to pickPhoto.
        shadowOf((GridView) grid.findViewById(R.id.image_grid)).performItemClick(0);
        ShadowActivity.IntentForResult camera = shadowOf(grid).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(Uri.fromFile(new File(sd + "/cam/new.jpg")), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera returns OK with no data; the photo at that path becomes the grid's pick and
        // is returned under extra_result_items.
        shadowOf(grid).receiveResult(camera.intent, Activity.RESULT_OK, null);
        grid.findViewById(R.id.image_grid_confirm).performClick();
        assertEquals(sd + "/cam/new.jpg", ((fm.fmphoto.imagepicker.bean.ImageItem) shadowOf(grid).getResultIntent()
                .getParcelableArrayListExtra("extra_result_items").get(0)).path);
    }

    @Test
    public void capturedPhotosComeBackCroppedOrNot() throws Exception {
        MainActivity activity = QmlHost.start().get();
        Object photo = QmlHost.create("fm.fmphoto.Photo");
        // Capture creates the missing parent folder before starting the camera, which the next
        // line checks.
        QmlHost.call(photo, "capture", "{\"path\":\"zhili/c.jpg\",\"isCrop\":false}");
        assertTrue(new File(sd + "/zhili").isDirectory());
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(Uri.fromFile(new File(sd + "/zhili/c.jpg")), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // An OK result with null data is enough: the event carries the output path that was asked
        // for.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("Photo imageCaptured " + sd + "/zhili/c.jpg", QmlHost.events());

        // With isCrop, the camera's OK starts a CROP activity writing c_crop.jpg, and only its OK
        // raises imageCaptured, as log entry 1.
        QmlHost.call(photo, "capture", "{\"path\":\"zhili/c.jpg\",\"isCrop\":true}");
        camera = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(new File(sd + "/zhili/c_crop.jpg")), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals("Photo imageCaptured " + sd + "/zhili/c_crop.jpg", QmlHost.events().split("\\|")[1]);

        QmlHost.call(photo, "capture", "{\"path\":\"zhili/c.jpg\",\"isCrop\":false}");
        // A cancelled capture raises nothing, so the event count stays at 2.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, QtNative.events.size());
        assertEquals("true", QmlHost.call(photo, "isCanUse", ""));
    }

    /** The video's middle frame, which its thumbnail shows. */
    private static void withMiddleFrame(String video) {
        // A 64x48 video lasting 2000 ms, whose frame at 1,000,000 µs is 1 s in, the middle of the
        // clip.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(video, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void recordedAndChosenVideosComeWithAThumbnail() throws Exception {
        MainActivity activity = QmlHost.start().get();
        Object photo = QmlHost.create("fm.fmphoto.Photo");
        // The video file must exist on disk; an empty file is enough because its metadata and
        // frame come from the shadow retriever.
        String video = sd + "/zhili/v.mp4";
        new File(video).getParentFile().mkdirs();
        new FileOutputStream(video).close();
        withMiddleFrame(video);

        // quality becomes EXTRA_VIDEO_QUALITY, and duration becomes EXTRA_DURATION_LIMIT in
        // seconds.
        QmlHost.call(photo, "recordVideo", "{\"quality\":1,\"duration\":15,\"path\":\"zhili/v.mp4\"}");
        ShadowActivity.IntentForResult record = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.intent.getAction());
        assertEquals(15, record.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        assertEquals(1, record.intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0));
        // On OK, videoRecorded carries the path plus a thumbnail written next to it as
        // v_thumbnail.jpg, which must not be empty.
        shadowOf(activity).receiveResult(record.intent, Activity.RESULT_OK, null);
        JSONObject recorded = new JSONObject(QtNative.events.get(0)[2]);
        assertEquals("videoRecorded " + video, QtNative.events.get(0)[1] + " " + recorded.getString("path"));
        assertTrue(new File(sd + "/zhili/v_thumbnail.jpg").length() > 0);
        assertEquals(sd + "/zhili/v_thumbnail.jpg", recorded.getString("thumbnail"));

        // A chosen video is a MediaStore row. Its file path comes from Uri2Path, and the file and
        // frame are registered under that path.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DISPLAY_NAME, "trip.mp4");
        row.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        Uri chosen = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        video = Uri2Path.getPath(activity, chosen);
        new File(video).getParentFile().mkdirs();
        new FileOutputStream(video).close();
        withMiddleFrame(video);
        QmlHost.call(photo, "choseVideo", "");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK + " video/*", pick.intent.getAction() + " " + pick.intent.getType());
        // The pick result carries the content Uri, which comes back in videoSelected as the
        // resolved file path.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals("videoSelected " + video, QtNative.events.get(1)[1] + " " + new JSONObject(QtNative.events.get(1)[2]).getString("path"));
    }

    @Test
    public void zipVideoReencodesAtTheLevelsSizeAndBitrate() throws Exception {
        QmlHost.start();
        Object photo = QmlHost.create("fm.fmphoto.Photo");
        // A missing source returns "no file!" and also raises zipVideo with that error as JSON.
        assertEquals("no file!", QmlHost.call(photo, "zipVideo", "{\"from\":\"/none/a.mp4\",\"to\":\"/none/b.mp4\",\"level\":2}"));
        assertEquals("Photo zipVideo {\"error\":\"no file!\"}", QmlHost.events());

        String from = sd + "/in.mp4";
        new FileOutputStream(from).close();
        // Source metadata: 800000 bit/s at 640x480.
        ShadowMediaMetadataRetriever.addMetadata(from, MediaMetadataRetriever.METADATA_KEY_BITRATE, "800000");
        ShadowMediaMetadataRetriever.addMetadata(from, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(from, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        // 32 * 24 * 3 / 2 = 1152 bytes, the size of one 32x24 YUV 4:2:0 frame; the track holds
        // three zeroed frames.
        int frameSize = 32 * 24 * 3 / 2;
        MediaFormat source = MediaFormat.createVideoFormat("video/raw-test", 32, 24);
        source.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameSize);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(from), source, new byte[frameSize * 3]);
        // An audio track is present as well, so the video must be told apart from it.
        MediaFormat sound = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(from), sound, new byte[512]);
        final List<MediaFormat> configured = new ArrayList<>();
        // The device's codecs: raw frames in and out.
        ShadowMediaCodec.addDecoder("video/raw-test", new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
        // The encoder's buffers hold 256 * 320 * 3 / 2 = 122880 bytes, one output frame.
        // onConfigured records the format it was set up with, so the test can check size and
        // bitrate.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(256 * 320 * 3 / 2, 256 * 320 * 3 / 2,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                        configured.add(format);
                    }
                }));
        String to = sd + "/out/small.mp4";
        // Success returns the destination path and raises zipVideo with it; the JSON escapes each
        // / as \/.
        assertEquals(to, QmlHost.call(photo, "zipVideo", "{\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"level\":2}"));
        assertEquals("Photo zipVideo {\"success\":\"" + to.replace("/", "\\/") + "\"}", QmlHost.events().split("\\|")[1]);
        MediaFormat output = configured.get(0);
        // At level 2 the encoder is set to 256x320 and 400000 bit/s, half the source's 800000.
        assertEquals("256x320 400000", output.getInteger(MediaFormat.KEY_WIDTH) + "x" + output.getInteger(MediaFormat.KEY_HEIGHT)
                + " " + output.getInteger(MediaFormat.KEY_BIT_RATE));
        assertTrue(new File(to).length() > 0);

        String bare = sd + "/bare.mp4";
        new FileOutputStream(bare).close();
        // A file with no registered metadata fails with "no metadata!", both as the return value
        // and as the last event.
        assertEquals("no metadata!", QmlHost.call(photo, "zipVideo", "{\"from\":\"" + bare + "\",\"to\":\"" + to + "\",\"level\":2}"));
        assertTrue(QmlHost.events().endsWith("|Photo zipVideo {\"error\":\"no metadata!\"}"));
    }

    /** A screen's lifecycle as ActivityEvent hands it on: only onResume is its own. */
    public static class Lifecycle extends ActivityEvent {
        /**
         * Counts onResume calls, so the test can tell whether a broadcast reached this instance.
         */
        int resumed;

        @Override
        public void onResume() {
            resumed++;
        }
    }

    @Test
    public void lifecycleBroadcastsReachTheReceiverUntilItIsDestroyed() throws Exception {
        MainActivity activity = QmlHost.start().get();
        // init must come before the instance is built; each broadcast names the lifecycle method
        // in its method extra and needs ActivityEvent.PERMISSION.
        ActivityEvent.init(activity);
        Lifecycle lifecycle = new Lifecycle();
        Intent resume = new Intent(ActivityEvent.TAG).putExtra("method", "onResume");
        activity.sendBroadcast(resume, ActivityEvent.PERMISSION);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, lifecycle.resumed);
        // After onDestroy the instance no longer receives, so the second resume leaves the count
        // at 1.
        activity.sendBroadcast(new Intent(ActivityEvent.TAG).putExtra("method", "onDestroy"), ActivityEvent.PERMISSION);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.sendBroadcast(resume, ActivityEvent.PERMISSION);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, lifecycle.resumed);
    }
}
