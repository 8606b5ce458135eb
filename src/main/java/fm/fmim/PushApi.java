/*
 * Chooses a vendor push service by device maker, starts it and reports the resulting client id.
 * All instance methods read the static Activity context, which must be assigned before initSDK or
 * getClientId runs. On Xiaomi devices initSDK registers with MiPush in the app's main process,
 * using an app id and key from manifest meta-data. On Huawei devices it connects an HMS client
 * that requests a push token, and HuaweiPushReceiver.onToken stores a received token in the static
 * huaweiClientId. Other makers get no registration and an empty id.
 */
package fm.fmim;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public final class PushApi {

    public static boolean bstart=true;
    /**
     * Empty until HuaweiPushReceiver.onToken writes a token into it.
     */
    public static String huaweiClientId="";


    public boolean isMiui(){
        return Build.MANUFACTURER.equalsIgnoreCase("xiaomi");
    }

    public boolean isHuawei(){
        return Build.MANUFACTURER.equalsIgnoreCase("huawei");
    }
    /**
     * Xiaomi is checked first; any other maker yields an empty string.
     */
    public String getDeviceType(){
        if(isMiui()) return "xiaomi";
        else if(isHuawei()) return "huawei";
        else return "";
    }
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * True only when this pid is listed with the package name itself as process name, that is the
     * main process; a process named with a colon suffix, such as the package name plus :push,
     * fails the equality.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public void initSDK(){
        if(isMiui()&&shouldInit()) {
            try {
                // Without GET_META_DATA, metaData is not filled.
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = applicationInfo.metaData;
                // Both keys come from the manifest meta-data; an absent key gives null.
                String XiaoMiAppId = metaData.getString("XiaoMiAppId");
                String XiaoMiAppKey = metaData.getString("XiaoMiAppKey");
                MiPushClient.registerPush(context, XiaoMiAppId, XiaoMiAppKey);
                Logger.disablePushFileLog(context);
                // The registration id returned here is discarded; getClientId asks MiPush again.
                MiPushClient.getRegId(context);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        else if(isHuawei()) {
            // Serves as both connection callback and failure listener, and holds the client so
            // onConnected can request the token from it.
            class ConnectionListener implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener{
                private HuaweiApiClient client;
                private void setClient(HuaweiApiClient c){
                    this.client = c;
                }
                @Override
                public void onConnected() {
                    PendingResult<TokenResult> tokenResult = HuaweiPush.HuaweiPushApi.getToken(client);
                    tokenResult.setResultCallback(new ResultCallback<TokenResult>() {
                        @Override
                        public void onResult(TokenResult result) {
                        }
                    });
                }

                @Override
                public void onConnectionSuspended(int i) {

                }

                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    System.out.println("onConnectionFailed---------------------");
                    System.out.println(connectionResult.getErrorCode());
                }
            }

            ConnectionListener con = new ConnectionListener();
            // 创建华为移动服务client实例用以使用华为push服务
            // 需要指定api为HuaweiPush.PUSH_API
            // 连接回调以及连接失败监听
            HuaweiApiClient client = new HuaweiApiClient.Builder(context)
                    .addApi(HuaweiPush.PUSH_API)
                    .addConnectionCallbacks(con)
                    .addOnConnectionFailedListener(con)
                    .build();

            // Set before connect, because onConnected uses the stored client to request the token.
            con.setClient(client);
            client.connect(context);
        }
    }

    public String getDeviceToken(){
        return "";
    }

    public String getClientId(){
        // Xiaomi ids are fetched from MiPush on each call, while Huawei ids come from the cached
        // static field.
        if(isMiui()){
            return MiPushClient.getRegId(context);
        }else if(isHuawei()){
            return huaweiClientId;
        }else {
            return "";
        }
    }
    public static Activity context;


}
