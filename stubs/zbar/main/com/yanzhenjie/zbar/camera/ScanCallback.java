// Replacement for ZBar's camera ScanCallback (com.yanzhenjie.zbar.camera): told the text of a code seen.
package com.yanzhenjie.zbar.camera;

public interface ScanCallback {
    void onScanResult(String result);
}
