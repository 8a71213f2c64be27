/*
 * Checks that DeviceStorageAdapter saves trusted phones through the auth callback's secure-file
 * methods and keeps names out of the stored bytes as plain text. It also checks that a reload
 * leaves out a phone saved long ago. AndroidKeyStore.install runs first so the adapter's keystore
 * use works under Robolectric. The callback is a dynamic proxy backed by an in-memory map of file
 * name to bytes.
 */
package com.huawei.authagent.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.data.DeviceInfo;

import host.AndroidKeyStore;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStorageAdapterTest {
    /**
     * A long, so that multiples stay exact: 181 * DAY_MS is 15,638,400,000, past the int range.
     */
    private static final long DAY_MS = 24L * 3600 * 1000;

    @Test
    public void trustedPhonesComeBackFromEncryptedFilesAndOldOnesAge() {
        AndroidKeyStore.install();
        Map<String, byte[]> files = new HashMap<>();
        AuthCallbackAdapter.getInstance().setAuthCallbackMethods((AuthCallbackMethods) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {AuthCallbackMethods.class}, (proxy, method, args) -> {
                    // Only the write, read and remove secure-file methods touch the map; every
                    // other callback method gets null.
                    switch (method.getName()) {
                        case "writeSecureFile":
                            files.put((String) args[0], (byte[]) args[1]);
                            return true;
                        case "readSecureFile":
                            return files.get(args[0]);
                        case "removeSecureFile":
                            return files.remove(args[0]) != null;
                        default:
                            return null;
                    }
                }));
        DeviceStorageAdapter storage = DeviceStorageAdapter.getInstance();
        // Called before recording so the list starts from what the map holds, which here is
        // nothing.
        storage.initTrustDeviceList();
        storage.recordDevice(phone("id-1", "Mate 40", "AA:BB:CC:DD:EE:01", System.currentTimeMillis()));
        storage.recordDevice(phone("id-2", "P30", "AA:BB:CC:DD:EE:02", System.currentTimeMillis() - 181 * DAY_MS));
        // ISO-8859-1 maps each byte to exactly one char, so any plain-text copy of the name in the
        // stored bytes would show up.
        assertFalse(new String(files.get("deviceInfo"), StandardCharsets.ISO_8859_1).contains("Mate 40"));

        // Reloading from the stored file leaves out the phone saved 181 days ago. Only id-1 comes
        // back, with its id, name, MAC and summary intact.
        storage.initTrustDeviceList();
        List<DeviceInfo> phones = storage.getTrustDeviceList();
        assertEquals(1, phones.size());
        DeviceInfo phone = phones.get(0);
        assertEquals("id-1|Mate 40|AA:BB:CC:DD:EE:01|summary",
                phone.getDeviceId() + "|" + phone.getDeviceName() + "|" + phone.getDeviceMac() + "|" + phone.getSummary());
    }

    private static DeviceInfo phone(String id, String name, String mac, long saveTime) {
        DeviceInfo phone = new DeviceInfo();
        phone.setDeviceId(id);
        phone.setDeviceName(name);
        phone.setDeviceMac(mac);
        phone.setSummary("summary");
        phone.setSaveTime(saveTime);
        return phone;
    }
}
