/*
 * Builds and sends one HTTP request over HttpURLConnection, then serves as its own response, so
 * execute returns this. Setters only fill fields and an ordered header map; nothing touches the
 * network until execute, which first lets the interceptor edit the request, then applies timeouts,
 * method, headers and any POST body, and waits for the status line. Response getters read the live
 * connection, so they need execute to have run, and before that they throw NullPointerException.
 * Redirects come back as plain 3xx responses for the caller to follow.
 */
package com.tencent.mtt.browser.download.engine.network;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request over HttpURLConnection. Redirects are left to the caller.
 */
public class DownloadConnection implements IDownloadConnection, IDownloadConnection.IResponse {
    private final String url;
    /**
     * Insertion order is kept, and putting a name again replaces its value; names match
     * case-sensitively here.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private IRequestInterceptor interceptor;
    private int connectTimeout;
    private int readTimeout;
    private String method = "GET";
    private byte[] postData;
    /**
     * Volatile so release on another thread sees the connection that execute opened.
     */
    private volatile HttpURLConnection connection;

    public DownloadConnection(String url) {
        this.url = url;
    }

    @Override
    public void setRequestInterceptor(IRequestInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        connectTimeout = timeoutMillis;
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        readTimeout = timeoutMillis;
    }

    @Override
    public void setReferer(String referer) {
        // Null or empty referers add no header.
        if (!TextUtils.isEmpty(referer)) {
            addHeader("Referer", referer);
        }
    }

    @Override
    public void setCookie(String cookie) {
        addHeader("Cookie", cookie);
    }

    @Override
    public void setRequestMethod(String method) {
        this.method = method;
    }

    @Override
    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    @Override
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public void removeHeader(String name) {
        headers.remove(name);
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return headers;
    }

    @Override
    public IResponse execute() throws IOException {
        // The interceptor runs first, so headers it adds or removes are the ones applied below; an
        // exception it throws leaves execute before any connection opens.
        if (interceptor != null) {
            interceptor.intercept(this);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        // Turned off so each 3xx reaches the caller, which counts redirects against its own limit.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod(method);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        // A body goes out only when the method is exactly POST and data was given; output must be
        // enabled before getOutputStream, and the stream is closed before the status is read.
        if ("POST".equals(method) && postData != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(postData);
            }
        }
        // Forces the request out and blocks until the status line arrives; the code is read again
        // through getResponseCode.
        conn.getResponseCode();
        return this;
    }

    @Override
    public void release() {
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return connection.getHeaderFields();
    }

    @Override
    public String getResponseHeader(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public String getRedirectLocation() throws IOException {
        // A relative Location resolves against the URL asked for: /redirect/5 answering Location 4
        // becomes /redirect/4.
        return new URL(connection.getURL(), connection.getHeaderField("Location")).toString();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }
}
