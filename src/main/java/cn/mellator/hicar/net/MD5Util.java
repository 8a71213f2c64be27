/*
 * Hands MD5 hashing on to StringUtil.md5.
 */
package cn.mellator.hicar.net;

import cn.mellator.hicar.utils.StringUtil;

public class MD5Util {

    /**
     * 32位小写十六进制MD5
     */
    public static String getHashMD5(String s) {
        return StringUtil.md5(s);
    }
}
