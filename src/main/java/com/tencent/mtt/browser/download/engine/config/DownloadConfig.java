/*
 * Default factory for what each worker needs: a fresh connection per URL, a fresh connection
 * configurator, one shared buffer cache and an optional request interceptor. Redirects are capped
 * at five; the tests expect a sixth to fail the worker.
 */
package com.tencent.mtt.browser.download.engine.config;

import com.tencent.mtt.browser.download.engine.cache.DownloadCache;
import com.tencent.mtt.browser.download.engine.cache.IDownloadCache;
import com.tencent.mtt.browser.download.engine.core.DownloadConnConfigurator;
import com.tencent.mtt.browser.download.engine.core.IDownloadConnConfigurator;
import com.tencent.mtt.browser.download.engine.network.DownloadConnection;
import com.tencent.mtt.browser.download.engine.network.IDownloadConnection;
import com.tencent.mtt.browser.download.engine.network.IRequestInterceptor;

public class DownloadConfig implements IDownloadConfig {
    private static final int MAX_REDIRECT_TIMES = 5;
    /// One cache for all workers of this config
    private final IDownloadCache downloadCache = new DownloadCache();
    private IRequestInterceptor requestInterceptor;

    @Override
    public IDownloadConnConfigurator createDownloadConnConfigurator() {
        // New on each call, so retry counts and timeouts held by a configurator are not shared
        // between callers.
        return new DownloadConnConfigurator();
    }

    @Override
    public int getMaxRedirectTimes() {
        return MAX_REDIRECT_TIMES;
    }

    @Override
    public IDownloadConnection newConnect(String url) {
        return new DownloadConnection(url);
    }

    @Override
    public IDownloadCache getDownloadCache() {
        return downloadCache;
    }

    @Override
    public IRequestInterceptor getRequestInterceptor() {
        // Null until set; DownloadConnection skips a null interceptor.
        return requestInterceptor;
    }

    public void setRequestInterceptor(IRequestInterceptor requestInterceptor) {
        this.requestInterceptor = requestInterceptor;
    }
}
