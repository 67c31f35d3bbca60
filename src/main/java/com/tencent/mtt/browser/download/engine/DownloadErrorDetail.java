/*
 * Immutable pair of a numeric error code and a message that a failed worker reports; toString
 * prints both in brackets for logs.
 */
package com.tencent.mtt.browser.download.engine;

public class DownloadErrorDetail {
    public final int errorCode;
    public final String errorMsg;

    public DownloadErrorDetail(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return "code=[" + errorCode + "], msg=[" + errorMsg + "]";
    }
}
