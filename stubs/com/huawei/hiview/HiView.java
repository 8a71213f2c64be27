package com.huawei.hiview;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for HiView, the system's log and event service (outside code). It writes to
 * android.util.Log and keeps what is logged (HiLog) and reported (HiEvent); getUploadFile puts
 * either into a file served by HiViewProvider and gives its content Uri.
 */
public final class HiView {
    /**
     * Authority of HiViewProvider, which serves the upload files.
     */
    public static final String AUTHORITY = "com.huawei.hiview.upload";

    static final String TAG = "HiView";

    private static final String[] UPLOAD_FILES = {"hilog.log", "hievent.log"};

    private static final StringBuilder[] RECORDS = {new StringBuilder(), new StringBuilder()};

    private static Context sContext;

    private HiView() {
    }

    public static synchronized void onCreate(Context context) {
        sContext = context == null ? null : context.getApplicationContext();
    }

    public static synchronized void onDestroy() {
        sContext = null;
    }

    public static void report(HiEvent event) {
        Log.i(TAG, "event " + event);
        record(1, event.toString());
    }

    /**
     * @param index 0 for the log, 1 for the events
     * @return content Uri of a file holding what was kept so far; null before onCreate or for
     *         another index
     */
    public static synchronized Uri getUploadFile(int index) {
        if (sContext == null || index < 0 || index >= UPLOAD_FILES.length) {
            return null;
        }
        File file = new File(uploadDir(sContext), UPLOAD_FILES[index]);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(RECORDS[index].toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "write upload file failed", e);
            return null;
        }
        return Uri.parse("content://" + AUTHORITY + "/" + UPLOAD_FILES[index]);
    }

    static File uploadDir(Context context) {
        return new File(context.getFilesDir(), "hiview");
    }

    static synchronized void record(int index, String line) {
        RECORDS[index].append(line).append('\n');
    }
}
