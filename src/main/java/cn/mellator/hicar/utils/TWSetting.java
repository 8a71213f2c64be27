/*
 * Reference-counted singleton around TWUtil. The first open call opens the connection with the
 * given short array and starts it, and later calls return the same instance. Each close lowers the
 * count, and the connection is stopped and closed only when the count returns to zero.
 */
package cn.mellator.hicar.utils;

import android.tw.john.TWUtil;

public class TWSetting extends TWUtil {
    private static TWSetting mTW = new TWSetting();
    private static int mCount = 0;

    /**
     * 获取可用的TWSetting (启动监听线程)
     */
    public static TWSetting open() {
        // If the open fails, the count is put back to zero, so the next call tries again instead
        // of handing out an unopened instance.
        if (mCount++ == 0) {
            if (mTW.open(new short[]{513, 769, -24804}) != 0) {
                mCount--;
                return null;
            }
            mTW.start();
        }
        return mTW;
    }

    public static final int REQUEST_SOURCE = 40465;

    public void requestSource(boolean num) {
        // true is sent as status 1 and false as 129.
        this.requestSource(num ? 1 : 129);
    }

    public void requestSource(int status) {
        mTW.write(REQUEST_SOURCE, 0xc0, status);
    }

    /**
     * 关闭服务
     */
    @Override
    public void close() {
        // The mCount > 0 guard keeps extra close calls from driving the count negative.
        if (mCount > 0 && --mCount == 0) {
            stop();
            super.close();
        }
    }
}
