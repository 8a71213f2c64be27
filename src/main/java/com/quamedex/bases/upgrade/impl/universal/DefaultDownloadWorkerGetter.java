/*
 * Hands out a new CommonDownloader on each call, so sessions never share a downloader made here.
 */
package com.quamedex.bases.upgrade.impl.universal;

import com.quamedex.bases.net.download.CommonDownloader;
import com.quamedex.bases.net.download.IDownloader;

/**
 * 默认的安装包下载器
 */
public class DefaultDownloadWorkerGetter {
    public static IDownloader get() {
        return new CommonDownloader();
    }
}
