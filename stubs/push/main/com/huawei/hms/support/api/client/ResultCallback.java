// Stand-in for Huawei Mobile Services push (com.huawei.hms), a push service not rebuilt here: told the result of a request.
package com.huawei.hms.support.api.client;

public interface ResultCallback<R> {
    void onResult(R result);
}
