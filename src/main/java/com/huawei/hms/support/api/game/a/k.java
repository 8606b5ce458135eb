/*
 * Keeps one shared instance that prepares a small window over a stored activity. It builds and
 * positions the window's layout params from stored ratios, and creates the window object once
 * under a lock. Requests go to h.c() with callback objects. Their JSON results are parsed for
 * retCode or isNeedRed, which updates the flag read by g() or the state in l. Message 1 or 2 is
 * then posted to a main-looper handler. a(Activity,...) must be called first, since most methods
 * read the stored activity and credentials. b() must run before anything that sends through the
 * handler.
 */
package com.huawei.hms.support.api.game.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import com.huawei.hms.support.log.a_2;

import org.json.JSONException;
import org.json.JSONObject;

public class k {
    private static k instance = new k();
    private static com.huawei.hms.support.api.game.b.n q = new m();
    private Handler handler;
    /**
     * Set true when a show result has retCode 0. Set false on retCode 2 and by k().
     */
    private boolean j = false;
    /**
     * Starts at -1. a(String) stores isNeedRed here, a(int) sets it directly, and k() resets it to
     * -1. m() passes l == 0 to the window object.
     */
    private int l = -1;
    /**
     * Minimum installed version, set by b(int). While it is left at 0, any version the helper
     * reports that is 0 or above passes the checks.
     */
    private int f;
    private boolean m = false;
    private String e;
    private boolean n = false;
    /**
     * Lock held while b is checked and created, so concurrent b() calls create at most one window
     * object.
     */
    private Object o = new Object();

    private com.huawei.hms.support.api.game.b.n p = new l(this);

    /**
     * Handed to b(Context). Its non-null results reach a(String) through access$6100.
     */
    private com.huawei.hms.support.api.game.b.q.a r = new r(this);

    WindowManager.LayoutParams g;
    String a_3;
    private String accessToken;
    u b;
    private boolean i = false;
    Activity c_3;

    // Accessors used by classes outside k
    static void access$6000(k manager, int result, String data) {
        manager.a(result, data);
    }

    static void access$6100(k manager, String data) {
        manager.a(data);
    }

    static WindowManager access$6400(k manager, Context context) {
        return manager.c(context);
    }

    public static k a() {
        return instance;
    }

    private WindowManager.LayoutParams l() {
        // Not focusable, so key input stays with the activity.
        return new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    }

    /**
     * Only stores the four values and shows nothing. b(Activity,...) stores them and then calls
     * b().
     */
    public void a(Activity activity, String accessToken, String clientId, String appId) {
        this.c_3 = activity;
        this.accessToken = accessToken;
        this.e = clientId;
        this.a_3 = appId;
    }

    public void b(Activity activity, String accessToken, String clientId, String appId) {
        this.a(activity, accessToken, clientId, appId);
        this.b();
    }

    public void b() {
        if (this.c_3 != null && !this.c_3.isFinishing()) {
            // With auto-hide on (set by c(boolean)), no handler or window object is created here.
            // A callback object is handed on only when c.a().a(activity) returns true.
            if (a().i()) {
                a_2.a("FloatWindowManager", "smallWindow is auto hide");
                if (com.huawei.hms.support.api.game.a.c.a().a(this.c_3)) {
                    com.huawei.hms.support.api.game.a.c.a().a(new n(this));
                }

            } else {
                a_2.a("FloatWindowManager", "createSmallWindow");
                ab.a(this.c_3);
                // handler is only assigned here. j() and the result handlers send through it, so
                // they expect b() to have reached this point.
                this.e(this.c_3);
                // Params are built once and reused. Position therefore comes from d() and e() on
                // the first creation only, and later calls keep those x and y.
                if (this.g == null) {
                    this.g = this.l();
                    // x and y are offsets from the top-left corner.
                    this.g.gravity = Gravity.TOP | Gravity.LEFT;
                    this.g.x = this.d();
                    this.g.y = this.e();
                    this.g.setTitle("com.huawei.hms.game.circle");
                }

                // d(Context) returns its argument unchanged, so this is the stored activity's
                // window manager.
                WindowManager windowManager = this.c(this.d(this.c_3));
                synchronized (this.o) {
                    // An existing window object is left as is, and none of the callbacks below are
                    // registered again.
                    if (this.b != null) {
                        a_2.a("FloatWindowManager", "smallWindow has exits");
                    } else {
                        this.b = new u(this.c_3);
                        this.b.a(this.g);
                        this.b.a();
                        a_2.a("FloatWindowManager", "add small window:" + this.g.x + "," + this.g.y);
                        // The window manager goes to a task run on the activity's UI thread. b is
                        // already set before that task runs.
                        this.c_3.runOnUiThread(new o(this, windowManager));
                        com.huawei.hms.support.api.game.b.a.a().a("finishBuoyDialog", new p(this));
                        // q is static and shared, while p belongs to this instance. Both go to
                        // h.c() only on first creation.
                        com.huawei.hms.support.api.game.b.h.c().b(q);
                        com.huawei.hms.support.api.game.b.h.c().a(this.p);
                    }
                }
            }
        } else {
            a_2.d("FloatWindowManager", "context is null");
        }
    }

