// Stand-in for a phone that connects to the car. It pairs over the Nearby stand-in, speaking the
// JSON messages NearbyConnectControl reads and writes and proving the PIN (or, on a reconnect, the
// secret of its pairing) as the HiChain stand-in checks it; once paired it tells the device-service
// stand-in to connect it and keeps the Nearby channel while connected. The car reaches it over
// Nearby by its Bluetooth MAC for a reconnect. Connected, it asks for hardware info and the link
// addresses with data type 17 and reads the log file over the data socket on loopback.
package host;

import com.huawei.nearbysdk.NearbyAdapter;
import com.huawei.nearbysdk.NearbyConfig;
import com.huawei.nearbysdk.NearbyDevice;
import com.huawei.nearbysdk.NearbySocket;

import hichain.ShadowConnectAuthNative;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Phone {
    private static final int BUSINESS_ID = 19;

    private static final int BLUETOOTH_CHANNEL = 2;

    private static final int HARDWARE_DATA_TYPE = 17;

    private static final long TIMEOUT_MS = 10_000;

    private static final int NONCE_LENGTH = 16;

    private static final int IV_LENGTH = 12;

    private static final int FLAG_START = 1;

    private static final int FLAG_LOG_DATA = 2;

    private static final int FLAG_END = 3;

    private final SecureRandom mRandom = new SecureRandom();

    private final String mDeviceId;

    private final String mName;

    private final String mBrMac;

    private byte[] mSecret;

    private byte[] mSessionKey;

    private NearbySocket mChannel;

    private volatile boolean mIsReconnected;

    public Phone(String deviceId, String name, String brMac) {
        mDeviceId = deviceId;
        mName = name;
        mBrMac = brMac;
        NearbyAdapter.setPeer(brMac, socket -> new Thread(() -> mIsReconnected = authenticate(socket, null)).start());
    }

    /**
     * The user enters the PIN the car shows: pairs over a new Nearby channel and, paired, connects.
     *
     * @return whether the car accepted the PIN
     */
    public boolean enterPin(String pin) throws InterruptedException {
        NearbyDevice self = new NearbyDevice.Builder().withBrMac(mBrMac).withHuaWeiIdName(mName).build();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        NearbySocket socket;
        // a car still closing an earlier channel refuses a new one for a moment: try again
        while ((socket = NearbyAdapter.requestChannel(self, NearbyConfig.BusinessTypeEnum.InstantMessage,
                BUSINESS_ID, BLUETOOTH_CHANNEL)) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return socket != null && authenticate(socket, pin);
    }

    /**
     * Whether the car reached this phone over Nearby and it connected without a PIN.
     */
    public boolean isReconnected() {
        return mIsReconnected;
    }

    /**
     * The user disconnects on the phone: the connection and the Nearby channel end.
     */
    public void disconnect() {
        DmsdpDeviceService.get().disconnectPhone();
        closeChannel();
    }

    /**
     * The connection ended: the phone closes its Nearby channel.
     */
    private synchronized void closeChannel() {
        if (mChannel != null) {
            mChannel.close();
            mChannel = null;
        }
    }

    /**
     * Sends a data type 17 command and waits for the car's first reply with the same cmdId.
     */
    public JSONObject command(JSONObject command) throws JSONException, InterruptedException {
        DmsdpDeviceService service = DmsdpDeviceService.get();
        int before = service.dataSent(HARDWARE_DATA_TYPE).size();
        service.phoneSendsData(HARDWARE_DATA_TYPE, command.toString().getBytes(StandardCharsets.UTF_8));
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            List<byte[]> sent = service.dataSent(HARDWARE_DATA_TYPE);
            for (byte[] data : sent.subList(before, sent.size())) {
                JSONObject reply = new JSONObject(new String(data, StandardCharsets.UTF_8));
                if (command.getString("cmdId").equals(reply.optString("cmdId"))) {
                    return reply;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * Reads the car's log file over the data socket: announces its log port, connects to the car's
     * port from it and decrypts the frames with the session key.
     */
    public String readLog() throws Exception {
        JSONObject link = command(new JSONObject().put("cmdId", "2")).getJSONObject("info");
        InetAddress phoneIp = InetAddress.getByName(link.getString("phoneIp"));
        try (Socket socket = new Socket()) {
            int port = bindLogPort(socket, phoneIp);
            JSONObject reply = command(new JSONObject().put("cmdId", "3")
                    .put("info", new JSONObject().put("port", port)));
            socket.connect(new InetSocketAddress(link.getString("carIp"), reply.getJSONObject("info").getInt("port")));
            socket.setSoTimeout((int) TIMEOUT_MS);
            new DataOutputStream(socket.getOutputStream()).writeInt(FLAG_START);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            while (true) {
                int flag = in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                if (flag == FLAG_END) {
                    return log.toString("UTF-8");
                }
                if (flag == FLAG_LOG_DATA) {
                    log.write(decrypt(body));
                }
            }
        }
    }

    private int bindLogPort(Socket socket, InetAddress phoneIp) throws IOException {
        while (true) {
            int port = 30000 + mRandom.nextInt(30000);
            try {
                socket.bind(new InetSocketAddress(phoneIp, port));
                return port;
            } catch (IOException e) {
                // port in use, try another
            }
        }
    }

    private byte[] decrypt(byte[] body) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mSessionKey, "AES"),
                new GCMParameterSpec(128, body, 0, IV_LENGTH));
        return cipher.doFinal(body, IV_LENGTH, body.length - IV_LENGTH);
    }

    /**
     * Handshake and proof over the channel: with the PIN when pairing, with the kept secret when
     * the car reconnects. Paired, the phone connects and keeps the channel; refused, it closes it.
     */
    private boolean authenticate(final NearbySocket socket, String pin) {
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                socket.close();
            }
        }, TIMEOUT_MS);
        boolean isConnected = false;
        try {
            send(socket, 1, new JSONObject().put("deviceId", mDeviceId).put("devicename", mName)
                    .put("has_pin", pin != null).put("usb_connection", false));
            receive(socket);
            byte[] key = pin != null ? pin.getBytes(StandardCharsets.UTF_8) : mSecret;
            if (key == null) {
                key = new byte[NONCE_LENGTH];
                mRandom.nextBytes(key);
            }
            byte[] nonce = new byte[NONCE_LENGTH];
            mRandom.nextBytes(nonce);
            send(socket, 3, new JSONObject().put("nonce", ShadowConnectAuthNative.hex(nonce))
                    .put("proof", ShadowConnectAuthNative.hex(ShadowConnectAuthNative.proof(key, mDeviceId, nonce))));
            JSONObject result = new JSONObject(receive(socket).getString("data"));
            if (result.getInt("result") == ShadowConnectAuthNative.SUCCESS) {
                mSessionKey = ShadowConnectAuthNative.sessionKey(key, nonce,
                        ShadowConnectAuthNative.hex(result.getString("nonce")));
                if (pin != null) {
                    mSecret = ShadowConnectAuthNative.bindSecret(key, nonce);
                }
                synchronized (this) {
                    mChannel = socket;
                }
                DmsdpDeviceService.get().connectPhone(mDeviceId, mName, mBrMac, this::closeChannel);
                isConnected = true;
            }
        } catch (IOException | JSONException e) {
            isConnected = false;
        } finally {
            timer.cancel();
            if (!isConnected) {
                socket.close();
            }
        }
        return isConnected;
    }

    private static void send(NearbySocket socket, int operType, JSONObject data) throws IOException, JSONException {
        JSONObject message = new JSONObject().put("version", "A_0").put("discover_type", 1)
                .put("oper_type", operType).put("data", data.toString());
        socket.getOutputStream().write(message.toString().getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
    }

    /**
     * Reads until the bytes form one JSON object, as the car does.
     */
    private static JSONObject receive(NearbySocket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        while (true) {
            int size = in.read(chunk);
            if (size < 0) {
                throw new IOException("channel closed");
            }
            buffer.write(chunk, 0, size);
            try {
                return new JSONObject(buffer.toString("UTF-8"));
            } catch (JSONException e) {
                // not complete yet
            }
        }
    }
}
