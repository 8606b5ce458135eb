// Stand-in for Huawei Mobile Services push (com.huawei.hms), a push service not rebuilt here: an API a client asks for.
package com.huawei.hms.api;

public class Api {
    public Api(String name) {
    }
}