    /**
     * Clears the request-show flag first. The task posted to the activity's UI thread is queued
     * only if a window object exists; b itself is not cleared here.
     */
    public void a(Activity activity) {
        this.a(false);
        if (this.n) {
            com.huawei.hms.support.api.game.a.c.a().b();
        }

        synchronized (this.o) {
            if (this.b != null) {
                activity.runOnUiThread(new q(this, activity));
            }

        }
    }

    /**
     * Uses the stored activity, so a prior a(Activity,...) call is required.
     */
    public void c() {
        this.a(this.c_3);
    }

    /**
     * Sends the orientation with the three stored strings. The result arrives in inner class b,
     * and a c callback is handed over as well.
     */
    public void a(Context context, int orientation) {
        com.huawei.hms.support.api.game.b.h.c().a(context, new b(), orientation, this.accessToken, this.e, this.a_3);
        com.huawei.hms.support.api.game.b.h.c().a(new c());
    }

    public void a(Context context) {
        com.huawei.hms.c.g helper = new com.huawei.hms.c.g(context);
        int gamebox = helper.b("com.huawei.gamebox");
        // Below the minimum, this method does nothing and no callback follows. b(Context) instead
        // falls back to a(0).
        if (gamebox >= this.f) {
            com.huawei.hms.support.api.game.b.h.c().a(context, new a(), this.accessToken, this.e, this.a_3);
        }

    }

    public void b(Context context) {
        com.huawei.hms.c.g helper = new com.huawei.hms.c.g(context);
        int gamebox = helper.b("com.huawei.gamebox");
        if (gamebox >= this.f) {
            com.huawei.hms.support.api.game.b.h.c().b(context, this.r, this.accessToken, this.e, this.a_3);
        } else {
            // Example: with f at 5 and installed version 4, no request is made. l becomes 0 and
            // m() passes true to the window object.
            a().a(0);
        }

    }

