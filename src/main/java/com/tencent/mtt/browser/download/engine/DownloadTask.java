/*
 * Mutable request settings of one download, shared by every worker built for the task: referer,
 * cookie, method and body, plus the stage and host that decide the Host header. The tests change
 * one task between runs and expect the next request to follow it, so a change shows up in requests
 * made after it.
 */
package com.tencent.mtt.browser.download.engine;

/**
 * What a worker needs to know of the download it works for.
 */
public class DownloadTask {
    private final int taskId;
    private String referer;
    private String cookie;
    /**
     * When true the request goes out as POST; DownloadConnection sends postData only for POST with
     * non-null data.
     */
    private boolean postMethod;
    private byte[] postData;
    /// 2: connect directly and send the task's host as the Host header
    private int stage;
    /**
     * Value sent as the Host header when stage is 2; the tests expect the URL's own host:port
     * otherwise.
     */
    private String host;

    public DownloadTask(int taskId) {
        this.taskId = taskId;
    }

    public int getTaskId() {
        return taskId;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public boolean isPostMethod() {
        return postMethod;
    }

    public void setPostMethod(boolean postMethod) {
        this.postMethod = postMethod;
    }

    public byte[] getPostData() {
        return postData;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
