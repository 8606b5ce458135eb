// Stand-in for the QQ SDK's HttpUtils (com.tencent.open.utils), a sign-in service not rebuilt here:
// only the two exceptions that Tencent.request throws.
package com.tencent.open.utils;

public class HttpUtils {

    public static class NetworkUnavailableException extends Exception {
        public NetworkUnavailableException(String message) {
            super(message);
        }
    }

    public static class HttpStatusException extends Exception {
        public HttpStatusException(String message) {
            super(message);
        }
    }
}
