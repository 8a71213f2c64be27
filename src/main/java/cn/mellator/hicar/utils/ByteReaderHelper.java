/*
 * Decodes a byte array as UTF-8 text, parses it as one JSON object and returns the named field as
 * a string, logging through DFLog along the way. The type flag picks whether the field must hold
 * an Integer or a String, and any read, parse or type mismatch leaves the result null.
 */
package cn.mellator.hicar.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析byte中的JSON内容并读取相关字段
 */
public class ByteReaderHelper {

    /**
     * 检测byte中的JSON是否含有相关字段，并返回该字段的值
     *
     * @param content byte内容
     * @param field   待校验的信息
     * @param type    结果类型，0：返回INT类型，1：返回string类型
     * @return 字段的值，解析失败时为null
     */
    public static String doVerify(byte[] content, String field, int type) {
        StringBuilder stringBuilder = new StringBuilder();
        InputStream inputStream = new ByteArrayInputStream(content);
        BufferedReader bufferedReader =
                new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        try {
            String line;
            // Each line is re-terminated with \n, so CRLF input comes back with LF only; the log
            // call prints the whole text read so far, not just the new line.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line + "\n");
                DFLog.d(stringBuilder.toString());
            }
            bufferedReader.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // result stays null unless the chosen branch finishes, so a type other than 0 or 1 also
        // returns null.
        String result = null;
        try {
            if (stringBuilder.toString() == null) {
                DFLog.d("msg = null");
                return result;
            }
            Log.d("ActivityThread", "doVerify: " + stringBuilder.toString());
            // Empty or non-JSON content, or a missing field below, throws JSONException, and a field
            // of another type throws ClassCastException; both are caught and leave result null.
            JSONObject jsonObject = new JSONObject(stringBuilder.toString());
            // Type 0: the field must hold an Integer and is returned in decimal, e.g. {"code":5}
            // with field "code" gives "5"; a value of -1 is still returned, and only the log flag
            // marks it false.
            if (type == 0) {
                boolean resultVal = -1 != (Integer) jsonObject.get(field);
                DFLog.d("校验字段 [ " + field + "] 是否存在 结果 = " + resultVal);
                Integer resultTmp = (Integer) jsonObject.get(field);
                result = String.valueOf(jsonObject.get(field));
            } else if (type == 1) {
                // Type 1: the field must be a String and is returned as is, even when it is empty.
                boolean resultVal = !TextUtils.isEmpty((String) jsonObject.get(field));
                DFLog.d("校验字段 [ " + field + "] 是否存在 结果 = " + resultVal);

                TextUtils.isEmpty(jsonObject.getString(field));
                result = (String) jsonObject.get(field);
            }
        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
        }
        return result;

    }
}
