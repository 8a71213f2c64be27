/*
 * Keeps the in-memory list of trusted phones and mirrors it to an encrypted secure file through
 * the callbacks from AuthCallbackAdapter. initTrustDeviceList has to run first: it creates the
 * list, decrypts the stored JSON array, drops entries older than AGING_TIME, rewrites the file if
 * any were dropped, then prunes HiChainAuthControl peers that are no longer listed. recordDevice
 * and deleteDevice change the list and then call saveDeviceListToFile, which sorts newest first,
 * serialises, encrypts and writes a data file plus a separate IV-and-salt file. Changes to the
 * list and its entries are made under the static LOCK, and getTrustDeviceList returns a new list
 * built from deviceClone() results.
 */
package com.huawei.authagent.service.common;

import android.text.TextUtils;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.constant.HiCarAuthenticationConstant;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;
import com.huawei.authagent.service.auth.HiChainAuthControl;
import com.huawei.authagent.service.common.crypto.KeystoreDecryptor;
import com.huawei.authagent.service.common.crypto.KeystoreEncryptor;
import com.huawei.authagent.service.common.crypto.RootKeyGenerator;
import com.huawei.authagent.service.utils.CommonUtil;
import com.huawei.authagent.service.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStorageAdapter {
    private static final String TAG = "DeviceStorageAdapter ";

    /**
     * Retention window in milliseconds, added to an entry's save time and compared with
     * System.currentTimeMillis(); 15552000000 ms is 180 days.
     */
    private static final long AGING_TIME = 15552000000L;

    /**
     * Monitor for mDeviceInfoList and the entries inside it; being static, it is shared by every
     * instance.
     */
    private static final Object LOCK = new Object();

    /**
     * Initial list capacity and also the cap on stored phones, since updateDeviceList removes
     * whatever sits at index 10 after sorting.
     */
    private static final int INIT_SIZE = 10;

    /**
     * Comparator result used when either entry is null.
     */
    private static final int SMALLER = -1;

    private static final int BIGGER = 1;

    /**
     * Lazily created singleton, built on the first getInstance() call.
     */
    private static DeviceStorageAdapter sInstance;

    private DeviceInfo mLinkDeviceInfo;

    /**
     * Null until initTrustDeviceList runs; after any sort it is ordered by save time, newest
     * first.
     */
    private ArrayList<DeviceInfo> mDeviceInfoList;

    /**
     * Used only on the save path.
     */
    private KeystoreEncryptor mKeystoreEncryptor = new KeystoreEncryptor();

    /**
     * Used only on the load path in readDataFromFile.
     */
    private KeystoreDecryptor mKeystoreDecryptor = new KeystoreDecryptor();

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized DeviceStorageAdapter getInstance() {
        if (sInstance == null) {
            LogUtils.i(TAG, "init DeviceStorageAdapter.");
            sInstance = new DeviceStorageAdapter();
        }
        return sInstance;
    }

    /**
     * 获取已连接过的手机列表
     *
     * @return list
     */
    public List<DeviceInfo> getTrustDeviceList() {
        // An uninitialised list yields an empty result rather than null.
        ArrayList<DeviceInfo> list = new ArrayList<>();
        synchronized (LOCK) {
            if (mDeviceInfoList == null) {
                return list;
            }
            for (DeviceInfo deviceInfo : mDeviceInfoList) {
                list.add(deviceInfo.deviceClone());
            }
            return list;
        }
    }

    /**
     * Clears the connected flag on every stored phone; a null or empty list is left as it is.
     */
    public void resetDeviceInfoStatus() {
        synchronized (LOCK) {
            if (CommonUtil.isListEmpty(mDeviceInfoList)) {
                LogUtils.i(TAG, "device list is empty.");
                return;
            }
            for (DeviceInfo deviceInfo : mDeviceInfoList) {
                deviceInfo.setConnected(false);
            }
        }
    }

    /**
     * 初始化信任手机列表
     */
    public void initTrustDeviceList() {
        synchronized (LOCK) {
            // Replaces any earlier list, so a repeated call drops in-memory entries before
            // reloading; the list stays empty if the callbacks or the file are missing.
            mDeviceInfoList = new ArrayList<>(INIT_SIZE);
        }
        AuthCallbackMethods authCallbackMethods =
                AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "initTrustDeviceList,authCallbackMethods is null.");
            return;
        }
        byte[] deviceRecords = authCallbackMethods.readSecureFile(HiCarAuthenticationConstant.FILE_NAME);
        // No stored file means no phones, and the HiChain pruning below is skipped as well.
        if ((deviceRecords == null) || (deviceRecords.length == 0)) {
            LogUtils.w(TAG, "deviceRecords is null or length is zero.");
            return;
        }
        String dataStr = readDataFromFile(authCallbackMethods, deviceRecords);
        // Expired entries are left out while parsing, and the file is rewritten only when at least
        // one expired.
        boolean isAgingTime = agingTimeDevice(authCallbackMethods, dataStr);
        if (isAgingTime) {
            saveDeviceListToFile(authCallbackMethods);
        }
        // Runs after loading so HiChain peers are compared against the phones that survived aging.
        removeHiChainExtraDeviceId();
    }

    /**
     * Decrypts the data file with the IV and optional salt from the IV file; on any failure it
     * deletes both files and returns an empty string, which the JSON parse in agingTimeDevice then
     * rejects.
     */
    private String readDataFromFile(AuthCallbackMethods authCallbackMethods, byte[] deviceRecords) {
        String dataStr;
        byte[] ivAndSalt = authCallbackMethods.readSecureFile(HiCarAuthenticationConstant.IV_NAME);
        if ((ivAndSalt == null) || (ivAndSalt.length == 0)) {
            LogUtils.w(TAG, "iv and salt is null or length is zero.");
            authCallbackMethods.removeSecureFile(HiCarAuthenticationConstant.FILE_NAME);
            authCallbackMethods.removeSecureFile(HiCarAuthenticationConstant.IV_NAME);
            return "";
        }
        LogUtils.i(TAG, "iv and salt length = " + ivAndSalt.length);
        byte[] iv;
        byte[] salt = new byte[0];
        // Two layouts are accepted: IV alone, which keeps an empty salt, or IV followed by salt,
        // which is split at GCM_IV_LENGTH.
        if (ivAndSalt.length == RootKeyGenerator.GCM_IV_LENGTH) {
            iv = new byte[RootKeyGenerator.GCM_IV_LENGTH];
            System.arraycopy(ivAndSalt, 0, iv, 0, RootKeyGenerator.GCM_IV_LENGTH);
        } else if (ivAndSalt.length == RootKeyGenerator.GCM_IV_LENGTH + RootKeyGenerator.SALT_LENGTH) {
            iv = new byte[RootKeyGenerator.GCM_IV_LENGTH];
            salt = new byte[RootKeyGenerator.SALT_LENGTH];
            System.arraycopy(ivAndSalt, 0, iv, 0, RootKeyGenerator.GCM_IV_LENGTH);
            System.arraycopy(ivAndSalt, RootKeyGenerator.GCM_IV_LENGTH, salt, 0, RootKeyGenerator.SALT_LENGTH);
        } else {
            LogUtils.i(TAG, "removeSecureFile iv reason, length = " + ivAndSalt.length);
            authCallbackMethods.removeSecureFile(HiCarAuthenticationConstant.FILE_NAME);
            authCallbackMethods.removeSecureFile(HiCarAuthenticationConstant.IV_NAME);
            return "";
        }
        // The salt read from the file is handed to the decryptor before the key is generated and
        // used for decryption.
        mKeystoreDecryptor.setKeySalt(salt);
        mKeystoreDecryptor.generateKey();
        dataStr = mKeystoreDecryptor.decryptData(deviceRecords, iv);
        // An empty result is treated as a failed decryption, so both files are removed and the
        // next save starts again from scratch.
        if (TextUtils.isEmpty(dataStr)) {
            LogUtils.i(TAG, "removeSecureFile");
            authCallbackMethods.removeSecureFile(HiCarAuthenticationConstant.FILE_NAME);
            authCallbackMethods.removeSecureFile(HiCarAuthenticationConstant.IV_NAME);
            return "";
        }
        LogUtils.i(TAG, "iv length = " + iv.length + ", data length = " + dataStr.length()
                + ", salt length = " + salt.length);
        return dataStr;
    }

    /**
     * Parses the decrypted array, skipping malformed entries, and appends every entry still inside
     * AGING_TIME; expired entries are removed from HiChain instead. Example: an entry saved at
     * time T stays while now is below T + 15552000000 and expires once now reaches that sum.
     * Returns true if at least one entry expired.
     */
    private boolean agingTimeDevice(AuthCallbackMethods authCallbackMethods, String dataStr) {
        boolean isAgingTime = false;
        try {
            JSONArray jsonArray = new JSONArray(dataStr);
            for (int position = 0, size = jsonArray.length(); position < size; position++) {
                DeviceInfo deviceInfo = convertDeviceInfoByJson(jsonArray.getJSONObject(position));
                if (deviceInfo == null) {
                    continue;
                }
                LogUtils.i(TAG, "device time = " + deviceInfo.getSaveTime() + ", system time = "
                        + System.currentTimeMillis());
                if (deviceInfo.getSaveTime() + AGING_TIME <= System.currentTimeMillis()) {
                    isAgingTime = true;
                    HiChainAuthControl.getInstance().deleteTrustPeer(deviceInfo.getDeviceId());
                } else {
                    synchronized (LOCK) {
                        mDeviceInfoList.add(deviceInfo);
                    }
                }
            }
        } catch (JSONException exception) {
            // A parse failure, including the empty string from a failed read, deletes the data
            // file; entries appended before the failure stay in the list, and any expirations
            // already seen are still reported.
            LogUtils.e(TAG, "getTrustDeviceList get json data exception and delete");
            authCallbackMethods.removeSecureFile(HiCarAuthenticationConstant.FILE_NAME);
        }
        LogUtils.i(TAG, "list length = " + mDeviceInfoList.size());
        return isAgingTime;
    }

    /**
     * 去除HiChain多余的设备ID
     */
    public void removeHiChainExtraDeviceId() {
        // Deletes each HiChain trust peer under the car's device ID whose ID is not in the trusted
        // list; an empty trusted list returns early, so no peers are deleted in that case.
        LogUtils.i(TAG, "remove hichain extra device id");
        CarInfo carInfo = CarInfoAdapter.getInstance().getCarInfo();
        List<DeviceInfo> trustDeviceList = getTrustDeviceList();
        if (CommonUtil.isListEmpty(trustDeviceList)) {
            return;
        }
        LogUtils.i(TAG, "hicar phone list length = " + trustDeviceList.size());
        List<String> trustList = new ArrayList<>(INIT_SIZE);
        for (DeviceInfo deviceInfo : trustDeviceList) {
            if (deviceInfo != null) {
                trustList.add(deviceInfo.getDeviceId());
            }
        }
        List<String> lists = HiChainAuthControl.getInstance().getTrustPeerLists(
                carInfo.getDeviceId());
        if (lists == null) {
            return;
        }
        LogUtils.i(TAG, "hichain phone list length = " + lists.size());
        for (String deviceId : lists) {
            if (!trustList.contains(deviceId)) {
                HiChainAuthControl.getInstance().deleteTrustPeer(deviceId);
            }
        }
    }

    public DeviceInfo getLinkDeviceInfo() {
        return mLinkDeviceInfo;
    }

    public void setLinkDeviceInfo(DeviceInfo linkDeviceInfo) {
        LogUtils.i(TAG, "set device info.");
        mLinkDeviceInfo = linkDeviceInfo;
    }

    /**
     * All five fields are required; a missing or mistyped one turns the whole entry into null,
     * which agingTimeDevice skips.
     */
    private DeviceInfo convertDeviceInfoByJson(JSONObject paramValueJson) {
        DeviceInfo deviceInfo = new DeviceInfo();
        try {
            deviceInfo.setDeviceId(paramValueJson.getString(HiCarAuthenticationConstant.DEVICE_ID));
            deviceInfo.setDeviceName(
                    paramValueJson.getString(HiCarAuthenticationConstant.DEVICE_NAME));
            deviceInfo.setDeviceMac(paramValueJson.getString(HiCarAuthenticationConstant.DEVICE_MAC));
            deviceInfo.setSaveTime(paramValueJson.getLong(HiCarAuthenticationConstant.SAVE_TIME));
            deviceInfo.setSummary(paramValueJson.getString(HiCarAuthenticationConstant.SUMMARY));
            return deviceInfo;
        } catch (JSONException exception) {
            LogUtils.e(TAG, "convertDeviceInfoByJson get json data exception.");
            return null;
        }
    }

    /**
     * 删除某一特定手机
     *
     * @param needDeviceId 需要删除的手机Id
     * @return boolean
     */
    public boolean deleteDevice(String needDeviceId) {
        // Matches on device ID, removes the first match from memory and from HiChain, then
        // rewrites the file; a missing callback, an empty ID or an unknown ID returns false with
        // nothing changed.
        AuthCallbackMethods authCallbackMethods =
                AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "deleteDevice,authCallbackMethods is null.");
            return false;
        }
        if (TextUtils.isEmpty(needDeviceId)) {
            LogUtils.w(TAG, "wait device id is null");
            return false;
        }
        DeviceInfo item = null;
        synchronized (LOCK) {
            for (DeviceInfo deviceInfo : mDeviceInfoList) {
                if (needDeviceId.equals(deviceInfo.getDeviceId())) {
                    item = deviceInfo;
                    break;
                }
            }
        }
        if (item == null) {
            LogUtils.w(TAG, "deleteDevice is not exist.");
            return false;
        }
        synchronized (LOCK) {
            mDeviceInfoList.remove(item);
        }
        // 删除HiChain上的手机Id
        HiChainAuthControl.getInstance().deleteTrustPeer(item.getDeviceId());
        return saveDeviceListToFile(authCallbackMethods);
    }

    /**
     * Serialises the non-null entries under the lock; an empty list still gives the text [] rather
     * than zero bytes.
     */
    private byte[] convertBytesFromDeviceList() {
        JSONArray jsonArray = new JSONArray();
        synchronized (LOCK) {
            for (DeviceInfo deviceInfo : mDeviceInfoList) {
                if (deviceInfo != null) {
                    jsonArray.put(convertJsonFromDeviceInfo(deviceInfo));
                }
            }
        }
        return CommonUtil.stringToBytes(jsonArray.toString());
    }

    /**
     * Merges by MAC address, ignoring case: each matching entry takes the new connected flag, save
     * time and name but keeps its own ID, MAC and summary, and the new object is appended only
     * when nothing matched.
     */
    private void updateDeviceList(DeviceInfo deviceInfo) {
        LogUtils.i(TAG, "Device update time: " + deviceInfo.getSaveTime());
        boolean isDeviceExist = false;
        synchronized (LOCK) {
            // An empty list needs no merge scan.
            if (CommonUtil.isListEmpty(mDeviceInfoList)) {
                mDeviceInfoList.add(deviceInfo);
            } else {
                for (DeviceInfo item : mDeviceInfoList) {
                    if (deviceInfo.getDeviceMac().equalsIgnoreCase(item.getDeviceMac())) {
                        isDeviceExist = true;
                        item.setConnected(deviceInfo.isConnected());
                        item.setSaveTime(deviceInfo.getSaveTime());
                        item.setDeviceName(deviceInfo.getDeviceName());
                    }
                    LogUtils.i(TAG, "Device info time: " + item.getSaveTime() + " connect : "
                            + item.isConnected());
                }
                if (!isDeviceExist) {
                    mDeviceInfoList.add(deviceInfo);
                }
            }
        }
        // Sorting newest first puts the oldest phone last, so the trim below drops the oldest.
        // Example: with 10 stored phones a new one makes 11, and the one at index 10 is removed
        // and deleted from HiChain. Only one entry is removed per call.
        sortDeviceList();
        synchronized (LOCK) {
            if (mDeviceInfoList.size() > INIT_SIZE) {
                DeviceInfo itemRemove = mDeviceInfoList.remove(INIT_SIZE);
                if (itemRemove == null) {
                    return;
                }
                HiChainAuthControl.getInstance().deleteTrustPeer(itemRemove.getDeviceId());
            }
        }
    }

    /**
     * 将手机信息存储到文件中
     *
     * @param deviceInfo 手机信息
     * @return boolean
     */
    public boolean recordDevice(DeviceInfo deviceInfo) {
        AuthCallbackMethods authCallbackMethods =
                AuthCallbackAdapter.getInstance().getAuthCallbackMethods();
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "recordDevice,authCallbackMethods is null.");
            return false;
        }
        if (deviceInfo == null) {
            LogUtils.w(TAG, "device info is null.");
            return false;
        }
        updateDeviceList(deviceInfo);
        return saveDeviceListToFile(authCallbackMethods);
    }

    /**
     * Sorts in place by save time, largest first, so index 0 is the most recently saved phone.
     */
    private void sortDeviceList() {
        synchronized (LOCK) {
            if (CommonUtil.isListEmpty(mDeviceInfoList)) {
                LogUtils.w(TAG, "mDeviceInfoList is empty");
                return;
            }
            Collections.sort(mDeviceInfoList, new Comparator<DeviceInfo>() {
                @Override
                public int compare(DeviceInfo deviceInfo1, DeviceInfo deviceInfo2) {
                    if ((deviceInfo1 == null) || (deviceInfo2 == null)) {
                        return SMALLER;
                    }
                    Long deviceInfoSaveTime1 = deviceInfo1.getSaveTime();
                    Long deviceInfoSaveTime2 = deviceInfo2.getSaveTime();
                    // Arguments are swapped to get descending order; for save times 100 and 200,
                    // the entry with 200 comes first.
                    return deviceInfoSaveTime2.compareTo(deviceInfoSaveTime1);
                }
            });
        }
    }

    /**
     * Writes the same five keys that convertDeviceInfoByJson reads, so saved entries load back;
     * the connected flag is not among them and is not persisted.
     */
    private JSONObject convertJsonFromDeviceInfo(DeviceInfo deviceInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(HiCarAuthenticationConstant.DEVICE_ID, deviceInfo.getDeviceId());
            jsonObject.put(HiCarAuthenticationConstant.DEVICE_NAME, deviceInfo.getDeviceName());
            jsonObject.put(HiCarAuthenticationConstant.DEVICE_MAC, deviceInfo.getDeviceMac());
            jsonObject.put(HiCarAuthenticationConstant.SAVE_TIME, deviceInfo.getSaveTime());
            jsonObject.put(HiCarAuthenticationConstant.SUMMARY, deviceInfo.getSummary());
            return jsonObject;
        } catch (JSONException jsonException) {
            LogUtils.e(TAG, "convertJsonFromDeviceInfo get json data exception.");
            return null;
        }
    }

    /**
     * Returns true only if both the IV-and-salt write and the data write succeed.
     */
    private boolean saveDeviceListToFile(AuthCallbackMethods authCallbackMethods) {
        boolean isFinish = false;
        if (authCallbackMethods == null) {
            LogUtils.w(TAG, "saveDeviceListToFile,authCallbackMethods is null.");
            return false;
        }
        // 返回利用时间新旧进行排序后，存储的列表的JSON字符串
        sortDeviceList();
        byte[] data = convertBytesFromDeviceList();
        if (data.length == 0) {
            LogUtils.w(TAG, "data is null. ");
            return false;
        }
        // generatorKey() is called on every save, and the IV and salt written next come from this
        // same encryptor, so both files must be written together for the next load to decrypt.
        mKeystoreEncryptor.generatorKey();
        byte[] encodeData = mKeystoreEncryptor.encrypt(data);
        if (encodeData != null) {
            LogUtils.i(TAG, "encrypt length = " + encodeData.length);
            byte[] keySalt = mKeystoreEncryptor.getKeySalt();
            boolean isSaveFinish = authCallbackMethods.writeSecureFile(
                    HiCarAuthenticationConstant.IV_NAME,
                    CommonUtil.byteMerger(mKeystoreEncryptor.getIv(), keySalt, keySalt.length));
            // The data is written even if the IV write failed; the combined result then reports
            // false.
            isFinish =
                    authCallbackMethods.writeSecureFile(HiCarAuthenticationConstant.FILE_NAME,
                            encodeData);
            LogUtils.i(TAG,
                    "save iv and salt res = " + isSaveFinish + ",write data res = " + isFinish);
            return isFinish && (isSaveFinish);
        } else {
            // When encryption returns null an empty data file is written instead, which
            // initTrustDeviceList treats as no stored phones.
            return authCallbackMethods.writeSecureFile(HiCarAuthenticationConstant.FILE_NAME,
                    new byte[0]);
        }
    }
}
