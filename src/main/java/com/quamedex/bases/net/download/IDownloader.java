package com.quamedex.bases.net.download;

import java.io.File;

/**
 * 下载器
 */
public interface IDownloader {
    void download(String url, File saveFilePath);

    void cancel();

    void setListener(Listener listener);

    /**
     * Called on the download thread, except onStart which runs on the caller's.
     */
    interface Listener {
        void onStart();

        void onProgress(long current, long total);

        void onPause();

        void onError(Throwable throwable);

        void onComplete(File file);
    }
}
