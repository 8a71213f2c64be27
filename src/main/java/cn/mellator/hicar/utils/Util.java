/*
 * Static helpers for GZIP plus Base64 text compression, for UTF-8 reading, writing and deleting of
 * files, for a digits-only check and for an active-network check. The file helpers resolve each
 * name through getOutputFile against App.getApp() and its private files directory, so the
 * application object must already exist. Read and write failures are logged, not thrown.
 */
package cn.mellator.hicar.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import cn.mellator.hicar.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class Util {
    /**
     * GZIP压缩后转Base64
     */
    public static String compress(String str) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The GZIP stream must be closed before toByteArray so that its trailer reaches out.
        // try-with-resources does this.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        }
        // Base64.DEFAULT wraps long output into lines and ends it with a newline.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * 应用私有目录下的输出文件
     */
    private static File getOutputFile(String fileName) {
        return new File(App.getApp().getFilesDir(), fileName);
    }

    /**
     * 读取输出文件的内容，文件不存在或读取失败时返回null
     */
    public static String readOutPutFile(String fileName) {
        File file = getOutputFile(fileName);
        // Checking first returns null for a missing file without logging an error.
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            return FileUtils.readText(in);
        } catch (IOException e) {
            DFLog.e("读取文件失败 %s", fileName);
            return null;
        }
    }

    public static void writeDataToFile(String fileName, String data, boolean append) {
        // With append true, data goes to the end of the file; with false, the old contents are
        // replaced. A missing file is created.
        try (FileOutputStream out = new FileOutputStream(getOutputFile(fileName), append)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            DFLog.e("写入文件失败 %s", fileName);
        }
    }

    public static boolean deleteOutputObj(String fileName) {
        // Returns false when the file is absent or cannot be removed.
        return getOutputFile(fileName).delete();
    }

    /**
     * 是否全为数字
     */
    public static boolean isNumeric(String str) {
        // Needs at least one ASCII digit. "-1" and "1.5" give false, and "007" gives true.
        return str != null && str.matches("[0-9]+");
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
