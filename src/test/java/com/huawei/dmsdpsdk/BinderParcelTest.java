/*
 * Passes the DMSDP binder types through real parcels by wrapping each Stub with remote(). This
 * hides the local interface, so asInterface returns the Proxy and every call is marshalled by the
 * Proxy and unmarshalled by the Stub. Device and service events on IDMSDPListener, car calls on
 * IDMSDPAdapter served by a DmsdpDeviceService, and audio answers from IDMSDPCarAudioListener are
 * each checked field by field on the receiving side.
 */
package com.huawei.dmsdpsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.IBinder;

import com.huawei.dmsdpsdk.util.Util;

import host.DmsdpDeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The types the binder carries arrive whole when Proxy and Stub talk through parcels, as they do
 * between the app and the device service's process.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderParcelTest {
    /**
     * The binder as another process sees it: no local interface, so asInterface gives a Proxy.
     */
    private static IBinder remote(IBinder binder) {
        // The dynamic proxy answers null to queryLocalInterface and forwards every other IBinder
        // call, including transact, to the real binder.
        return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                (proxy, method, args) -> "queryLocalInterface".equals(method.getName())
                        ? null : method.invoke(binder, args));
    }

    @Test
    public void deviceEventsCarryDeviceServiceAndExtras() throws Exception {
        // Slots 0 to 2 hold the onDeviceChange arguments and slots 3 to 5 the
        // onDeviceServiceChange ones, exactly as they arrived after unparceling.
        final Object[] got = new Object[6];
        IDMSDPListener listener = IDMSDPListener.Stub.asInterface(remote(new IDMSDPListener.Stub() {
            @Override
            public void onDeviceChange(DMSDPDevice device, int state, Map info) {
                got[0] = device;
                got[1] = state;
                got[2] = info;
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService service, int state, Map info) {
                got[3] = service;
                got[4] = state;
                got[5] = info;
            }
        }));
        DMSDPDevice phone = new DMSDPDevice("phone-1", 2);
        phone.setDeviceName("Mate");
        phone.setBluetoothMac("AA:BB:CC:DD:EE:01");
        // The extras carry an Integer value, checked below to come back as 4.
        listener.onDeviceChange(phone, 101, Collections.singletonMap("CONNECT_TYPE", 4));
        // The extras map is null here and must arrive as null.
        listener.onDeviceServiceChange(new DMSDPDeviceService("phone-1", "Mate", "display1", 8), 207, null);

        DMSDPDevice device = (DMSDPDevice) got[0];
        assertEquals("phone-1", device.getDeviceId());
        assertEquals("Mate", device.getDeviceName());
        assertEquals("AA:BB:CC:DD:EE:01", device.getBluetoothMac());
        assertEquals(101, got[1]);
        assertEquals(4, ((Map) got[2]).get("CONNECT_TYPE"));
        DMSDPDeviceService service = (DMSDPDeviceService) got[3];
        assertEquals("display1", service.getServiceId());
        assertEquals(8, service.getServiceType());
        assertEquals(207, got[4]);
        assertNull(got[5]);
    }

    @Test
    public void carCallsReachTheDeviceServiceWhole() throws Exception {
        // The service is built through Robolectric so that its onBind returns the real adapter
        // Stub.
        DmsdpDeviceService host = Robolectric.buildService(DmsdpDeviceService.class).create().get();
        IDMSDPAdapter service = IDMSDPAdapter.Stub.asInterface(remote(host.onBind(null)));
        assertTrue(service.hasInit());

        DeviceInfo info = new DeviceInfo("car-1");
        info.setDeviceType(4);
        // The properties cover four value kinds (string, boolean, int and int array), each checked
        // after the trip.
        info.addProperties(2003, "00040A00");
        info.addProperties(5007, false);
        info.addProperties(1005, 1280);
        info.addProperties(2027, new int[] {36, 149});
        assertEquals(0, service.setDeviceInfo(1, info));
        DeviceInfo got = host.lastDeviceInfo();
        assertEquals("car-1", got.getDeviceId());
        assertEquals(4, got.getDeviceType());
        // No surface was set, so none may appear after unparceling.
        assertNull(got.getSurface());
        assertEquals("00040A00", got.getProperties().get(2003));
        assertEquals(false, got.getProperties().get(5007));
        assertEquals(1280, got.getProperties().get(1005));
        assertArrayEquals(new int[] {36, 149}, (int[]) got.getProperties().get(2027));

        // a key event is the key code and the action, four bytes each
        byte[] key = new byte[8];
        // Util.intToByteArray gives the four bytes of one int: code 2000 fills bytes 0 to 3 and
        // action 1 fills bytes 4 to 7.
        System.arraycopy(Util.intToByteArray(2000), 0, key, 0, 4);
        System.arraycopy(Util.intToByteArray(1), 0, key, 4, 4);
        // Data of type 3 is taken as a key event; the device decodes the eight bytes back into the
        // pair {2000, 1}.
        assertEquals(0, service.sendData(1, null, 3, key));
        assertArrayEquals(new int[] {2000, 1}, host.keyEvents().get(0));
    }

    @Test
    public void carAudioAnswerComesBack() throws Exception {
        final CustomizedAudioAttributes[] answer = new CustomizedAudioAttributes[1];
        // DMSDPCarAudioListenerTransport adapts the plain listener to the binder Stub that
        // remote() then wraps.
        IDMSDPCarAudioListener listener = IDMSDPCarAudioListener.Stub.asInterface(remote(
                new DMSDPCarAudioListenerTransport(new DMSDPCarAudioListener() {
                    @Override
                    public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] streamType,
                            int[] activeStreamType, int type, Map<String, String> extra) {
                        // Answers only for stream type 3, so other streams get null back through
                        // the binder.
                        return streamType[0] == 3 ? answer[0] : null;
                    }

                    @Override
                    public int getCarAudioRecordingStatus() {
                        return 1;
                    }
                })));
        Map<String, String> extra = new HashMap<>();
        extra.put("k", "v");
        answer[0] = new CustomizedAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).build(), AudioManager.AUDIOFOCUS_GAIN, extra);
        assertEquals(AudioAttributes.USAGE_ALARM, listener.getCustomizedAudioAttributes(new int[] {3}, new int[0],
                AudioManager.AUDIOFOCUS_GAIN, extra).getAudioAttributes().getUsage());
        // Built from a stream type rather than AudioAttributes, so after the trip the stream type
        // survives and the attributes stay null.
        answer[0] = new CustomizedAudioAttributes(AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN, extra);
        CustomizedAudioAttributes ring = listener.getCustomizedAudioAttributes(new int[] {3}, new int[0], 1, null);
        assertEquals(AudioManager.STREAM_RING, ring.getStreamType());
        assertNull(ring.getAudioAttributes());
        // For stream type 1 the listener answers null, and that null arrives as null.
        assertNull(listener.getCustomizedAudioAttributes(new int[] {1}, new int[0], 1, null));
        assertEquals(1, listener.getCarAudioRecordingStatus());
    }
}
