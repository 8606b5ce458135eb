/*
 * Wraps a TbsReaderView that fills this FrameLayout and opens files in it by extension. The inner
 * view gets this as its ReaderCallback, whose callbacks are ignored, and as a layout listener:
 * after each layout change of the inner view its tree is walked and TextViews showing any of four
 * fixed labels are hidden. FileReader calls open and close; detaching from the window also stops
 * the reader.
 */
package fm.fmfilereader;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

public class ReaderView extends FrameLayout implements TbsReaderView.ReaderCallback, View.OnLayoutChangeListener {

    private TbsReaderView readerView;

    public ReaderView(Context context) {
        super(context);
        init();
    }

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Every constructor calls init, so the guard keeps a single inner view.
        if (readerView == null) {
            //增加阅读控件
            readerView = new TbsReaderView(getContext(), this);
            addView(readerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Labels the inner view adds later are rechecked whenever it lays out again.
            readerView.addOnLayoutChangeListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The listener is removed before stopping so later layout passes no longer run find.
        if (readerView != null) {
            readerView.removeOnLayoutChangeListener(this);
            readerView.onStop();
        }
    }

    @Override
    public void onCallBackAction(Integer integer, Object o, Object o1) {

    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
        int oldBottom) {
        find(v);
    }

    /**
     * The temp folder under external storage is created first; mkdirs just returns false if it
     * already exists. Returns false without opening when there is no inner view or preOpen rejects
     * the extension.
     */
    protected boolean open(String path) {
        boolean tbsReaderOpen = false;
        if (readerView != null) {
            File storageDir = Environment.getExternalStorageDirectory();
            File downloadDir = new File(storageDir, "TbsReaderTemp");
            downloadDir.mkdirs();

            tbsReaderOpen = readerView.preOpen(getFileType(path), false);

            if (tbsReaderOpen) {
                Bundle bundle = new Bundle();
                bundle.putString("filePath", path);
                bundle.putString("tempPath", downloadDir.getAbsolutePath());
                // Only reached after preOpen accepted the file type.
                readerView.openFile(bundle);
            }
        }
        return tbsReaderOpen;
    }

    protected void close() {
        if (readerView != null) {
            readerView.onStop();
        }
    }

    /**
     * Takes the text after the last dot: "a/report.docx" gives "docx", "x.tar.gz" gives "gz"; a
     * name without a dot, null or empty gives "".
     */
    private String getFileType(String path) {
        String str = "";

        if ((path == null) || (path.isEmpty())) {
            return str;
        }

        int i = path.lastIndexOf('.');
        if (i >= 0) {
            str = path.substring(i + 1);
        }
        return str;
    }

    /**
     * Depth-first walk: nested groups are searched recursively, a TextView with one of the four
     * labels is set to GONE and any other TextView is forced VISIBLE; other views are left alone.
     */
    private void find(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) view;
            for (int i = 0; i < parentView.getChildCount(); i++) {
                if ((parentView.getChildAt(i) instanceof ViewGroup)) {
                    find((ViewGroup) parentView.getChildAt(i));
                } else if (parentView.getChildAt(i) instanceof TextView) {
                    TextView textView = (TextView) parentView.getChildAt(i);
                    String str = textView.getText().toString();
                    if ("查找".equals(str) || "最近文件".equals(str) || "放映".equals(str) || "编辑".equals(str)) {
                        textView.setVisibility(GONE);
                    } else {
                        textView.setVisibility(VISIBLE);
                    }
                }
            }
        }
    }
}
