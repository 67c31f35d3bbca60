/*
 * Everything a worker asks of its setup: new connections, a retry and timeout policy, the redirect
 * cap, the buffer cache and a hook that may edit each request before it goes out.
 */
package com.tencent.mtt.browser.download.engine.config;

import com.tencent.mtt.browser.download.engine.cache.IDownloadCache;
import com.tencent.mtt.browser.download.engine.core.IDownloadConnConfigurator;
import com.tencent.mtt.browser.download.engine.network.IDownloadConnection;
import com.tencent.mtt.browser.download.engine.network.IRequestInterceptor;

public interface IDownloadConfig {
    IDownloadConnConfigurator createDownloadConnConfigurator();
    int getMaxRedirectTimes();
    IDownloadConnection newConnect(String url);
    IDownloadCache getDownloadCache();
    IRequestInterceptor getRequestInterceptor();
}
