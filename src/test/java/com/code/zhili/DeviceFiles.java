/*
 * Writes a test file under external storage with the given text as UTF-8 and returns it. Any
 * existing file of that name is overwritten.
 */
package com.code.zhili;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Files that tests put on the device's external storage. */
public final class DeviceFiles {

    public static File write(String name, String text) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // The stream is closed even when writing fails, and the IOException reaches the caller.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
