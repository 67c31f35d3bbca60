/*
 * Last hook on each request; it may change headers, and an exception it throws escapes execute.
 */
package com.tencent.mtt.browser.download.engine.network;

public interface IRequestInterceptor {
    /**
     * Called by the connection with itself just before it sends the request.
     */
    void intercept(IDownloadConnection connection);
}
