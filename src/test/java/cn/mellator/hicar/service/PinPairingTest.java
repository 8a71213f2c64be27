/*
 * Checks wireless PIN pairing through HiCarService on the TS10 model: the PIN it shows, a phone
 * that enters it, the trust list and its stored file, reconnect after a restart, a hardware hash
 * and a log served over the data socket, and the QR code. Every PIN the service shows is recorded
 * in mPins by a listener that is registered again each time the service starts. Advertising is
 * started by handleStartAdv, and tests that need a paired phone go through pair(), which uses the
 * newest PIN. The static HiCarAdapter is read by reflection for reconnect and QR-code calls.
 */
package cn.mellator.hicar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;

import cn.mellator.hicar.App;
import cn.mellator.hicar.adapter.HiCarDemoCarAdapter;
import cn.mellator.hicar.bean.DeviceBean;
import cn.mellator.hicar.iface.HiCarDemoServiceListener;
import cn.mellator.hicar.utils.PreferencesUtils;

import com.huawei.hicarsdk.HiCarAdapter;
import com.huawei.hicarsdk.TrustPhoneInfo;
import com.huawei.managementsdk.hardware.data.ScreenInfo;
import com.huawei.managementsdk.hardware.impl.HardwareUtils;
import com.huawei.managementsdk.hardware.impl.HashCalculatorUtils;

