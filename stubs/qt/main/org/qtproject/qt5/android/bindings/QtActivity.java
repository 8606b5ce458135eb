// Stand-in for Qt's org.qtproject.qt5.android.bindings.QtActivity (the Qt host is not rebuilt here): an
// Activity that sets QtNative's activity and loads the JNI bridge (stubs/qt/qmlbridge.c) through which
// the plug-ins' native methods reach QtNative.qmlEvent.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.qtproject.qt5.android.QtNative;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class QtActivity extends Activity {
    static {
        // A fresh copy at each load: a library loaded by one class loader can't be loaded by another.
        try (InputStream in = QtActivity.class.getResourceAsStream("/libqmlbridge.so")) {
            File copy = File.createTempFile("qmlbridge", ".so");
            copy.deleteOnExit();
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
        // Stands for the surface that Qt draws the QML scene on.
        setContentView(new FrameLayout(this));
    }
}
