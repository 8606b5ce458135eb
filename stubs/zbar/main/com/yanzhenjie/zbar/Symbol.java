// Replacement for ZBar's Symbol (com.yanzhenjie.zbar): one decoded code.
package com.yanzhenjie.zbar;

public class Symbol {
    /**
     * Only the decoded text is held; ZBar's Symbol also has a type, a quality and a location.
     */
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