import host.Hosts;
import host.Phone;
import host.TestHosts;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Wireless pairing through HiCarService with the stand-ins: the PIN on screen, a phone that enters
 * it, the trusted phones, reconnect, hardware info and logs, and the QR code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PinPairingTest {
    private static final String NAME = "Mate 40";

    private static final String MAC = "AA:BB:CC:DD:EE:01";

    /**
     * The listener appends here while tests read and clear the list; a copy-on-write list lets
     * each read work on a consistent snapshot.
     */
    private final List<String> mPins = new CopyOnWriteArrayList<>();

    private HiCarService mService;

    private Phone mPhone;

    @Before
    public void setUp() {
        ShadowBuild.setModel("ums512_1h10_Natv");
        Hosts.installAll();
        startService();
        mPhone = new Phone("3f1c9a7e-phone", NAME, MAC);
    }

    @After
    public void tearDown() throws Exception {
        TestHosts.stopHiCarService(mService);
    }

    @Test
    public void phoneEnteringShownPinPairsAndConnectsWrongPinIsRefused() throws Exception {
        // Starting advertising makes the service show its first PIN, which is a string of six
        // digits.
        mService.handleStartAdv();
        String pin = mPins.get(0);
        assertTrue(pin.matches("[0-9]{6}"));

        // The wrong PIN is always the other of two fixed values, so it never matches the one
        // shown; a refused phone leaves no trust entry and no deviceInfo file.
        assertFalse(mPhone.enterPin(pin.equals("000000") ? "111111" : "000000"));
        assertTrue(mService.getTrustDeviceList().isEmpty());
        assertFalse(mService.getFileStreamPath("deviceInfo").exists());

        assertTrue(mPhone.enterPin(pin));
        TestHosts.await(mService::isConnectedDevice);
        assertEquals(NAME, mService.getTrustDeviceList().get(0).getPhoneName());
        // ISO-8859-1 maps each byte to one char, so the file reads into a string whatever bytes it
        // holds; it must be non-empty and must not contain the phone name in plain text.
        String stored = new String(Files.readAllBytes(mService.getFileStreamPath("deviceInfo").toPath()),
                StandardCharsets.ISO_8859_1);
        assertTrue(stored.length() > 0 && !stored.contains(NAME));
    }

    @Test
    public void pairedPhoneIsListedUntilDeleted() throws Exception {
        pair();
        String id = HiCarService.getConnectedPhoneId();
        TrustPhoneInfo phone = mService.getTrustDeviceList().get(0);
        // Name, id and MAC are joined into one string so a single assertion covers all three.
        assertEquals(NAME + "|" + id + "|" + MAC,
                phone.getPhoneName() + "|" + phone.getPhoneId() + "|" + phone.getPhoneBrMac());
        DeviceBean bean = mService.getTrustDeviceWrapped().get(0);
        // The wrapped list also marks the phone as connected.
        assertEquals(NAME + "|" + id + "|" + MAC + "|true",
                bean.getPhoneName() + "|" + bean.getPhoneId() + "|" + bean.getPhoneBrMac() + "|" + bean.isConnect());

        mPhone.disconnect();
        TestHosts.await(() -> !mService.isConnectedDevice());
        // The phone is disconnected and the wait finishes before the delete, so the deletion
        // applies to a trusted phone that is offline.
        mService.deleteTrustDevice(id);
        assertTrue(mService.getTrustDeviceList().isEmpty());
        // an untrusted phone is not reconnected
        assertEquals(-1, adapter().startReconnect(MAC));
    }

    @Test
    public void lastTrustedPhoneReconnectsWithoutPinAfterRestart() throws Exception {
        pair();
        String id = HiCarService.getConnectedPhoneId();
        TestHosts.stopHiCarService(mService);
        // the car was switched off while connected: the last phone stays stored
        PreferencesUtils.putString(mService, "LastConnectPhoneId", id);
        // Reconnect is turned on and old PINs are cleared, so any PIN shown after the restart
        // would show up in mPins.
        SystemProperties.set("persist.hicar.reconnect", "true");
        mPins.clear();

        // The new service finds the stored last phone by id and gives its MAC.
        startService();
        assertEquals(MAC, mService.getLastConnectDevice().getPhoneBrMac());
        // The clock is moved 5 s forward so the service's delayed reconnect can run; the phone
        // must then come back with no new PIN shown.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        TestHosts.await(() -> mPhone.isReconnected() && mService.isConnectedDevice());
        assertTrue(mPins.isEmpty());
    }

    @Test
    public void phoneGetsHardwareInfoAndReadsLogOverDataSocket() throws Exception {
        pair();
        ScreenInfo screen = HardwareUtils.getScreenInfo(mService.getApplicationContext());
        // The expected hash is taken over one string made by joining, in this order, the maker
        // name, brand, model, CPU ABI, RAM, ROM, screen size, resolution, two fixed chip names,
        // Android release and kernel version.
        String expected = HashCalculatorUtils.hashSignatureText("ExampleMaker" + Build.BRAND + Build.MODEL
                + Build.CPU_ABI + HardwareUtils.getRam() + HardwareUtils.getRom() + screen.getScreenSizeStr()
                + screen.getScreenResolution() + "QCC5120" + "BCM6338" + Build.VERSION.RELEASE
                + HardwareUtils.getLinuxKernel());
        // Command "1" sent by the phone over the data socket returns this hash in its "hash"
        // field.
        assertEquals(expected, mPhone.command(new JSONObject().put("cmdId", "1")).getString("hash"));

        assertTrue(mPhone.readLog().contains("HiCarAuth :NearbyConnectControl"));
    }

    @Test
    public void qrCodeCarriesModelMacModuleIdsAndCurrentPin() throws Exception {
        // The QR code is asked for before any pairing, straight from the adapter.
        String url = adapter().generateQrCode();
        assertTrue(url, url.startsWith("hicar://car/connect?"));
        Uri qr = Uri.parse(url);
        assertEquals("ExampleMaker", qr.getQueryParameter("devicename"));
        assertEquals(HiCarDemoCarAdapter.getInstance().getBlueToothMac(), qr.getQueryParameter("mac"));
        // Module and submodule ids are joined so one assertion checks both.
        assertEquals("00040A|00", qr.getQueryParameter("moduleid") + "|" + qr.getQueryParameter("submoduleid"));
        // The PIN in the QR code is the current PIN, so entering it pairs the phone.
        assertTrue(mPhone.enterPin(qr.getQueryParameter("pin")));
        TestHosts.await(mService::isConnectedDevice);
    }

    @Test
    public void thirdWrongPinShowsNewPin() throws Exception {
        mService.handleStartAdv();
        String pin = mPins.get(0);
        String wrong = pin.equals("000000") ? "111111" : "000000";
        // Two wrong PINs keep the first PIN; the third makes the service show a second one, and
        // only that new PIN then pairs.
        assertFalse(mPhone.enterPin(wrong));
        assertFalse(mPhone.enterPin(wrong));
        assertEquals(1, mPins.size());
        assertFalse(mPhone.enterPin(wrong));
        TestHosts.await(() -> mPins.size() == 2);
        assertTrue(mPhone.enterPin(mPins.get(1)));
        TestHosts.await(mService::isConnectedDevice);
    }

    private void startService() {
        mService = TestHosts.startHiCarService();
        // The listener belongs to one service instance, so every start, the restart included,
        // registers a new one.
        mService.registerServiceListener(new PinListener());
    }

    private void pair() throws Exception {
        mService.handleStartAdv();
        // The newest PIN is used, because an earlier start in the same test may have added PINs
        // before this one.
        assertTrue(mPhone.enterPin(mPins.get(mPins.size() - 1)));
        TestHosts.await(mService::isConnectedDevice);
    }

    /**
     * The adapter is a static field of HiCarService, so get(null) reads it without an instance.
     */
    private static HiCarAdapter adapter() throws ReflectiveOperationException {
        Field field = HiCarService.class.getDeclaredField("mHiCarAdapter");
        field.setAccessible(true);
        return (HiCarAdapter) field.get(null);
    }

    private class PinListener implements HiCarDemoServiceListener {
        @Override
        public void onPinCode(String pinCode) {
            mPins.add(pinCode);
        }

        @Override
        public void onDataReceive(String phoneId, int type, byte[] value) {
        }

        @Override
        public void onStartProjectFail() {
        }

        @Override
        public void onDeviceChange(String phoneId, int action, int flag) {
        }

        @Override
        public void onDeviceServiceChange(String phoneId, int action) {
        }

        @Override
        public void onLocalVoiceWakeUp() {
        }
    }
}
