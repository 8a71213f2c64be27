/*
 * Frames one message for the data socket as a 4-byte flag, a 4-byte length and then the payload
 * bytes. The payload is taken from a copy of the array passed to the constructor.
 */
package com.huawei.managementsdk.datasocket.msgbody;

import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.datasocket.constant.DataSocketConstant;

/**
 * MsgBody
 *
 */
public class MsgBody {
    private static final String TAG = "MsgBody ";

    private static final int BYTE_INIT_SIZE = 4;

    private int mFlag;
    private byte[] mByteData;

    /**
     * MsgBody
     *
     * @param flag flag
     * @param data data
     */
    public MsgBody(int flag, byte[] data) {
        mFlag = flag;
        if (data != null) {
            // The payload is copied, so later changes to the caller's array do not change the
            // framed message.
            mByteData = new byte[data.length];
            System.arraycopy(data, 0, mByteData, 0, data.length);
        }
    }

    /**
     * getMsgBody
     *
     * @return arr
     */
    public byte[] getMsgBody() {
        if (mByteData == null) {
            // With null data the result is only four zero bytes, not a full eight-byte head with a
            // zero length.
            return new byte[DataSocketConstant.MSG_HEAD];
        }

        byte[] flagByte = CommonUtils.intToFourByte(mFlag);
        byte[] lengthByte = CommonUtils.intToFourByte(mByteData.length);
        LogUtils.i(TAG, "length = " + mByteData.length + ", trans length = " + CommonUtils.fourByteToInt(lengthByte));
        // In both merges the third argument equals the length of the second array, so a 10-byte
        // payload yields the 8-byte head followed by those 10 bytes.
        byte[] headMsg = CommonUtils.byteMerger(flagByte, lengthByte, BYTE_INIT_SIZE);
        return CommonUtils.byteMerger(headMsg, mByteData, mByteData.length);
    }
}
