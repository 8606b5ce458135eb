// Stand-in for the X5 document reader view (com.tencent.smtt.sdk.TbsReaderView), a renderer that is not
// rebuilt here: it takes the document types the reader opens and shows the file plainly, a text file's
// text and any other file's name.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TbsReaderView extends FrameLayout {

    public interface ReaderCallback {
        void onCallBackAction(Integer actionType, Object args, Object result);
    }

    private static final List<String> TYPES = Arrays.asList("doc", "docx", "ppt", "pptx", "xls", "xlsx", "pdf", "txt", "epub");

    private final TextView content;

    /**
     * The callback is stored nowhere and never called, unlike the real reader view.
     */
    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context);
        ScrollView scroll = new ScrollView(context);
        content = new TextView(context);
        scroll.addView(content);
        addView(scroll);
    }

    /** Whether the reader can show files of that extension. */
    public boolean preOpen(String type, boolean download) {
        return TYPES.contains(type.toLowerCase(Locale.ROOT));
    }

    /** Shows the file named by "filePath". */
    public void openFile(Bundle bundle) {
        File file = new File(bundle.getString("filePath"));
        String text = file.getName();
        if (file.getName().toLowerCase(Locale.ROOT).endsWith(".txt")) {
            try {
                text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        content.setText(text);
    }

    public void onStop() {
        content.setText("");
    }
}
