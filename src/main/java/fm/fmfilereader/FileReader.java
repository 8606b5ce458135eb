/*
 * Shows a document from a local path in an overlay on the host activity, using the reader wrapped
 * by ReaderView. init stores the activity in a static field that every other method reads for
 * resources, inflation and UI-thread posting, so it has to run first. open and close post their
 * work to the UI thread and return their argument at once. open inflates the layout lazily,
 * applies bounds and slides it in from the right; close, also wired to the back button, slides it
 * out, stops the reader and detaches it. parentView doubles as the "panel is showing" flag.
 */
package fm.fmfilereader;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.smtt.sdk.QbSdk;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileReader{

    /**
     * Set together with parentView when the layout is inflated and cleared with it when opening
     * fails; close leaves it set.
     */
    private ReaderView readerView;
    private View parentView;
    /**
     * Static, so shared by every FileReader; null until init runs, and each method that reaches
     * resources dereferences it.
     */
    private static Activity context = null;

    private void initWithLong(final long indicator) {
        initSDK();
    }

    /**
     * Returns the same activity it was given.
     */
    public static Activity init(Activity activity) {
        FileReader.context = activity;
        return activity;
    }

    private void initSDK(){
        //x5内核初始化接口
        QbSdk.initX5Environment(context, null);
    }

    /**
     * Inflates only when parentView is null, finding the reader container and hooking the back
     * button to close; otherwise returns the cached view.
     */
    private View getParentView() {
        if (parentView == null) {
            parentView = LayoutInflater.from(context).inflate(getResId("file_reader_layout", "layout"), null, false);
            readerView = (ReaderView)parentView.findViewById(getResId("file_reader_layout_container", "id"));
            parentView.findViewById(getResId("file_reader_layout_back", "id")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close("");
                }
            });
        }
        return parentView;
    }

    /**
     * Resolves a resource by name in the host app's package; the platform returns 0 when no
     * resource matches.
     */
    private int getResId(String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    //fields: path: xxx x: 10 y: 10 width:200 height: 200
    private String open(final String json) {
        // The work runs later on the UI thread, so the returned json says nothing about success;
        // malformed JSON or a missing "path" key lands in the catch below.
        context.runOnUiThread(new Runnable() {

            private void showInfo(String msg) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void run() {
                // Local copy shadows the field; when a panel is already showing the call does
                // nothing.
                View parentView = FileReader.this.parentView;
                try {
                    if (parentView == null) {
                        JSONObject object = new JSONObject(json);
                        String path = object.getString("path");
                        // A missing file only shows a toast and leaves no state behind.
                        if (!new File(path).exists()) {
                            showInfo("文件不存在");
                            return;
                        }

                        parentView = getParentView();

                        if (!readerView.open(path)) {
                            showInfo("暂不支持打开该文件");
                            // Clearing both fields makes the next open inflate a fresh layout.
                            FileReader.this.readerView = null;
                            FileReader.this.parentView = null;
                        } else {
                            // Defaults fill the screen below the status bar, e.g. 2340 high minus
                            // a 63 pixel bar gives 2277; each key present in the JSON overrides
                            // its default and must be an integer, else getInt throws into the
                            // catch.
                            int x = 0, y = 0, width = getScreenWidth(), height = getScreenHeight() - getStatusBarHeight();

                            if (object.has("x")) {
                                x = object.getInt("x");
                            }

                            if (object.has("y")) {
                                y = object.getInt("y");
                            }

                            if (object.has("width")) {
                                width = object.getInt("width");
                            }

                            if (object.has("height")) {
                                height = object.getInt("height");
                            }

                            // getParentView returns the cached layout here; insertView skips it if
                            // it is already attached.
                            insertView(getParentView(), x, y, width, height);

                            // Starts one parent width to the right and slides to its final x over
                            // 300 ms; y stays put.
                            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f);
                            animation.setDuration(300);
                            parentView.startAnimation(animation);

                            TextView titleView = (TextView)parentView.findViewById(getResId("file_reader_layout_title", "id"));
                            // Keeps only the part after the last slash, so
                            // "/sdcard/docs/report.pdf" gives "report.pdf"; a path without a slash
                            // is shown whole since lastIndexOf returns -1.
                            titleView.setText(path.substring(path.lastIndexOf("/") + 1));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // As when the file can't be opened: the next open inflates a fresh layout.
                    FileReader.this.readerView = null;
                    FileReader.this.parentView = null;
                }

            }
        });

        return json;
    }

    /**
     * Does nothing when no panel is showing. parentView stays set until the slide-out ends, so an
     * open posted during those 300 ms is ignored.
     */
    private String close(String json) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (parentView != null) {
                    // Mirror of the opening slide: from its place to one parent width to the
                    // right.
                    TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                    animation.setDuration(300);
                    parentView.startAnimation(animation);

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Cleanup waits for the animation so the panel stays visible while
                            // sliding; readerView is stopped but kept.
                            readerView.close();

                            removeView(getParentView());

                            // Marks the panel as gone so the next open inflates a new layout.
                            parentView = null;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }

            }
        });

        return json;
    }

    private void insertView(View contentView, int x, int y, int width, int height) {
        // Null views and views that already have a parent are skipped, so a repeated insert does
        // nothing.
        if (contentView == null || contentView.getParent() != null) {
            return;
        }

        // Position is applied as x and y in pixels, while width and height go into the FrameLayout
        // params.
        contentView.setX(x);
        contentView.setY(y);
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        context.addContentView(contentView, params);
    }

    private void removeView(View contentView) {
        // Detaches from whatever parent holds the view; unattached views are left alone.
        if (contentView == null || contentView.getParent() == null) {
            return;
        }

        ((ViewGroup)contentView.getParent()).removeView(contentView);
    }

    private int getStatusBarHeight() {
        int statusBarHeight = 0;

        Resources resources = context.getResources();
        // Looks up the platform's status bar dimension; if none is found the height stays 0 and
        // the default panel covers the full screen height.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        //根据资源ID获取响应的尺寸值
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }

        return statusBarHeight;
    }

    private int getScreenWidth() {
        Resources resources = context.getResources();
        // Raw pixels from the current display metrics.
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.widthPixels;
    }

    private int getScreenHeight() {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.heightPixels;
    }

    private native void runQml(String key, String value, long indicator);
}
