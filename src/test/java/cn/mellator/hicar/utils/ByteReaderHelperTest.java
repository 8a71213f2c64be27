/*
 * Checks ByteReaderHelper.doVerify, which reads one named field from JSON bytes and returns its
 * value as a string. The last argument picks the field type: 0 for an integer and 1 for a string.
 * A missing field, bytes that are not JSON, or a field of the other type all give null.
 */
package cn.mellator.hicar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteReaderHelperTest {

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void readsIntAndStringFields() {
        assertEquals("2", ByteReaderHelper.doVerify(bytes("{\"callState\":2}"), "callState", 0));
        assertEquals("tok", ByteReaderHelper.doVerify(bytes("{\"token\":\"tok\"}"), "token", 1));
    }

    @Test
    public void missingFieldOrBadContentGivesNull() {
        assertNull(ByteReaderHelper.doVerify(bytes("{\"other\":1}"), "callState", 0));
        assertNull(ByteReaderHelper.doVerify(bytes("not json"), "callState", 0));
    }

    @Test
    public void fieldOfAnotherTypeGivesNull() {
        assertNull(ByteReaderHelper.doVerify(bytes("{\"callState\":\"2\"}"), "callState", 0));
        assertNull(ByteReaderHelper.doVerify(bytes("{\"callState\":1.5}"), "callState", 0));
        // 4294967296 is 2^32, past the int range, so an integer field that does not fit an int is
        // refused like the quoted "2" and the 1.5.
        assertNull(ByteReaderHelper.doVerify(bytes("{\"callState\":4294967296}"), "callState", 0));
        assertNull(ByteReaderHelper.doVerify(bytes("{\"token\":12}"), "token", 1));
        assertNull(ByteReaderHelper.doVerify(bytes("{\"token\":true}"), "token", 1));
    }
}
