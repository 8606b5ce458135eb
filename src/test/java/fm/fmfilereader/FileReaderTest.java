/*
 * Exercises FileReader the way the QML host does: it is created by class name through QmlHost and
 * driven with "open" and "close" calls that carry JSON, while the main looper clock is advanced by
 * hand. A text file must open as an overlay on MainActivity, placed at the given x, y, width and
 * height, with the file name as its title and the file text shown inside. After close the overlay
 * must stay attached briefly and then be gone. A file opened without geometry takes the display
 * height less the status bar, and missing or unsupported files may only raise a toast.
 */
package fm.fmfilereader;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.code.zhili.DeviceFiles;
import com.code.zhili.MainActivity;
import com.code.zhili.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QmlHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FileReader's overlay driven as the host does. */
@RunWith(RobolectricTestRunner.class)
public class FileReaderTest {

    /**
     * Joins the text of every TextView under view, depth first, so assertions can match what the
     * overlay shows without knowing its layout. A view that is neither a TextView nor a ViewGroup
     * adds "".
     */
    private static String shownText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        // The instanceof test sits in the loop condition, so a non-group leaf ends the loop before
        // any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(shownText(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /**
     * Moves the main looper clock forward by millis and runs whatever falls due; idle(0) runs only
     * what is already due, such as the UI work that open posts.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void opensTheFileOverTheActivityAndClosesIt() throws Exception {
        MainActivity activity = QmlHost.start().get();
        Object reader = QmlHost.create("fm.fmfilereader.FileReader");
        String path = DeviceFiles.write("notes.txt", "hello reader").getPath();
        QmlHost.call(reader, "open", "{\"path\":\"" + path + "\",\"x\":10,\"y\":20,\"width\":300,\"height\":400}");
        idle(0);
        View overlay = activity.findViewById(R.id.file_reader_layout_container);
        // Position and size are set on the container's parent, so the checks below read the parent
        // and not the container.
        View root = (View) overlay.getParent();
        assertEquals(10f, root.getX(), 0);
        assertEquals(20f, root.getY(), 0);
        assertEquals(300, root.getLayoutParams().width);
        assertEquals(400, root.getLayoutParams().height);
        assertEquals("notes.txt", ((TextView) activity.findViewById(R.id.file_reader_layout_title)).getText().toString());
        assertEquals("hello reader", shownText(overlay));

        QmlHost.call(reader, "close", "");
        // Still attached 100 ms after close, but gone by 400 ms, so removal falls between those
        // two times.
        idle(100);
        assertTrue(root.isAttachedToWindow());
        idle(300);
        assertNull(activity.findViewById(R.id.file_reader_layout_container));

        // No x, y, width or height is given here, and the upper-case PPTX extension must still be
        // accepted.
        QmlHost.call(reader, "open", "{\"path\":\"" + DeviceFiles.write("slides.PPTX", "x").getPath() + "\"}");
        idle(0);
        root = (View) activity.findViewById(R.id.file_reader_layout_container).getParent();
        // The overlay's whole text is just the file name, so no file body is shown for this file.
        assertEquals("slides.PPTX", shownText(activity.findViewById(R.id.file_reader_layout_container)));
        // The status bar height is looked up by name in the android package's dimen resources.
        int statusBar = activity.getResources().getDimensionPixelSize(activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // Example: a 1000 px display with a 50 px status bar must give a root height of 950.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels - statusBar, root.getLayoutParams().height);
        // Back acts like close; idle(0) runs the click and idle(400) lets the delayed removal
        // pass.
        activity.findViewById(R.id.file_reader_layout_back).performClick();
        idle(0);
        idle(400);
        assertNull(activity.findViewById(R.id.file_reader_layout_container));
    }

    @Test
    public void missingAndUnsupportedFilesShowAToastAndNothingElse() throws Exception {
        MainActivity activity = QmlHost.start().get();
        Object reader = QmlHost.create("fm.fmfilereader.FileReader");
        // The path does not exist, so the missing-file toast is expected.
        QmlHost.call(reader, "open", "{\"path\":\"/none/missing.txt\"}");
        idle(0);
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        // The file exists but .png is not accepted, so the unsupported-type toast is expected.
        QmlHost.call(reader, "open", "{\"path\":\"" + DeviceFiles.write("photo.png", "png").getPath() + "\"}");
        idle(0);
        assertEquals("暂不支持打开该文件", ShadowToast.getTextOfLatestToast());
        assertNull(activity.findViewById(R.id.file_reader_layout_container));
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The content frame still has a single child, so neither failed open added an overlay
        // root.
        assertEquals(1, content.getChildCount());
    }
}
