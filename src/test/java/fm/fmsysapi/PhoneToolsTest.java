/*
 * Tests FmPhoneTools through QmlHost, with Robolectric shadows standing in for the device. Intents
 * the class starts are taken back from the shadow activity and inspected. Device state such as
 * installed packages, telephony ids, sensor events and the media store is set up before the calls.
 * The actions return strings, where "1" is expected on success and "0" on failure. The static
 * fields OPENURl and batteryLevel are written directly by the tests.
 */
package fm.fmsysapi;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.code.zhili.DeviceProvider;
import com.code.zhili.DeviceFiles;
import com.code.zhili.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QmlHost;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FmPhoneTools driven as the host does. */
@RunWith(RobolectricTestRunner.class)
public class PhoneToolsTest {

    @Test
    public void startsTheIntentsItBuilds() throws Exception {
        MainActivity activity = QmlHost.start().get();
        Object tools = QmlHost.create("fm.fmsysapi.FmPhoneTools");
        // External storage is marked mounted before the file actions, which all work under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        assertEquals("1", QmlHost.call(tools, "mail", "{\"recivers\":[\"a@b.cn\"],\"carbonCopy\":[\"c@d.cn\"],"
                + "\"subject\":\"Hi\",\"content\":\"Body\",\"title\":\"Send\"}"));
        // The mail intent comes back wrapped in the started intent's EXTRA_INTENT, the way a
        // chooser intent holds its target.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"a@b.cn"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("1", QmlHost.call(tools, "browser", "https://example.org/a"));
        assertEquals("https://example.org/a", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("1", QmlHost.call(tools, "phone", "10086"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        // phone must place the call directly with ACTION_CALL and a tel URI.
        assertEquals(Intent.ACTION_CALL + " tel:10086", call.getAction() + " " + call.getDataString());
        assertEquals("1", QmlHost.call(tools, "sms", "{\"phoneNum\":\"10086\",\"strContent\":\"hello\"}"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // sms must build an smsto URI and put the text under sms_body.
        assertEquals("smsto:10086 hello", sms.getDataString() + " " + sms.getStringExtra("sms_body"));

        // Files the class opens are expected under hhwyCatch on external storage.
        String catchDir = Environment.getExternalStorageDirectory().getPath() + "/hhwyCatch/";
        assertEquals(catchDir, QmlHost.call(tools, "getExternalPath", ""));
        File video = DeviceFiles.write("clip.3GP", "video");
        // A file outside that folder is expected to be copied into it, since the intent's data
        // must point at catchDir/clip.3GP. The type is still video/3gp although the extension is
        // upper case.
        assertEquals("1", QmlHost.call(tools, "playVideo", video.getPath()));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(catchDir + "clip.3GP")), play.getData());
        assertEquals("video/3gp", play.getType());
        // Opening the copy itself must give the same URI, and the file still holds 5 bytes, the
        // length of the text "video".
        assertEquals("1", QmlHost.call(tools, "playVideo", catchDir + "clip.3GP"));
        assertEquals(play.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(5, new File(catchDir + "clip.3GP").length());
        assertEquals("1", QmlHost.call(tools, "opendoc", DeviceFiles.write("report.pdf", "pdf").getPath()));
        Intent doc = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(catchDir + "report.pdf")) + " application/pdf", doc.getData() + " " + doc.getType());
        assertEquals("1", QmlHost.call(tools, "opendoc", catchDir + "report.pdf"));
        assertEquals(doc.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // report.pdf still holds 3 bytes, the length of "pdf", after both calls.
        assertEquals(3, new File(catchDir + "report.pdf").length());
        assertEquals("1", QmlHost.call(tools, "installApk", DeviceFiles.write("app.apk", "apk").getPath()));
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());

        // Each failure case returns "0": truncated JSON, an sms with no strContent, an apk that
        // does not exist, and a file with the extension abc.
        assertEquals("0", QmlHost.call(tools, "mail", "{\"recivers\":"));
        assertEquals("0", QmlHost.call(tools, "sms", "{\"phoneNum\":\"10086\"}"));
        assertEquals("0", QmlHost.call(tools, "installApk", "/missing.apk"));
        assertEquals("0", QmlHost.call(tools, "opendoc", DeviceFiles.write("notes.abc", "?").getPath()));
    }

    @Test
    public void answersWhatItKnowsOfTheAppAndDevice() throws Exception {
        MainActivity activity = QmlHost.start().get();
        Object tools = QmlHost.create("fm.fmsysapi.FmPhoneTools");
        // resetOpenUrl must return the empty string and leave getOpenUrl answering empty
        // afterwards.
        FmPhoneTools.OPENURl = "zhili://a";
        assertEquals("zhili://a", QmlHost.call(tools, "getOpenUrl", ""));
        assertEquals("", QmlHost.call(tools, "resetOpenUrl", ""));
        assertEquals("", QmlHost.call(tools, "getOpenUrl", ""));
        assertEquals("1.0", QmlHost.call(tools, "getVersion", ""));

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Gives isInstalledApp one known package and one unknown one to tell apart.
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        assertEquals("true", QmlHost.call(tools, "isInstalledApp", "com.tencent.mm"));
        assertEquals("false", QmlHost.call(tools, "isInstalledApp", "com.example.none"));

        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("860001");
        shadowOf(phone).setSimOperatorName("China Mobile");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // deviceId joins the telephony device id and ANDROID_ID with a hyphen, so 860001 and a1b2
        // give 860001-a1b2.
        assertEquals("860001-a1b2", QmlHost.call(tools, "deviceId", ""));

        // getMobileInfo is expected to report batteryLevel as set here, 0.5.
        FmPhoneTools.batteryLevel = 0.5f;
        JSONObject info = new JSONObject(QmlHost.call(tools, "getMobileInfo", ""));
        for (String key : new String[]{"model", "systemVersion", "androidSdkVision", "scaleWidth", "scaleHeight", "carrierName",
                "memorySize", "availableMemorySize", "diskSize", "availableDiskSize", "userPhoneName"}) {
            assertTrue(key, info.has(key));
        }
        assertEquals("35", info.getString("androidSdkVision"));
        assertEquals(0.5, info.getDouble("batteryLevel"), 1e-6);
        // Memory sizes must be a whole number followed by a unit, such as 512MB. A decimal point
        // or a space would fail this pattern.
        assertTrue(info.getString("memorySize").matches("\\d+(B|KB|MB|GB)"));

        assertEquals("1", QmlHost.call(tools, "vibrate", "200"));
        // The vibration length in milliseconds is taken from the argument string.
        assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("true", QmlHost.call(tools, "moveToBack", "true"));
    }

    @Test
    public void screenStateFollowsTheSensorAndSwitchSetsTheOrientation() throws Exception {
        MainActivity activity = QmlHost.start().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Object tools = QmlHost.create("fm.fmsysapi.FmPhoneTools");
        // Gravity along +x, -x, -y and +y of the device: its left side, right side, top or bottom down.
        float[][] gravity = {{9.8f, 0, 0}, {-9.8f, 0, 0}, {0, -9.8f, 0}, {0, 9.8f, 0}};
        String[] states = {"8", "16", "4", "2"};
        for (int i = 0; i < gravity.length; i++) {
            // Each event reaches the registered listeners, and the next getScreenState must
            // already reflect it. The four gravity vectors give 8, 16, 4 and 2 in order.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity[i]).build());
            assertEquals(states[i], QmlHost.call(tools, "getScreenState", ""));
        }

        // The same codes set the requested orientation: 2 gives portrait, 4 reverse portrait, 8
        // landscape and 16 reverse landscape. The words system and auto give unspecified and full
        // sensor.
        String[] args = {"2", "4", "8", "16", "system", "auto"};
        int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR};
        for (int i = 0; i < args.length; i++) {
            QmlHost.call(tools, "switchoverScreen", args[i]);
            assertEquals(orientations[i], activity.getRequestedOrientation());
        }
    }

    /** A device's media store, which takes any video type (Robolectric's refuses video/3gp). */
    public static class DeviceMedia extends DeviceProvider {
        /**
         * Every inserted row is kept here in order. The id handed back is the list size after the
         * add, so the first insert returns a URI ending in /1.
         */
        static final List<ContentValues> videos = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            videos.add(values);
            return ContentUris.withAppendedId(uri, videos.size());
        }
    }

    @Test
    public void savesImagesAndVideosToTheMediaStore() throws Exception {
        MainActivity activity = QmlHost.start().get();
        Object tools = QmlHost.create("fm.fmsysapi.FmPhoneTools");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File image = new File(Environment.getExternalStorageDirectory(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The shadow resolver records each insert statement, which is how the image's media store
        // URI is checked below.
        ShadowContentResolver media = shadowOf(activity.getContentResolver());
        String saved = QmlHost.call(tools, "saveImgToGallery", image.getPath());
        // saveImgToGallery must return the path of a non-empty file under Pictures on external
        // storage.
        assertTrue(saved, saved.startsWith(Environment.getExternalStorageDirectory() + "/Pictures/") && new File(saved).length() > 0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media.getInsertStatements().get(0).getUri());

        // Registering DeviceMedia for the media authority routes the video insert to it. The
        // returned URI is therefore the external video URI with id 1, and _data must hold the
        // file's absolute path.
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        File video = DeviceFiles.write("movie.3gp", "video");
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1", QmlHost.call(tools, "saveVideoToGallery", video.getPath()));
        assertEquals(video.getAbsolutePath(), DeviceMedia.videos.get(0).getAsString("_data"));
    }
}