    /**
     * A missing or non-integer isNeedRed throws JSONException, which is logged without changing l
     * or posting. Otherwise l is replaced and message 2 is posted. r filters out null before this
     * is reached.
     */
    private void a(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            int isNeedRed = json.getInt("isNeedRed");
            a_2.a("FloatWindowManager", "getBuoyRedInfo isNeedRed:" + isNeedRed);
            a().l = isNeedRed;
            Message msg = new Message();
            msg.what = 2;
            this.handler.sendMessage(msg);
        } catch (JSONException e) {
            a_2.a("FloatWindowManager", "getBuoyRedInfo resp exception", e);
        } catch (IllegalArgumentException e) {
            a_2.a("FloatWindowManager", "getBuoyRedInfo resp exception", e);
        }

    }

    // Stored x ratio times screen width, else the default x
    public int d() {
        float x = aa.a(this.c_3).b();
        // Example: a ratio of 0.5 with ab.f at 1080 gives x = 540. Ratios of 0 or below count as
        // unset and fall back to ab.d.
        return x > 0.0F ? (int) (x * (float) ab.f(this.c_3)) : ab.d(this.c_3);
    }

    // Stored y ratio times screen height minus the Context offset, else the default y
    public int e() {
        float y = aa.a(this.c_3).a();
        // Unlike d(), a ratio of exactly 0 counts as stored here. Example: 0.25 with ab.b at 2000
        // and ab.a at 60 gives 500 - 60 = 440. Only negative ratios fall back to ab.c.
        return y >= 0.0F ? (int) (y * (float) ab.b(this.c_3)) - ab.a((Context) this.c_3) : ab.c(this.c_3);
    }

    /**
     * Only result 0 with non-empty data is parsed. retCode 0 calls b.a.a().b(), retCode 2 posts
     * message 1 and clears j, and other codes change nothing.
     */
    private void a(int result, String data) {
        a_2.b("FloatWindowManager", "finishGameboxBuoy onResult result:" + result + ", data:" + data);
        if (result == 0 && !TextUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                int retCode = json.getInt("retCode");
                switch (retCode) {
                    case 0:
                        com.huawei.hms.support.api.game.b.a.a().b();
                        break;
                    case 2:
                        Message msg1 = new Message();
                        msg1.what = 1;
                        this.handler.sendMessage(msg1);
                        this.j = false;
                }
            } catch (JSONException e) {
                a_2.a("FloatWindowManager", "finishGameboxBuoy onResult JSONException:", e);
            }
        }

    }

    private WindowManager c(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    final Context d(Context context) {
        return context;
    }

    /**
     * Does nothing until a window object exists. It passes true only when l is 0, so the reset
     * value -1 and the value 1 both give false.
     */
    final void m() {
        if (this.b != null) {
            this.b.a(this.l == 0);
        }

    }

    /**
     * The log shows the previous value, because i is assigned after logging.
     */
    public void a(boolean requestShow) {
        a_2.a("FloatWindowManager", "setRequestShow:" + this.i);
        this.i = requestShow;
    }

    /**
     * Stores the state and applies it to the window object at once.
     */
    public void a(int state) {
        this.l = state;
        this.m();
    }

    public int f() {
        return this.f;
    }

    public void b(int minGameboxVersion) {
        this.f = minGameboxVersion;
    }

    public boolean g() {
        return this.j;
    }

    public boolean h() {
        return this.m;
    }

    public void b(boolean redDotVisible) {
        this.m = redDotVisible;
    }

    public boolean i() {
        return this.n;
    }

    public void c(boolean autoHide) {
        this.n = autoHide;
    }

    /**
     * j and l are cleared before message 1 is sent. Like the result handlers, this needs the
     * handler created by b().
     */
    public void j() {
        this.k();
        Message msg = new Message();
        msg.what = 1;
        this.handler.sendMessage(msg);
    }

    public void k() {
        this.j = false;
        this.l = -1;
    }

    private void e(Context context) {
        // Each window-creating b() call builds a new handler on the main looper, replacing any
        // earlier one.
        this.handler = new s(this, context.getMainLooper());
    }

    /**
     * Handles the show result from a(Context,int). Before the switch, the retCode is reported to
     * d.a.a() with two values from d.d. retCode 0 sets j true and retCode 2 sets it false, and
     * both then post message 1. Result 10 alone posts a task to the stored activity's UI thread.
     */
    class b implements com.huawei.hms.support.api.game.b.q.a {
        private b() {
        }

        @Override
        public void a(int result, String data) {
            a_2.b("FloatWindowManager", "showGameboxBuoyWindow onResult:" + result + ", data:" + data);
            if (result == 0 && !TextUtils.isEmpty(data)) {
                try {
                    JSONObject json = new JSONObject(data);
                    int retCode = json.getInt("retCode");
                    com.huawei.hms.support.api.game.d.a.a().a(k.this.c_3, "15150107",
                            com.huawei.hms.support.api.game.d.d.a() + "|" + com.huawei.hms.support.api.game.d.d.b() + "|" + retCode);
                    switch (retCode) {
                        case 0:
                            k.this.j = true;
                            Message msg = new Message();
                            msg.what = 1;
                            k.this.handler.sendMessage(msg);
                            break;
                        case 2:
                            k.this.j = false;
                            Message msg1 = new Message();
                            msg1.what = 1;
                            k.this.handler.sendMessage(msg1);
                    }
                } catch (JSONException e) {
                    a_2.a("FloatWindowManager", "showGameboxBuoyWindow onResult JSONException:", e);
                }
            }

            if (result == 10) {
                a_2.d("FloatWindowManager", "Bind higame failed.");
                if (k.this.c_3 != null) {
                    k.this.c_3.runOnUiThread(new t(this));
                }
            }

        }
    }

    /**
     * Result of a(Context). It is forwarded unchanged to a(int,String) through access$6000.
     */
    private class a implements com.huawei.hms.support.api.game.b.q.a {
        @Override
        public void a(int resultCode, String data) {
            k.access$6000(k.this, resultCode, data);
        }
    }

    /**
     * Handed over in a(Context,int). resultCode is never checked. Non-empty data is stored under
     * the key hms.game.sp.playerId for the stored activity, after which ui.a.a.a().c(null) is
     * called. Null or empty data is ignored.
     */
    private class c implements com.huawei.hms.support.api.game.b.a.a_2 {
        private c() {
        }

        @Override
        public void a(int resultCode, String data) {
            if (!TextUtils.isEmpty(data)) {
                a_2.a("FloatWindowManager", "[switchGameSubAccount] result:" + data);
                com.huawei.hms.support.api.game.d.c.a().a(k.this.c_3, "hms.game.sp.playerId", data);
                com.huawei.hms.support.api.game.ui.a.a.a().c(null);
            }

        }
    }
}
