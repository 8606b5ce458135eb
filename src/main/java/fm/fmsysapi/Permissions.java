/*
 * Requests Android runtime permissions for native code and reports the outcome through runQml with
 * the indicator stored by initWithLong. Each entry point goes through getFragment, which finds or
 * attaches a headless PermissionFragment on the UI thread and then runs a callback against it. The
 * fragment keeps the listener and the last requested array, so returning from app settings repeats
 * the check. Results arrive later as the actions "granted", "denied" or "shouldShowRationale",
 * while the string methods return their argument unchanged.
 */
package fm.fmsysapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public final class Permissions {
    private long indicator;
    private PermissionFragment fragment;
    private static final int REQUEST_PERMISSION_CODE = 1;
    /**
     * Read once when the object is built, so module.init must already have run; if it is null,
     * getFragment returns at once and every entry point does nothing.
     */
    private Activity context = module.getActivity();

    private native void runQml(String action, String msg, long indicator);

    private void initWithLong(long indicator) {
        this.indicator = indicator;
    }

    /**
     * Opens the app's settings page through the fragment; like showDialog, it echoes the value
     * back as the call's string result.
     */
    private String startSettings(String value) {
        getFragment(new FinishedCallback() {
            @Override
            public void onFinished() {
                fragment.startSettings();
            }
        });
        return value;
    }

    private String showDialog(String value) {

        getFragment(new FinishedCallback() {
            @Override
            public void onFinished() {
                fragment.showDialog();
            }
        });

        return value;
    }

    /**
     * Takes a JSON array of permission names such as ["android.permission.CAMERA"]; a malformed
     * array only prints its stack trace and nothing is reported. Denied lists reach native code in
     * ArrayList.toString form, e.g. "[android.permission.CAMERA]".
     */
    public String checkPermissions(String permissions) {
        try {
            JSONArray arr = new JSONArray(permissions);
            final ArrayList<String> p = new ArrayList<>();
            for (int i=0; i<arr.length(); i++) {
                p.add(arr.getString(i));
            }
            requestPermission(p.toArray(new String[p.size()]), new PermissionListener() {
                @Override
                public void onGranted() {
                    runQml("granted", "", indicator);
                }

                @Override
                public void onDenied(ArrayList<String> deniedPermissions) {
                    runQml("denied", deniedPermissions.toString(), indicator);
                }

                @Override
                public void onShouldShowRationale(ArrayList<String> deniedPermissions) {
                    runQml("shouldShowRationale", deniedPermissions.toString(), indicator);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return permissions;
    }

    /* -------------------------------查找或嵌入Fragment-------------------------------------------*/
    private interface FinishedCallback {
        void onFinished();
    }

    /**
     * With a cached fragment the callback runs right away on the calling thread; otherwise the
     * lookup is posted to the UI thread, and the callback runs there once the fragment exists.
     */
    private void getFragment(final FinishedCallback callback) {
        if (context == null) return;
        if (callback != null && fragment != null) {
            callback.onFinished();
        } else {
            context.runOnUiThread(new Runnable() {
                String TAG = "Permissions";
                @Override
                public void run() {
                    // Looking up by tag first reuses a fragment added by an earlier Permissions
                    // object instead of adding another.
                    fragment = (PermissionFragment) context.getFragmentManager().findFragmentByTag(TAG);
                    if (fragment == null) {
                        fragment = new PermissionFragment();
                        FragmentManager fm = context.getFragmentManager();
                        fm.beginTransaction().add(fragment, TAG).commit();
                        fm.executePendingTransactions();//使commit()成为同步执行的
                    }
                    if (callback != null && fragment != null) callback.onFinished();
                }
            });
        }
    }

    /**
     * 权限申请回调接口
     */
    interface PermissionListener {
        void onGranted();

        void onDenied(ArrayList<String> deniedPermissions);

        void onShouldShowRationale(ArrayList<String> deniedPermissions);
    }

    /**
     * 申请权限
     *
     * @param permissions 权限
     * @param listener    权限申请回调
     */
    private void requestPermission(final String[] permissions, final PermissionListener listener) {
        // The listener is set before requestPermission because that call may report onGranted
        // synchronously.
        getFragment(new FinishedCallback() {
            @Override
            public void onFinished() {
                fragment.setPermissionListener(listener);
                fragment.requestPermission(permissions);
            }
        });
    }

    /**
     * 用于申请权限和回调结果的fragment
     */
    public static class PermissionFragment extends Fragment {
        private PermissionListener permissionListener;
        private String[] permissions;

        /**
         * 设置回调接口
         *
         * @param permissionListener 回调接口
         */
        private void setPermissionListener(PermissionListener permissionListener) {
            this.permissionListener = permissionListener;
        }

        /**
         * 申请权限
         */
        private void requestPermission(String[] permissions) {
            // Kept for showDialog's message and for the repeat in onActivityResult.
            this.permissions = permissions;
            // Below API 23 permissions are granted at install, so success is reported without
            // asking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArrayList<String> pl = new ArrayList<>();
                PackageManager pm = getActivity().getPackageManager();
                // Only permissions not yet granted are asked for. With CAMERA granted and
                // RECORD_AUDIO not, the request names RECORD_AUDIO alone; when every one is
                // granted, onGranted fires with no prompt.
                for (String p : permissions) {
                    int result = pm.checkPermission(p, getActivity().getPackageName());
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        pl.add(p);
                    }
                }
                if (pl.isEmpty()) {
                    permissionListener.onGranted();
                } else {
                    // This request code is the one onRequestPermissionsResult accepts.
                    requestPermissions(pl.toArray(new String[pl.size()]), REQUEST_PERMISSION_CODE);
                }
            } else {
                permissionListener.onGranted();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // An empty grantResults, as when the request is interrupted, reports nothing.
            if (requestCode == REQUEST_PERMISSION_CODE && grantResults.length > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // grantResults runs parallel to permissions, so index i names the permission
                    // whose result is checked.
                    ArrayList<String> deniedPermissions = new ArrayList<>();
                    for (int i = 0; i < grantResults.length; i++) {
                        int grantResult = grantResults[i];
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            String permission = permissions[i];
                            deniedPermissions.add(permission);
                        }
                    }
                    if (deniedPermissions.isEmpty()) {
                        permissionListener.onGranted();
                    } else {
                        // A single denied permission whose rationale check returns false is enough
                        // to report the whole denied list as shouldShowRationale; onDenied is sent
                        // only when every denied one returns true.
                        for (String deniedPermission : deniedPermissions) {
                            boolean rationale = this.shouldShowRequestPermissionRationale(deniedPermission);
                            //勾选了至少一个不再提醒
                            if (!rationale) {
                                permissionListener.onShouldShowRationale(deniedPermissions);
                                return;
                            }
                        }
                        permissionListener.onDenied(deniedPermissions);
                    }
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Returning from app settings, started with the same code, runs the check again and
            // reports to the same listener, if a request was made before.
            if(requestCode == REQUEST_PERMISSION_CODE && this.permissions != null) {
                requestPermission(this.permissions);
            }
        }

        /**
         * 显示对话框
         */
        private void showDialog() {
            // The message lists the full array of the last request, not only the denied ones, and
            // shows "null" before any request. Choosing yes opens settings, and coming back runs
            // the check again.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("应用未获取到必需权限，是否现在去打开以下权限：\n" + Arrays.toString(permissions)).setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startSettings();
                        }
                    }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            });
        }

        /**
         * 打开设置，手动授权
         */
        private void startSettings() {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            // Started for a result under REQUEST_PERMISSION_CODE so that onActivityResult
            // recognises the return.
            startActivityForResult(intent, REQUEST_PERMISSION_CODE);
        }
    }
}
