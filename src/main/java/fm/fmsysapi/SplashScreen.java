/*
 * Shows a non-cancelable full-screen dialog as a splash page and hides it on request. module.init
 * calls show at startup, and native code calls screen on an instance. The Dialog is static, so
 * every instance shares the one made by the first show.
 */
package fm.fmsysapi;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
    private long    indicator;
    private Activity    context   = module.getActivity();
    private native void runQml(String action, String msg, long indicator);

    private void initWithLong(long indicator) {
        this.indicator = indicator;
    }

    private static Dialog screenView;
    static void show(final Activity instance) {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(screenView == null) {
                    // The style is looked up by name in the app's resources; later calls reuse
                    // this Dialog, even when passed another Activity.
                    int resId = instance.getResources().getIdentifier("FullScreenDialog", "style", instance.getPackageName());
                    screenView = new Dialog(instance,resId);
                }
                screenView.setCancelable(false);
                screenView.show();
            }
        });
    }

    private void dismiss() {
        // Checked on the UI thread, after a show posted before it has made the dialog.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(screenView != null) {
                    screenView.dismiss();
                }
            }
        });
    }

    private String screen(String args) {
        // Only the exact text "true" shows the dialog; any other value, null included, dismisses
        // it.
        if("true".equals(args)) {
            show(context);
        } else {
            dismiss();
        }
        return args;
    }

}
