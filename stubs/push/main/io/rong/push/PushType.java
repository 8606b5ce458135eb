// Stand-in for RongCloud push (io.rong.push), a push service not rebuilt here: the channels a push comes through.
package io.rong.push;

public enum PushType {
    RONG, HUAWEI, XIAOMI, GOOGLE_FCM, MEIZU, VIVO, OPPO
}
