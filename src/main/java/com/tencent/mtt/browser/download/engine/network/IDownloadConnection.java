/*
 * Request side of one HTTP exchange: set timeouts, headers, method and body, then execute once;
 * the returned IResponse reads the status, headers, a resolved redirect target and the body.
 */
package com.tencent.mtt.browser.download.engine.network;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface IDownloadConnection {
    void setRequestInterceptor(IRequestInterceptor interceptor);
    void setConnectTimeout(int timeoutMillis);
    void setReadTimeout(int timeoutMillis);
    void setReferer(String referer);
    void setCookie(String cookie);
    void setRequestMethod(String method);
    void setPostData(byte[] postData);
    void addHeader(String name, String value);
    void removeHeader(String name);
    Map<String, String> getRequestHeaders();
    /**
     * Sends the request; returns once the status line is read, whatever the status.
     */
    IResponse execute() throws IOException;
    /**
     * Ends the request; may be called more than once and from another thread.
     */
    void release();

    interface IResponse {
        int getResponseCode() throws IOException;
        Map<String, List<String>> getResponseHeaders();
        String getResponseHeader(String name);
        /**
         * Returns the Location header as an absolute URL.
         */
        String getRedirectLocation() throws IOException;
        InputStream getInputStream() throws IOException;
    }
}
