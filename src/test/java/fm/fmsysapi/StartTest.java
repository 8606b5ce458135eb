/*
 * Tests the app start and the host callbacks through QmlHost and module. The launch shows a splash
 * dialog and reads the sticky battery broadcast and the launch URI into FmPhoneTools' static
 * fields. Key presses, incoming messages and chosen files reach the host as events, which
 * assertEvents compares as one string joined by |. runNative calls a named class's newInstance and
 * then a method on it. module.mAppStatue is expected to be 1 after pause and 0 after resume.
 */
package fm.fmsysapi;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.code.zhili.MainActivity;

import fm.fileselector.FileSelectorActivity;
import fm.fileselector.config.FileConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QmlHost;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the splash, keys, the app state, messages, runNative and the file selector. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * With no arguments this expects no events at all, since joining nothing gives the empty
     * string.
     */
    private static void assertEvents(String... expected) {
        assertEquals(String.join("|", expected), QmlHost.events());
    }

    @Test
    public void startShowsSplashReadsBatteryAndLaunchData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A sticky broadcast stays available to later receivers, so the start can read level 45 of
        // scale 100 as 0.45.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("zhili://open?id=7"));
        QmlHost.start(launch);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0.45f, FmPhoneTools.batteryLevel, 1e-6);
        assertEquals("zhili://open?id=7", FmPhoneTools.OPENURl);
    }

    @Test
    public void splashScreenShowsOnTrueAndHidesOtherwise() throws Exception {
        QmlHost.start();
        Object splash = QmlHost.create("fm.fmsysapi.SplashScreen");
        // Any argument other than true hides the splash, and the call hands its argument back.
        assertEquals("no", QmlHost.call(splash, "screen", "no"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        QmlHost.call(splash, "screen", "true");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backAndMenuReachTheCallbackAndAreConsumed() throws Exception {
        MainActivity activity = QmlHost.start().get();
        // Back and Menu are consumed and reported with their key codes, 4 and 82. Volume Up is
        // passed on and sends no event.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEvents("FmKeyCallback KEYCODE_BACK 4", "FmKeyCallback KEYCODE_MENU 82");
    }

    @Test
    public void messagesNotifyInBackgroundAndReachQmlInForeground() throws Exception {
        // While paused, a message must show a system notification and a banner instead of reaching
        // the host.
        ActivityController<MainActivity> controller = QmlHost.start().pause();
        assertEquals(1, module.mAppStatue);
        Application app = RuntimeEnvironment.getApplication();
        String message = "{\"title\":\"Hello\",\"description\":\"New post\",\"text\":\"open 7\",\"sound\":null}";
        // The receiver is targeted by class, and idling the main looper lets it run.
        app.sendBroadcast(new Intent(app, OnMessageReceive.class).putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New post", shown.extras.getString(Notification.EXTRA_TEXT));
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The banner is the last view added to the window manager.
        View banner = windows.getViews().get(windows.getViews().size() - 1);
        assertEquals("Hello", ((TextView) banner.findViewById(com.code.zhili.R.id.title_id)).getText().toString());
        // After 3 seconds the banner must be gone, and no event has reached the host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(windows.getViews().contains(banner));
        assertEvents();

        controller.resume();
        assertEquals(0, module.mAppStatue);
        // initCallback runs before the second message, whose text field, open 7, is then expected
        // as an onUMessage event.
        OnMessageReceive.initCallback();
        app.sendBroadcast(new Intent(app, OnMessageReceive.class).putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
        // A new intent carrying a message extra is expected to be reported as onClickNotice.
        controller.newIntent(new Intent().putExtra("message", "clicked"));
        assertEvents("OnMessageReceive onUMessage open 7", "OnMessageReceive onClickNotice clicked");
    }

    public static class Echo {
        /**
         * runNative needs this static newInstance to get an object. shout is private, so the call
         * must reach private methods.
         */
        public static Echo newInstance() {
            return new Echo();
        }

        private String shout(String value) {
            return value.toUpperCase();
        }
    }

    @Test
    public void runNativeCallsNewInstanceThenTheMethod() {
        assertEquals("HI", module.runNative(Echo.class.getName(), "shout", "hi"));
        // An unknown class or method gives the empty string instead of an exception.
        assertEquals("", module.runNative("fm.fmsysapi.Missing", "shout", "hi"));
        assertEquals("", module.runNative(Echo.class.getName(), "whisper", "hi"));
    }

    @Test
    public void chosenFilesComeBackAsFileUrls() throws Exception {
        File docs = new File(Environment.getExternalStorageDirectory(), "docs");
        docs.mkdirs();
        for (String name : new String[]{"a.txt", "b.PDF", "c.png"}) {
            new File(docs, name).createNewFile();
        }
        MainActivity activity = QmlHost.start().get();
        // openChoseFile answers empty at once, and the chosen files arrive later as an event. The
        // comma list becomes the filter array in the FileConfig extra.
        assertEquals("", QmlHost.call(QmlHost.create("fm.fmsysapi.FmFileTools"), "openChoseFile", "txt,pdf"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        FileConfig config = (FileConfig) started.intent.getSerializableExtra("fileConfig");
        assertArrayEquals(new String[]{"txt", "pdf"}, config.filter);

        FileSelectorActivity selector = Robolectric.buildActivity(FileSelectorActivity.class, started.intent).setup().get();
        ListView list = selector.findViewById(com.code.zhili.R.id.file_selector_list);
        // Opening docs lists the parent entry plus only the files that pass the filter. b.PDF
        // shows that the extension match ignores case, and c.png is left out.
        int folder = indexOf(list, "docs/");
        shadowOf(list).performItemClick(folder);
        assertEquals(3, list.getAdapter().getCount()); // "..", a.txt, b.PDF
        shadowOf(list).performItemClick(indexOf(list, "a.txt"));
        shadowOf(list).performItemClick(indexOf(list, "b.PDF"));
        selector.findViewById(com.code.zhili.R.id.file_selector_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // A second selector is opened to check that Back finishes it with RESULT_CANCELED.
        FileSelectorActivity leftBack = Robolectric.buildActivity(FileSelectorActivity.class, started.intent).setup().get();
        leftBack.onBackPressed();
        assertTrue(leftBack.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(leftBack).getResultCode());

        // A cancelled result sends no event. The OK result carries the selector's own result
        // intent, which gives the paths as file URLs joined by commas.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEvents();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        assertEvents("FmFileTools chosedFile file://" + docs + "/a.txt,file://" + docs + "/b.PDF");
    }

    /**
     * Returns the first row whose adapter item equals name, and fails the test if no row does.
     */
    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
