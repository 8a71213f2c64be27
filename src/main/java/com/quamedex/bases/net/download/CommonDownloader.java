/*
 * Downloads one URL to a file at a time on a single background thread, resuming from a partial
 * copy kept next to the target. download submits a DownloadTask only while no task is pending, and
 * the task clears that slot through onTaskComplete when it ends, so a new download can start only
 * after the previous one has finished or failed. The task writes into a file named after the
 * target plus "_bak" and asks the server only for the bytes after what that file already holds. On
 * success it renames that file onto the target, and it reports progress, completion, pause or
 * error through the listener. cancel sets a flag and interrupts the future, so a resulting failure
 * is reported as a pause instead of an error.
 */
package com.quamedex.bases.net.download;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.quamedex.bases.utils.DFLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 支持断点续传的单任务下载器
 */
public class CommonDownloader implements IDownloader {
    /**
     * onStart is called on the thread that calls download, while onProgress, onComplete, onPause
     * and onError are called from the worker thread.
     */
    private IDownloader.Listener mListener;
    private ThreadPoolExecutor mExecutor;
    /**
     * Non-null while a task is queued or running, and used as the guard that keeps at most one
     * download pending.
     */
    private Future<Void> mTaskFuture;
    /**
     * Set by cancel so that the task's catch block reports onPause instead of onError; each new
     * download resets it to false.
     */
    private boolean mCancel;

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    @Override
    public void download(String url, File saveFilePath) {
        // Calls made while a task is pending are ignored, including calls for a different URL or
        // file.
        synchronized (this) {
            if (mTaskFuture == null) {
                mCancel = false;
                mTaskFuture = getExecutor().submit(new DownloadTask(url, saveFilePath));
                if (mListener != null) mListener.onStart();
            }
        }
    }

    @Override
    public synchronized void cancel() {
        if (mTaskFuture != null) {
            mCancel = true;
            // Passing true interrupts a running worker, so a connect or read in progress can end
            // with an exception that the task then reports as a pause.
            boolean success = mTaskFuture.cancel(true);
            DFLog.d("CommonDownloader", "取消任务 remove = %s", success);
        }
    }

