// Stand-in for the HiChain native library behind ConnectAuthNative's native methods (a Robolectric
// shadow, registered in robolectric.properties). It checks the proof the phone sends against the
// car's PIN, or for a PIN-less reconnect against the secret kept for a trusted phone, makes the
// session key, reports through ConnectAuthCallBack and keeps the trusted peers of each car id.
// Its HKS encrypt is AES-GCM with the given key and a fresh 12-byte IV.
// Messages are JSON: phone {"nonce","proof"}, car {"result","nonce"}. The phone stand-in uses the
// static helpers below for its side.
package hichain;

import com.huawei.authagent.service.auth.ConnectAuthCallBack;
import com.huawei.authagent.service.auth.ConnectAuthNative;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ConnectAuthNative.class)
public class ShadowConnectAuthNative {
    public static final int SUCCESS = 0;

    public static final int FAILED = 1;

    private static final int NONCE_LENGTH = 16;

    private static final int SESSION_KEY_LENGTH = 16;

    /** car id -> (phone id -> shared secret) */
    private static final Map<String, Map<String, byte[]>> TRUSTED = new HashMap<>();

    private static String sSelfId;

    private static String sPeerId;

    private static String sPin;

    @Implementation
    protected static void nativeSetup() {
        // nothing to load
    }

    @Implementation
    protected static synchronized void nativeDestroy() {
        sPeerId = null;
        sPin = null;
    }

    @Implementation
    protected static void nativeGetInstance(int sessionId) {
        // one session at a time; its parameters come with nativeTransmitHiChainParams
    }

    @Implementation
    protected static synchronized void nativeTransmitDeviceId(String deviceId) {
        sSelfId = deviceId;
    }

    @Implementation
    protected static synchronized void nativeTransmitHiChainParams(String selfId, String peerId, String pin) {
        sSelfId = selfId;
        sPeerId = peerId;
        sPin = pin;
    }

    @Implementation
    protected static synchronized void nativeClearPin() {
        sPin = null;
    }

    @Implementation
    protected static synchronized ArrayList<String> nativeListTrustPeers(String selfId) {
        return new ArrayList<>(peersOf(selfId).keySet());
    }

    @Implementation
    protected static synchronized int nativeDeleteTrustPeer(String peerId) {
        return peersOf(sSelfId).remove(peerId) != null ? SUCCESS : FAILED;
    }

    @Implementation
    protected static void nativeHandleReceivedData(byte[] data) {
        byte[] sessionKey = null;
        byte[] carNonce = new byte[NONCE_LENGTH];
        synchronized (ShadowConnectAuthNative.class) {
            byte[] key = sPin != null ? sPin.getBytes(StandardCharsets.UTF_8) : peersOf(sSelfId).get(sPeerId);
            try {
                JSONObject message = new JSONObject(new String(data, StandardCharsets.UTF_8));
                byte[] phoneNonce = hex(message.getString("nonce"));
                if (key != null && MessageDigest.isEqual(hex(message.getString("proof")),
                        proof(key, sPeerId, phoneNonce))) {
                    new SecureRandom().nextBytes(carNonce);
                    sessionKey = sessionKey(key, phoneNonce, carNonce);
                    if (sPin != null) {
                        peersOf(sSelfId).put(sPeerId, bindSecret(key, phoneNonce));
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                sessionKey = null;
            }
        }
        if (sessionKey == null) {
            ConnectAuthCallBack.saveServiceResult(FAILED);
            ConnectAuthCallBack.onDataTransmit("{\"result\":" + FAILED + "}");
            return;
        }
        ConnectAuthCallBack.saveSessionKey(sessionKey);
        ConnectAuthCallBack.saveServiceResult(SUCCESS);
        ConnectAuthCallBack.onDataTransmit("{\"result\":" + SUCCESS + ",\"nonce\":\"" + hex(carNonce) + "\"}");
    }

    /** [IV, ciphertext with tag] under the session key. */
    @Implementation
    protected static ArrayList<byte[]> nativeHksEncrypt(byte[] sessionKey, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"));
            byte[] cipherText = cipher.doFinal(data);
            return new ArrayList<>(Arrays.asList(cipher.getIV(), cipherText));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    @Resetter
    public static synchronized void reset() {
        TRUSTED.clear();
        sSelfId = null;
        sPeerId = null;
        sPin = null;
    }

    private static Map<String, byte[]> peersOf(String selfId) {
        return TRUSTED.computeIfAbsent(String.valueOf(selfId), id -> new HashMap<>());
    }

    /** Proof that the phone knows the key (the PIN, or the secret of an earlier pairing). */
    public static byte[] proof(byte[] key, String phoneId, byte[] phoneNonce) {
        return hmac(key, "proof", phoneId.getBytes(StandardCharsets.UTF_8), phoneNonce);
    }

    /** Secret both sides keep after a PIN pairing, for PIN-less reconnects. */
    public static byte[] bindSecret(byte[] pin, byte[] phoneNonce) {
        return hmac(pin, "bind", phoneNonce);
    }

    public static byte[] sessionKey(byte[] key, byte[] phoneNonce, byte[] carNonce) {
        return Arrays.copyOf(hmac(key, "session", phoneNonce, carNonce), SESSION_KEY_LENGTH);
    }

    public static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte value : data) {
            builder.append(String.format("%02x", value));
        }
        return builder.toString();
    }

    public static byte[] hex(String text) {
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    private static byte[] hmac(byte[] key, String label, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(label.getBytes(StandardCharsets.UTF_8));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
