/*
 * Checks that MsgCryptTool's packed log data opens only with the key it was packed under, and
 * checks the frame MsgBody builds around it. A second test packs under a lowered SDK level with an
 * 8-byte key and requires that the result does not open to the plaintext.
 */
package com.huawei.managementsdk.datasocket.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Build;

import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.datasocket.msgbody.MsgBody;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MsgCryptToolTest {
    @Test
    public void packedLogOpensOnlyWithItsSessionKeyAndIsFramedWithFlagAndLength() {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] packed = new MsgCryptTool(key).packMsgData("log line".getBytes(StandardCharsets.UTF_8));
        assertEquals("log line", new String(new MsgCryptTool(key).unPackMsgData(packed), StandardCharsets.UTF_8));
        byte[] otherKey = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
        // A wrong key gives back a 16-byte array of zeros rather than throwing.
        assertArrayEquals(new byte[16], new MsgCryptTool(otherKey).unPackMsgData(packed));

        byte[] frame = new MsgBody(2, packed).getMsgBody();
        assertEquals(2, CommonUtils.fourByteToInt(Arrays.copyOfRange(frame, 0, 4)));
        // Bytes 4 to 8 hold the payload length, not the frame length: for a frame of n bytes this
        // is n − 8.
        assertEquals(packed.length, CommonUtils.fourByteToInt(Arrays.copyOfRange(frame, 4, 8)));
        assertArrayEquals(packed, Arrays.copyOfRange(frame, 8, frame.length));
    }

    @Test
    public void olderDeviceWithoutValidSessionKeyDoesNotEncryptUnderZeroKey() {
        int sdk = Build.VERSION.SDK_INT;
        byte[] packed;
        // SDK_INT is forced to 22 only around packMsgData and restored in finally, so a failing
        // call cannot leave the lowered level to the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            packed = new MsgCryptTool(new byte[8]).packMsgData("log line".getBytes(StandardCharsets.UTF_8));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        byte[] opened = new MsgCryptTool(new byte[16]).unPackMsgData(packed);
        // The test only asserts that the bytes do not open to the plaintext; it does not pin what
        // packMsgData produced.
        assertNotEquals("log line", new String(opened, StandardCharsets.UTF_8));
    }
}
