/*
 * Supplies the URLs and ids an upgrade flow needs; UpgradeSession's result report uses reportUrl,
 * cid, strategyId and the origin flag.
 */
package com.quamedex.bases.upgrade;

/**
 * 检查更新与上报结果所需的配置
 */
public interface RequestConfig {
    String requestUrl();

    String reportUrl();

    String strategyId();

    String cid();

    String originFlagForRequestHeader();
}
