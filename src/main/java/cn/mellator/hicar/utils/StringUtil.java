package cn.mellator.hicar.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import cn.mellator.hicar.Constant;
import cn.mellator.hicar.net.MD5Util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * 根据标志取最末尾字符串
     */
    public static String getLastStringBySign(String str, String sign) {
        if (TextUtils.isEmpty(str) || !str.contains(sign)) {
            return str;
        }

        String[] split = str.split(Pattern.quote(sign));

        return split[split.length - 1];
    }

    public static String md5(String s) {
        try {
            byte[] strTemp = s.getBytes();
            MessageDigest mdTemp = MessageDigest.getInstance("md5");
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest();
            BigInteger bi = new BigInteger(1, md);
            String result = bi.toString(16);
            while (result.length() < 32) {
                result = "0" + result;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("没有md5这个算法！");
        }
    }

    public static String buildSig(Map<String, String> map) {

        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey().equals("appid")) {
                continue;
            }
            stringBuilder.append(entry.getKey());
            stringBuilder.append(entry.getValue());
        }

        DFLog.d("StringUtil", "sig before : " + stringBuilder.toString());

        stringBuilder.append(Constant.Api.APP_SECRET);

        return MD5Util.getHashMD5(stringBuilder.toString());
    }

    /**
     * Creates a unique cache key based on a url value
     *
     * @param url
     *            The url used in the request
     * @param maxWidth
     *            The max-width of the output
     * @param maxHeight
     *            The max-height of the output
     * @param scaleType
     *            The scaleType of the imageView
     * @return The key used to save the entry
     */
    public static String getCacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {

        return new StringBuilder(url.length() + 12).append("#W").append(maxWidth).append("#H").append(maxHeight)
                .append("#S").append(scaleType.ordinal()).append(url).toString();

    }

    /**
     * default scaleType is CENTER_INSIDE
     */
    public static String getCacheKey(String url, int maxWidth, int maxHeight) {

        return getCacheKey(url, maxWidth, maxHeight, ImageView.ScaleType.CENTER_INSIDE);
    }

}