    /**
     * Created lazily as a single-thread pool whose core thread may time out after 60 idle seconds,
     * so no thread lingers between downloads; the unbounded queue means submit is not rejected for
     * lack of room.
     */
    private ThreadPoolExecutor getExecutor() {
        if (mExecutor == null) {
            mExecutor = new ThreadPoolExecutor(
                1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setName("downloadWorker");
                    DFLog.e("CommonDownloader", "create downloadWorker thread, name = %s", thread.getName());
                    return thread;
                }
            });
            mExecutor.allowCoreThreadTimeOut(true);
        }
        return mExecutor;
    }

    /**
     * Synchronized on the same monitor as download and cancel, so clearing the slot cannot
     * interleave with a new submit check.
     */
    private synchronized void onTaskComplete() {
        mTaskFuture = null;
    }

    private class DownloadTask implements Callable<Void> {
        private File original;
        private File bak;
        private String mUrl;
        private HttpURLConnection urlConn;
        /**
         * Total size of the remote file, taken from Content-Range or Content-Length; it is -1 when
         * the server reports neither.
         */
        private long contentLength;

        public DownloadTask(String url, File saveFilePath) {
            original = saveFilePath;
            mUrl = url;
        }

        /**
         * 检查文件是否下载完毕
         */
        private boolean checkIsDownAll() {
            // Requiring a positive size means an unknown length (-1) or an empty response never
            // counts as complete. The check is made against the target file, not the _bak file.
            return original.length() == contentLength && contentLength > 0;
        }

        /**
         * 是否支持断点传输
         *
         * @param url 请求地址
         *
         * @return 输出流
         */
        private FileOutputStream supportBreakpointDownload(URL url) throws IOException {
            String acceptRanges = urlConn.getHeaderField("Accept-Ranges");
            // 支持
            if (!TextUtils.isEmpty(acceptRanges) && acceptRanges.startsWith("bytes")) {
                long downloaded = bak.length();
                urlConn.disconnect();
                urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setRequestProperty("RANGE", "bytes=" + downloaded + "-");
            } else {
                // 这里是第一次下载
                bak.delete();
                return new FileOutputStream(bak, false);
            }

            setDefaultProperties();
            urlConn.connect();
            int responseCode = urlConn.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                return new FileOutputStream(bak, true);
            } else {
                throw new HttpException(responseCode, urlConn.getResponseMessage());
            }
        }

        private void setDefaultProperties() throws IOException {
            urlConn.setRequestProperty("Content-Type", "text/html; charset=UTF-8");

            // 设置请求方式
            urlConn.setRequestMethod("GET");
            // 设置连接超时的时间
            urlConn.setConnectTimeout(10 * 1000);
        }

        /**
         * 创建 临时文件，主要用于 线程断点下载时
         */
        private void createBakFile() {
            // The partial data lives at the target path plus "_bak", e.g. /x/app.apk becomes
            // /x/app.apk_bak, so a later run with the same target continues from it.
            bak = new File(String.format("%s_bak", original.getAbsolutePath()));
        }

        private void renameAndNotifyCompleted() {
            // The existing target is deleted first so the rename does not collide with it; the
            // results of delete and renameTo are not checked.
            original.delete();
            bak.renameTo(original);
            if (mListener != null) mListener.onComplete(original);
        }

        @Override
        public Void call() throws Exception {
            FileOutputStream fout = null;
            try {
                createBakFile();

                // The Range header asks for the bytes from the current _bak length onward; with an
                // absent or empty _bak this is bytes=0-, which is the whole file.
                URL url = new URL(mUrl);
                //打开连接
                urlConn = (HttpURLConnection) url.openConnection();

                //开始断点传输数据，从文件已下载好的位置开始下载
                urlConn.setRequestProperty("RANGE", "bytes=" + bak.length() + "-");
                setDefaultProperties();

                // 发起网络请求
                urlConn.connect();
                int responseCode = urlConn.getResponseCode();

                // Any non-2xx status, including 416 when the range starts at or past the end,
                // becomes an HttpException and goes through the catch block.
                if (responseCode < 200 || responseCode >= 300) {
                    urlConn.disconnect();
                    throw new HttpException(responseCode, urlConn.getResponseMessage());
                }

                //返回内容的字节范围（断点续传关键参数）
                String contentRange = urlConn.getHeaderField("Content-Range");
                // The total size is the part after the last slash, e.g. "bytes 100-999/1000" gives
                // 1000. A server without range support sends none, and its body is the whole file.
                if (contentRange == null) {
                    contentLength = urlConn.getContentLengthLong();
                } else {
                    contentLength = Long.parseLong(contentRange.substring(contentRange.lastIndexOf("/") + 1));
                }

                // Returns early without writing when the target already has exactly the full size,
                // e.g. a 1000-byte target and a Content-Range ending in /1000.
                if (checkIsDownAll()) {
                    urlConn.disconnect();
                    urlConn = null;
                    if (mListener != null) mListener.onComplete(original);
                    onTaskComplete();
                    return null;
                }

                //开启输出流
                // When the server accepts byte ranges, the response continues the _bak data and is
                // appended. Otherwise the old partial file is dropped and rewritten from the
                // start.
                String acceptRanges = urlConn.getHeaderField("Accept-Ranges");
                // 支持
                if (!TextUtils.isEmpty(acceptRanges) && acceptRanges.startsWith("bytes")) {
                    fout = new FileOutputStream(bak, true);
                } else {
                    // 这里是第一次下载
                    bak.delete();
                    fout = new FileOutputStream(bak, false);
                }

                // Progress counts the bytes already kept in _bak, e.g. a resumed 1000-byte file
                // with 400 bytes on disk starts at 400. After a truncation this is 0.
                long currentLength = bak.length();
                InputStream in = urlConn.getInputStream();
                byte[] buf = new byte[8192];
                int len;

                long preMs = System.currentTimeMillis();
                while ((len = in.read(buf)) != -1) {
                    fout.write(buf, 0, len);
                    currentLength = currentLength + len;
                    //一直进行通知会导致UI线程有大量的任务需要去执行
                    //可以设置成一定的时间进行通知
                    if ((System.currentTimeMillis() - preMs) > 50) {
                        if (mListener != null) {
                            mListener.onProgress(currentLength, contentLength);
                        }
                        preMs = System.currentTimeMillis();
                    }
                }
                if (mListener != null) {
                    mListener.onProgress(currentLength, contentLength);
                }

                urlConn.disconnect();
                // The stream is closed before renameAndNotifyCompleted, so the file handle on _bak
                // is released before the file is renamed.
                fout.close();
                urlConn = null;

                renameAndNotifyCompleted();
            } catch (IOException | HttpException e) {
                e.printStackTrace();
                if (urlConn != null) urlConn.disconnect();
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException ignore) {
                    }
                }
                if (mListener != null) {
                    // mCancel separates a user cancel from a network or HTTP failure. In both
                    // cases _bak is kept, so the next download of the same target resumes from it.
                    if (mCancel) {
                        mListener.onPause();
                    } else {
                        mListener.onError(e);
                    }
                }
            }
            // Clears the pending slot so that download accepts a new task; the early-return path
            // above calls it on its own.
            onTaskComplete();
            return null;
        }
    }
}
