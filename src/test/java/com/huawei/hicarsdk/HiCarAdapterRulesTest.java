/*
 * Exercises the SDK's public calls under Robolectric against the device service that Hosts
 * installs. Each test initialises through HiCarAdapter.init, whose callback stores the adapter and
 * logs a result code, then registers Events as the device listener so the test can wait on device
 * events. initSdk must run before any call on mAdapter or mDevice. tearDown undoes it in reverse
 * order: it disconnects the phone, waits for the SDK to see that, unregisters the listener and
 * then calls deInit.
 */
package com.huawei.hicarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import com.huawei.dmsdpsdk.DeviceInfo;

import host.DmsdpDeviceService;
import host.Hosts;
import host.TestHosts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Rules of the SDK's public calls: config validation, the car config sent to the device service,
 * the data type range, reconnect refusals and the connection state answers.
 */
@RunWith(RobolectricTestRunner.class)
public class HiCarAdapterRulesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * One entry per init callback: 0 for success, the error code for a failure. It is synchronized
     * because TestHosts notes that the SDK's init thread runs onInitSuccess.
     */
    private final List<Integer> mInitResults = Collections.synchronizedList(new ArrayList<>());

    private final Events mEvents = new Events();

    /**
     * Set only in initSdk. tearDown reaches it only once mAdapter is set, which only happens
     * through initSdk.
     */
    private DmsdpDeviceService mDevice;

    private HiCarAdapter mAdapter;

    private final HiCarInitCallback mCallback = new HiCarInitCallback() {
        @Override
        public void onInitSuccess(HiCarAdapter hiCarAdapter) {
            // initSdk polls for this field to become non-null, so setting it is the signal that
            // init finished.
            mAdapter = hiCarAdapter;
            mInitResults.add(0);
        }

        @Override
        public void onInitFail(int errorCode) {
            mInitResults.add(errorCode);
        }

        @Override
        public void onBinderDied() {
        }
    };

    /**
     * Device events only; the rest of CarListener is not used here.
     */
    private static class Events implements CarListener {
        /**
         * Event codes in arrival order. The tests poll it with contains, so a code that arrives
         * more than once is still found.
         */
        final List<Integer> mEvents = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onDeviceChange(String deviceId, int event, int extra) {
            mEvents.add(event);
        }

        @Override
        public void onDeviceServiceChange(String serviceId, int event) {
        }

        @Override
        public void onDataReceive(String deviceId, int dataType, byte[] data) {
        }

        @Override
        public void onPinCode(String code) {
        }

        @Override
        public long getSecureFileSize(String path) {
            return -1;
        }

        @Override
        public byte[] readSecureFile(String path) {
            return null;
        }

        @Override
        public boolean writeSecureFile(String path, byte[] fileData) {
            return false;
        }

        @Override
        public boolean removeSecureFile(String path) {
            return false;
        }
    }

    /**
     * A config that init accepts. Each refusal case in initRefusesInvalidConfigs changes one value
     * of it: a mode id of 6 characters, a mode id containing a G, a MAC with dashes instead of
     * colons, or no hardware info.
     */
    private static CarConfig.Builder validConfig() {
        return new CarConfig.Builder().withBrMac("AA:BB:CC:DD:EE:0F").withModeId("00040A00")
                .withHardwareInfo(new HardwareInfo("Car", "QCC5120", "BCM6338"));
    }

    /**
     * Initialises the SDK against the device-service stand-in, with a device listener.
     */
    private void initSdk(CarConfig config) {
        // The device service has to be installed before init, as TestHosts also requires.
        mDevice = Hosts.installDmsdpDeviceService();
        HiCarAdapter.init(mContext, config, mCallback);
        // Waits for onInitSuccess. A failed init would leave mAdapter null, and this line would
        // then end in await's timeout error after 35 s.
        TestHosts.await(() -> mAdapter != null);
        assertEquals(0, DmsdpAdapter.getInstance().registerDmsdpListener(mEvents));
    }

    @After
    public void tearDown() {
        // Only tests that initialised have anything to undo; initRefusesInvalidConfigs never sets
        // mAdapter.
        if (mAdapter != null) {
            // The phone is disconnected and isDeviceConnected is waited on until it turns false,
            // all before deInit, so the next test starts with no phone connected.
            if (DmsdpAdapter.getInstance().isDeviceConnected()) {
                mDevice.disconnectPhone();
                TestHosts.await(() -> !DmsdpAdapter.getInstance().isDeviceConnected());
            }
            DmsdpAdapter.getInstance().unRegisterDmsdpListener(mEvents);
            mAdapter.deInit();
        }
    }

    @Test
    public void initRefusesInvalidConfigs() {
        HiCarAdapter.init(mContext, null, mCallback);
        HiCarAdapter.init(mContext, validConfig().withModeId("00040A").build(), mCallback);
        HiCarAdapter.init(mContext, validConfig().withModeId("0004GA00").build(), mCallback);
        HiCarAdapter.init(mContext, validConfig().withBrMac("AA-BB-CC-DD-EE-0F").build(), mCallback);
        HiCarAdapter.init(mContext, validConfig().withHardwareInfo(null).build(), mCallback);
        HiCarAdapter.init(null, validConfig().build(), mCallback);
        // All six results are checked right after the calls with no wait, so each refusal must
        // reach onInitFail before init returns. A null config and the four bad values give -2, and
        // a null context gives -1; the list follows the order of the calls.
        assertEquals(Arrays.asList(-2, -2, -2, -2, -2, -1), mInitResults);
    }

    @Test
    public void carConfigFallsBackToTheDisplayAndLeavesUnsetValuesOut() {
        initSdk(validConfig().build());
        // The config set no screen size, so the first DeviceInfo carries the real display size
        // under 1012 and 1013. Keys for unset values, such as 1033 and 1005, are left out rather
        // than filled with defaults.
        Map<Integer, Object> measured = mDevice.lastDeviceInfo().getProperties();
        Point display = new Point();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(display);
        assertEquals(display.x, measured.get(1012));
        assertEquals(display.y, measured.get(1013));
        assertEquals("00040A00", measured.get(2003));
        assertFalse(measured.containsKey(1033));
        assertFalse(measured.containsKey(1005));

        // updateCarConfig returns 0 and sends a new DeviceInfo, which is read back through
        // lastDeviceInfo.
        assertEquals(0, mAdapter.updateCarConfig(validConfig().withScreenWidth(1920).withScreenHeight(720)
                .withScreenSize(12.82f).withAdvPower(-40).withDefaultAudioFormat(1).build()));
        DeviceInfo configured = mDevice.lastDeviceInfo();
        assertEquals(4, configured.getDeviceType());
        Map<Integer, Object> properties = configured.getProperties();
        assertEquals(1920, properties.get(1012));
        assertEquals(720, properties.get(1013));
        // physical size split from the 12.82 inch diagonal
        assertEquals(305, properties.get(1018));
        assertEquals(114, properties.get(1019));
        assertEquals(-40, properties.get(1033));
        // The default audio format travels as a string inside an extendInfo JSON object, not under
        // a key of its own.
        assertEquals("{\"extendInfo\":{\"default_audio_format\":\"1\"}}", properties.get(2023));
    }

    @Test
    public void connectionStateAnswersAndRefusals() {
        initSdk(validConfig().withSupportWireless(true).withSupportReconnect(true).build());
        // Before any phone connects, 499 and 600 lie outside the accepted data types. 500 is
        // refused with the same -2 until the connection below, after which the same call returns
        // 0.
        assertEquals(-2, mAdapter.sendCarData(499, new byte[] {1}));
        assertEquals(-2, mAdapter.sendCarData(600, new byte[] {1}));
        assertEquals(-2, mAdapter.sendCarData(500, new byte[] {1}));
        // Returns -1 while nothing is connected; after connectPhone the same call gives 4.
        assertEquals(-1, mAdapter.getConnectionType());
        assertEquals("1.0.0", mAdapter.getVersion());

        // advertising (106 from the device) refuses a reconnect
        assertEquals(0, mAdapter.sendKeyEvent(2000, 0));
        TestHosts.await(() -> mEvents.mEvents.contains(106));
        assertEquals(-52, mAdapter.startReconnect("AA:BB:CC:DD:EE:01"));

        // Connects a phone whose MAC is the reconnect target; 101 is the event the test waits for
        // before checking the connected answers.
        mDevice.connectPhone("phone-1", "Mate", "AA:BB:CC:DD:EE:01");
        TestHosts.await(() -> mEvents.mEvents.contains(101));
        assertEquals(4, mAdapter.getConnectionType());
        assertEquals(0, mAdapter.sendCarData(500, new byte[] {1}));
        // Once connected, both reconnect and advertising are refused with -50, a different code
        // from the -52 given while advertising.
        assertEquals(-50, mAdapter.startReconnect("AA:BB:CC:DD:EE:01"));
        assertEquals(-50, mAdapter.startAdv());
    }
}
