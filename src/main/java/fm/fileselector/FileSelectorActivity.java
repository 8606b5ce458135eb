/*
 * Lets the user browse external storage and pick several files, then returns their absolute paths.
 * open rebuilds entries and the list adapter for one folder. A tap toggles a path in picked, which
 * keeps its contents across folder changes, and refreshChecks then reapplies the check marks from
 * picked. Rows and entries are built together in the same order, so a row position is always an
 * index into entries.
 */
package fm.fileselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.code.zhili.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import fm.fileselector.config.FileConfig;

/**
 * Lists the folders and the files whose extension is in the "fileConfig" filter, starting at external
 * storage. A tap opens a folder or picks a file; the confirm button returns the picked files' absolute
 * paths as the string array list extra "result" with RESULT_OK; back returns RESULT_CANCELED.
 */
public class FileSelectorActivity extends Activity {

    /**
     * The folder where browsing starts. open adds no ".." row here, so the user cannot go above
     * it.
     */
    private File root;
    /**
     * Null accepts every file.
     */
    private String[] filter;
    /**
     * Row order: the parent folder first (except at root), then subfolders, then accepted files.
     */
    private final List<File> entries = new ArrayList<>();
    /**
     * Absolute paths in tap order, which is the order the result lists them in. Because it is a
     * set, each path appears only once.
     */
    private final Set<String> picked = new LinkedHashSet<>();
    private ListView list;
    private TextView path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_selector);
        // A missing extra leaves config null, so every file is listed.
        FileConfig config = (FileConfig) getIntent().getSerializableExtra("fileConfig");
        filter = config == null ? null : config.filter;
        path = (TextView) findViewById(R.id.file_selector_path);
        list = (ListView) findViewById(R.id.file_selector_list);
        // The list toggles a row's check on tap by itself; refreshChecks overrides that state from
        // picked.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    // A folder tap opens the folder. For a file, remove returns true when the file
                    // was already picked, so a second tap unpicks it.
                    open(file);
                } else if (!picked.remove(file.getAbsolutePath())) {
                    picked.add(file.getAbsolutePath());
                }
                // Runs after both kinds of tap: a folder row must lose the check the list gave it,
                // and a newly opened folder must show checks for files picked earlier.
                refreshChecks();
            }
        });
        findViewById(R.id.file_selector_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming with nothing picked cancels, as back does.
                if (picked.isEmpty()) {
                    setResult(RESULT_CANCELED);
                } else {
                    setResult(RESULT_OK, new Intent().putStringArrayListExtra("result", new ArrayList<>(picked)));
                }
                finish();
            }
        });
        root = Environment.getExternalStorageDirectory();
        open(root);
    }

    private void open(File folder) {
        entries.clear();
        if (!folder.equals(root)) {
            entries.add(folder.getParentFile());
        }
        List<File> folders = new ArrayList<>();
        List<File> files = new ArrayList<>();
        // listFiles gives null when the folder cannot be read. The view then shows only the ".."
        // row.
        File[] children = folder.listFiles();
        if (children != null) {
            // Sorted by path name, so folders and files each come out in name order.
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    folders.add(child);
                } else if (accepts(child.getName())) {
                    files.add(child);
                }
            }
        }
        entries.addAll(folders);
        entries.addAll(files);
        List<String> names = new ArrayList<>();
        for (File entry : entries) {
            // Only the parent row is labelled "..", and folders get a trailing slash.
            names.add(entry.equals(folder.getParentFile()) ? ".." : entry.isDirectory() ? entry.getName() + "/" : entry.getName());
        }
        path.setText(folder.getAbsolutePath());
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
    }

    private boolean accepts(String name) {
        if (filter == null) {
            return true;
        }
        // Takes the text after the last dot. A name without a dot gives lastIndexOf -1, so the
        // whole name is compared: "README" matches the filter entry "readme".
        String extension = name.substring(name.lastIndexOf('.') + 1);
        for (String wanted : filter) {
            // Filter entries are trimmed and compared ignoring case, so " pdf" accepts "a.PDF".
            if (wanted.trim().equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    private void refreshChecks() {
        for (int i = 0; i < entries.size(); i++) {
            // Sets every row's check, including clearing it on folders and unpicked files.
            list.setItemChecked(i, picked.contains(entries.get(i).getAbsolutePath()));
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the cancel result explicitly before the default back handling finishes the
        // activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
