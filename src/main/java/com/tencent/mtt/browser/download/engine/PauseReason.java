/*
 * Reasons passed to stopWorker and carried back in a cancelled result's pauseReason.
 */
package com.tencent.mtt.browser.download.engine;

/**
 * Why a worker is stopped.
 */
public enum PauseReason {
    MANUAL
}
