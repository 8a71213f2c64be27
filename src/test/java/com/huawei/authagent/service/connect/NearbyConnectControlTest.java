/*
 * Checks that NearbyConnectControl frees the car for another phone both when a channel ends
 * cleanly and when a connect attempt cannot open. Each test initialises a fresh control on the
 * Robolectric application. A local await polls a Callable every 20 ms for up to five seconds until
 * it returns non-null.
 */
package com.huawei.authagent.service.connect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.huawei.authagent.data.DeviceInfo;
import com.huawei.nearbysdk.NearbyAdapter;
import com.huawei.nearbysdk.NearbyConfig;
import com.huawei.nearbysdk.NearbyDevice;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A connection that ends without a read error, or never opens, frees the car for the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyConnectControlTest {
    private static final String MAC = "AA:BB:CC:DD:EE:02";

    @Test
    public void channelThePhoneEndsNormallyLetsNextChannelIn() throws Exception {
        NearbyConnectControl control = new NearbyConnectControl();
        control.initConnectControl(RuntimeEnvironment.getApplication());
        NearbyDevice phone = new NearbyDevice.Builder().withBrMac(MAC).withHuaWeiIdName("Mate").build();

        // the car reads the end of the stream, and takes the next channel
        await(() -> NearbyAdapter.requestChannel(phone, NearbyConfig.BusinessTypeEnum.InstantMessage, 19, 2))
                .shutdownOutput();
        // A null from requestChannel keeps await polling, so this passes only once the car accepts
        // a second channel.
        await(() -> NearbyAdapter.requestChannel(phone, NearbyConfig.BusinessTypeEnum.InstantMessage, 19, 2));
    }

    @Test
    public void connectionThatCannotOpenWithoutCarModeIdLetsNextConnectionStart() throws Exception {
        NearbyConnectControl control = new NearbyConnectControl();
        control.initConnectControl(RuntimeEnvironment.getApplication());
        DeviceInfo phone = new DeviceInfo();
        phone.setDeviceMac(MAC);

        // The first attempt is accepted. The second is retried until it returns true, with false
        // mapped to null so await keeps polling.
        assertTrue(control.startNearbyConnect(phone));
        await(() -> control.startNearbyConnect(phone) ? true : null);
    }

    private static <T> T await(Callable<T> result) throws Exception {
        long end = System.currentTimeMillis() + 5_000;
        T value;
        // The call comes before the deadline check, so a value produced on the last poll still
        // counts.
        while ((value = result.call()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull("timed out", value);
        return value;
    }
}
