/*
 * Immutable outcome of one worker run. Each public constructor fills at most one of errorDetail
 * and pauseReason, so a result never carries both and the other stays null.
 */
package com.tencent.mtt.browser.download.engine.core;

import com.tencent.mtt.browser.download.engine.DownloadErrorDetail;
import com.tencent.mtt.browser.download.engine.PauseReason;

/**
 * A worker's result: status 3 success, 5 failed (with errorDetail), 6 cancelled (with pauseReason).
 */
public class DownloadResult {
    public final int status;
    public final DownloadErrorDetail errorDetail;
    public final PauseReason pauseReason;

    public DownloadResult(int status) {
        this(status, null, null);
    }

    public DownloadResult(int status, DownloadErrorDetail errorDetail) {
        this(status, errorDetail, null);
    }

    public DownloadResult(int status, PauseReason pauseReason) {
        this(status, null, pauseReason);
    }

    /**
     * Only the public overloads reach this, so callers cannot set both extras at once.
     */
    private DownloadResult(int status, DownloadErrorDetail errorDetail, PauseReason pauseReason) {
        this.status = status;
        this.errorDetail = errorDetail;
        this.pauseReason = pauseReason;
    }

    @Override
    public String toString() {
        return "status=[" + status + "], error=[" + errorDetail + "], pause=[" + pauseReason + "]";
    }
}
