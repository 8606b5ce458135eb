/*
 * Base for the IM tests: before each test it empties the stub IM server, starts its REST front for
 * the application, starts MainActivity through QmlHost and only then creates IM by class name.
 * After each test the REST front is stopped.
 */
package fm.fmim;

import com.code.zhili.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.qtproject.qt5.android.QmlHost;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.rong.ImServer;
import stubs.rong.RestFront;

/** For each test: a fresh IM server with its REST front, the app started, and IM created as the host does. */
public abstract class ImSession {
    protected ActivityController<MainActivity> controller;
    protected Object im;

    @Before
    public void startIm() throws Exception {
        ImServer.reset();
        RestFront.start(RuntimeEnvironment.getApplication());
        controller = QmlHost.start();
        im = QmlHost.create("fm.fmim.IM");
    }

    @After
    public void stopRestFront() {
        RestFront.stop();
    }

    /** Clears the events so far and logs in as that user. */
    protected void login(String user) throws Exception {
        // Clearing first makes later lookups see only this login and what follows it.
        QtNative.events.clear();
        QmlHost.call(im, "login", "{\"userId\":\"" + user + "\",\"userName\":\"" + user + "\"}");
    }
}
