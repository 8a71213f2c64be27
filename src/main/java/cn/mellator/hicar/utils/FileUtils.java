/*
 * Reads the whole text from an asset or from any stream as UTF-8. Asset failures are logged and
 * turned into null.
 */
package cn.mellator.hicar.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * 读取assets中的文本文件，失败时返回null
     */
    public static String getStringFromAssets(Context context, String fileName) {
        // try-with-resources closes the asset stream whether reading succeeds or throws.
        try (InputStream in = context.getAssets().open(fileName)) {
            return readText(in);
        } catch (IOException e) {
            DFLog.e("读取assets失败 %s", fileName);
            return null;
        }
    }

    /**
     * 读出流中的全部文本（UTF-8）
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // read returns -1 only at end of stream. Only len bytes of each chunk are copied, because
        // a read may fill just part of the buffer.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toString("UTF-8");
    }
}
