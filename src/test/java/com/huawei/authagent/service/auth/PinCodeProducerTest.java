/*
 * Calls PinCodeProducer.producePinCode 300 times. Every pin must be exactly six digits and at
 * least one must start with 0, so a pin that dropped its leading zeros would fail.
 */
package com.huawei.authagent.service.auth;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PinCodeProducerTest {
    @Test
    public void pinIsSixDigitsKeepingLeadingZeros() {
        boolean isLeadingZeroSeen = false;
        for (int i = 0; i < 300; i++) {
            String pin = PinCodeProducer.producePinCode();
            assertTrue(pin, pin.matches("[0-9]{6}"));
            isLeadingZeroSeen |= pin.startsWith("0");
        }
        assertTrue(isLeadingZeroSeen);
    }
}
