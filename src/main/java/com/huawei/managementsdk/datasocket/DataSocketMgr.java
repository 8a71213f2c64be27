/*
 * Runs a TCP server on the collecting side that lets the peer device pull log and event files over
 * two socket connections. init copies the peer IP, local IP and session key from
 * ConnectionController, then on a background handler thread binds a server socket to a random
 * port, announces that port to the device in two JSON replies, and starts accepting. A connection
 * is kept only if it comes from mClientIp, and it is treated as the log or event client by
 * matching its source port with the ports given to setHiLogPort and setHiEventPort. Each kept
 * client gets its own handler thread, which waits for command flags and answers a start flag by
 * streaming an upload file as encrypted, flagged frames. closeClients tears down the sockets and
 * loopers, and release drops the singleton.
 */
package com.huawei.managementsdk.datasocket;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.datachannel.ConnectionController;
import com.huawei.managementsdk.datasocket.constant.DataSocketConstant;
import com.huawei.managementsdk.datasocket.dfx.DfxCallbackAdapter;
import com.huawei.managementsdk.datasocket.dfx.DfxWrapper;
import com.huawei.managementsdk.datasocket.msgbody.MsgBody;
import com.huawei.managementsdk.datasocket.tools.FileOperateTool;
import com.huawei.managementsdk.datasocket.tools.FileOperateTool.LogType;
import com.huawei.managementsdk.datasocket.tools.MsgCryptTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据接收发送Socket框架(收集端)<br/>
 *
 */
public class DataSocketMgr {
    /**
     * 子日志TAG补充.
     */
    private static final String TAG = "DataSocketMgr ";

    /**
     * 子日志维测统计使用.
     */
    private static final String SUB_TAG = "socket--";

    private static final String ACCEPT_HANDLER_NAME = "acceptHandler";

    private static final String HILOG_HANDLER_NAME = "hilogHandler";

    private static final String HIEVENT_HANDLER_NAME = "hieventHandler";

    /**
     * Lazily created by getInstance and cleared by release; both are synchronized on the class.
     */
    private static DataSocketMgr sInstance = null;

    private String mServerIp;

    private String mClientIp;

    private byte[] mSessionKey;

    /**
     * Written by setHiLogPort on the caller's thread and read on the accept thread, hence
     * volatile; 0 until a valid port arrives.
     */
    private volatile int mLogClientPort;

    private volatile int mEventClientPort;

    /**
     * Stays 0 until bindServerPort succeeds, so setHiLogPort and setHiEventPort can tell whether a
     * port is ready to announce.
     */
    private volatile int mServerPort = 0;

    /**
     * Server接收Client连接线程.
     */
    private SocketServerThread mSocketServerThread;

    private ServerSocket mServerSocket;

    private Socket mHiLogClient;

    private Socket mHiEventClient;

    /**
     * Guards init against running twice; closeClients resets it so a later init can start a new
     * server.
     */
    private boolean mIsInitDone;

    private Handler mAcceptHandler = null;

    private Handler mLogHandler = null;

    private Handler mEventHandler = null;

    /**
     * 加解密工具.
     */
    private MsgCryptTool mLogCryptTool;

    private MsgCryptTool mEventCryptTool;

    private DataSocketMgr() {

    }

    /**
     * DataSocketMgr获取实例.
     *
     * @return 返回DataSocketMgr实例.
     */
    public static synchronized DataSocketMgr getInstance() {
        if (sInstance == null) {
            sInstance = new DataSocketMgr();
        }
        return sInstance;
    }

    /**
     * 在controller建立socket连接初始化.<br/>
     */
    public void init() {
        if (mIsInitDone) {
            LogUtils.i(TAG, "has init");
            return;
        }
        String remoteIp = ConnectionController.getInstance().getRemoteIp();
        String localIp = ConnectionController.getInstance().getLocalIp();
        byte[] sessionKey = ConnectionController.getInstance().getSessionKey();
        // The session key must have exactly SESSION_KEY_LENGTH bytes, because the same key later
        // builds both MsgCryptTool instances.
        if (TextUtils.isEmpty(remoteIp) || TextUtils.isEmpty(localIp) || (sessionKey.length != DataSocketConstant.SESSION_KEY_LENGTH)) {
            LogUtils.i(TAG, "ip or session key wrong");
            return;
        }
        mServerIp = remoteIp;
        mClientIp = localIp;
        mSessionKey = sessionKey;
        LogUtils.i(TAG, SUB_TAG + "get params");
        // Accepting blocks, so the server runs on its own HandlerThread instead of the caller's
        // thread.
        mAcceptHandler = createHandler(ACCEPT_HANDLER_NAME);
        if (mAcceptHandler != null) {
            mSocketServerThread = new SocketServerThread();
            mAcceptHandler.post(mSocketServerThread);
        }
        mIsInitDone = true;
    }

    /**
     * 设置日志端口.<br/>
     * <p>
     *
     * @param jsonMsg 消息json
     */
    public void setHiLogPort(JSONObject jsonMsg) {
        int port = decodePort(jsonMsg);
        if (port == 0) {
            LogUtils.w(TAG, "hi log port error");
            return;
        }
        LogUtils.i(TAG, "set log port");
        mLogClientPort = port;
        // If the server is not bound yet, nothing is sent here; SocketServerThread announces the
        // port itself once binding is done, so the device learns the port in either order.
        if (mServerPort != 0) {
            replyToClient(DataSocketConstant.LOG_PORT_COMMAND, mServerPort);
        }
    }

    /**
     * 设置事件端口.<br/>
     * <p>
     *
     * @param jsonMsg 消息json
     */
    public void setHiEventPort(JSONObject jsonMsg) {
        int port = decodePort(jsonMsg);
        if (port == 0) {
            LogUtils.w(TAG, "hi event port error");
            return;
        }
        LogUtils.i(TAG, "set event port");
        mEventClientPort = port;
        if (mServerPort != 0) {
            replyToClient(DataSocketConstant.EVENT_PORT_COMMAND, mServerPort);
        }
    }

    private int decodePort(JSONObject jsonMsg) {
        if (jsonMsg == null) {
            return 0;
        }
        // Expects a message shaped as {"info": {SERVER_PORT: n}}; org.json optInt returns 0 when
        // the key is missing.
        int port = jsonMsg.optJSONObject("info").optInt(DataSocketConstant.SERVER_PORT);
        // Accepts only ports in [SOCKET_PORT_START, SOCKET_PORT_START + SOCKET_PORT_RANGE); the
        // upper bound itself is rejected, and 0 is returned as the error value.
        if ((port < DataSocketConstant.SOCKET_PORT_START)
                || (port >= DataSocketConstant.SOCKET_PORT_START + DataSocketConstant.SOCKET_PORT_RANGE)) {
            LogUtils.w(TAG, "illegal port");
            return 0;
        }
        return port;
    }

    private Handler createHandler(final String name) {
        // Every call starts a new thread at background priority; getLooper waits until the thread
        // has prepared its looper and returns null if the thread has died.
        HandlerThread handlerThread = new HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        if (looper == null) {
            return null;
        }
        return new Handler(looper);
    }

    private void createServer() {
        bindServerPort();
        if ((mServerSocket == null) || (mServerPort == 0)) {
            return;
        }
        LogUtils.i(TAG,
                SUB_TAG + "server create success,close status : " + mServerSocket.isClosed() + " ,bind status : "
                        + mServerSocket.isBound());
    }

    /**
     * Creates one unbound ServerSocket and tries up to BIND_RETRY_TIME random ports on mServerIp;
     * if every bind fails, mServerPort stays 0.
     */
    private void bindServerPort() {
        SecureRandom secure = new SecureRandom();
        int port;
        try {
            mServerSocket = new ServerSocket();
        } catch (IOException e) {
            LogUtils.e(TAG, "create socket error");
        }
        for (int i = 0; i < DataSocketConstant.BIND_RETRY_TIME; i++) {
            // This yields a port from 30000 to 59999. This is the same range
            // decodePort accepts from the peer.
            port = secure.nextInt(DataSocketConstant.SOCKET_PORT_RANGE) + DataSocketConstant.SOCKET_PORT_START;
            try {
                if (mServerSocket == null) {
                    return;
                }
                mServerSocket.bind(new InetSocketAddress(mServerIp, port));
                if (mServerSocket.isBound()) {
                    LogUtils.i(TAG, SUB_TAG + "bind success");
                    // The bound local port is stored, and that is the value announced to the
                    // device.
                    mServerPort = mServerSocket.getLocalPort();
                    return;
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "bind error");
            }
        }
    }

    private void replyToClient(final String cmdId, final int serverPort) {
        LogUtils.i(TAG, SUB_TAG + "reply client = " + cmdId);
        String portJson = getLogPortJson(cmdId, serverPort).toString();
        if (TextUtils.isEmpty(portJson)) {
            return;
        }
        // The JSON reply travels over the ConnectionController channel rather than these sockets,
        // encoded as UTF-8.
        ConnectionController.getInstance().sendDataToDevice(17,
                portJson.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Builds {"cmdId": cmdId, "version": "2.0", "info": {SERVER_PORT: port, SOCKET_PROTOCOL:
     * TCP}}; only the log command also adds SUPPORT_HIVIEW_ABILITY = true.
     */
    private JSONObject getLogPortJson(final String cmdId, final int port) {
        JSONObject jsonInfo = new JSONObject();
        JSONObject jsonMsg = new JSONObject();
        try {
            jsonInfo.put(DataSocketConstant.SERVER_PORT, port);
            jsonInfo.put(DataSocketConstant.SOCKET_PROTOCOL, DataSocketConstant.TCP);
            if (DataSocketConstant.LOG_PORT_COMMAND.equals(cmdId)) {
                LogUtils.i(TAG, "set support hiview ability");
                jsonInfo.put(DataSocketConstant.SUPPORT_HIVIEW_ABILITY, true);
            }
            jsonMsg.put("cmdId", cmdId);
            jsonMsg.put("version", "2.0");
            jsonMsg.put("info", jsonInfo);
        } catch (JSONException e) {
            LogUtils.e(TAG, "json error");
        }
        return jsonMsg;
    }

    /**
     * Runs on the client's own handler thread and blocks until the peer ends the stream (-1) or a
     * read fails, for example when closeClients closes the socket.
     */
    private void receiveLogCommand(final Socket client, final LogType type) {
        if ((!isServerOpen()) || (!isClientConnecting(client)) || type == null) {
            return;
        }
        InputStream inStream = null;
        byte[] revBuffer = new byte[DataSocketConstant.MAX_BUF_SIZE];
        int revLen;
        int flag = 0;
        try {
            LogUtils.i(TAG, type + " begin accept command");
            inStream = client.getInputStream();
            if (inStream == null) {
                LogUtils.w(TAG, "receive command input stream is null");
                return;
            }
            while ((revLen = inStream.read(revBuffer)) != -1) {
                // A read of at least four bytes updates the flag from its first four bytes; each
                // start flag sends the whole upload file again.
                if (revLen >= Integer.BYTES) {
                    flag = extractMsgFlag(revBuffer);
                }
                if (flag == MSG_FLAG_START) {
                    sendLogData(client, type);
                }
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "receive io error");
        } finally {
            if (inStream != null) {
                try {
                    // Closing a Socket's input stream also closes the socket, so the client
                    // connection ends here.
                    inStream.close();
                } catch (IOException e) {
                    LogUtils.e(TAG, "close mSmallFos error");
                }
            }
        }
    }

    /**
     * Copies the first Integer.BYTES (4) bytes and converts them with CommonUtils.fourByteToInt.
     */
    private int extractMsgFlag(final byte[] data) {
        byte[] flagBuffer = new byte[Integer.BYTES];
        System.arraycopy(data, 0, flagBuffer, 0, Integer.BYTES);
        return CommonUtils.fourByteToInt(flagBuffer);
    }

    /**
     * The frame order matters to the receiver: log data is followed by an end flag, while event
     * data is preceded by the file name and skipped if the name could not be sent. The end flag is
     * sent in every case.
     */
    private void sendLogData(final Socket client, final LogType type) {
        if (type == LogType.HILOG) {
            Uri uri = DfxWrapper.getUploadFileUri(DataSocketConstant.LOG_FILE_TYPE);
            readCryptSend(uri, mLogCryptTool, client);
            sendLogEndFlag(client, mLogCryptTool);
        } else {
            Uri uri = DfxWrapper.getUploadFileUri(DataSocketConstant.EVENT_FILE_TYPE);
            if (sendFileName(uri, mEventCryptTool, client)) {
                readCryptSend(uri, mEventCryptTool, client);
            }
            sendLogEndFlag(client, mEventCryptTool);
        }
    }

    private boolean sendFileName(final Uri uri, final MsgCryptTool cryptTool, final Socket client) {
        if (uri == null) {
            LogUtils.i(TAG, "uri is null");
            return false;
        }
        // The URI string is treated as a file path, and only its last path segment is sent.
        String uploadFilePath = uri.toString();
        File file = new File(uploadFilePath);
        String fileName = file.getName();
        if (TextUtils.isEmpty(fileName)) {
            LogUtils.i(TAG, "file name is null");
            return false;
        }
        LogUtils.i(TAG, "file name = " + FileOperateTool.filterSensitiveInfos(fileName));
        return sendOutData(client, MSG_FLAG_NAME, cryptTool.packMsgData(CommonUtils.stringToBytes(fileName)));
    }

    private void readCryptSend(final Uri uri, final MsgCryptTool cryptTool, final Socket client) {
        InputStream inputStream = null;
        try {
            if (uri == null) {
                LogUtils.w(TAG, "uri is null");
                return;
            }
            byte[] data = new byte[BUFFER_SIZE];
            int size;
            long length = 0L;
            inputStream = FileOperateTool.getInputStream(uri, DfxCallbackAdapter.getInstance().getContext());
            if (inputStream == null) {
                LogUtils.w(TAG, "stream is null");
                return;
            }
            // Reads the file in BUFFER_SIZE chunks and sends each one as its own encrypted data
            // frame; a 2500-byte file gives 1024, 1024 and 452 bytes.
            while ((size = inputStream.read(data)) != -1) {
                // A short read is copied to an array of exactly that size, so bytes left over from
                // the previous chunk are not encrypted.
                if (size < BUFFER_SIZE) {
                    byte[] temp = new byte[size];
                    System.arraycopy(data, 0, temp, 0, size);
                    data = temp;
                }
                byte[] packData = cryptTool.packMsgData(data);
                // A chunk whose packing returns null is skipped, but its size is still added to
                // the logged length.
                if (packData != null) {
                    sendOutData(client, MSG_FLAG_LOG_DATA, packData);
                }
                length += size;
            }
            LogUtils.i(TAG, SUB_TAG + "send data length = " + length);
        } catch (IOException e) {
            LogUtils.i(TAG, "file not found");
        } finally {
            FileOperateTool.closeInputStreamQuietly(inputStream);
        }
    }

    private void sendLogEndFlag(final Socket client, final MsgCryptTool cryptTool) {
        // The end marker's payload is four zero bytes, packed with the same crypt tool as the
        // data.
        byte[] packData = cryptTool.packMsgData(new byte[Integer.BYTES]);
        if (packData == null) {
            return;
        }
        LogUtils.i(TAG, "send end flag");
        sendOutData(client, MSG_FLAG_END, packData);
    }

    private boolean sendOutData(final Socket client, final int flag, final byte[] data) {
        OutputStream outStream = null;
        try {
            // The output stream is left open after each write, because closing a Socket's output
            // stream closes the socket too.
            outStream = client.getOutputStream();
            // MsgBody combines the flag and the packed payload into the bytes that are written.
            MsgBody msgBody = new MsgBody(flag, data);
            outStream.write(msgBody.getMsgBody());
            outStream.flush();
        } catch (IOException e) {
            LogUtils.i(TAG, "send io error");
            return false;
        }
        return true;
    }

    private boolean isServerOpen() {
        // A socket that was never created counts as not open.
        return (mServerSocket != null) && (!mServerSocket.isClosed());
    }

    private boolean isClientConnecting(final Socket client) {
        return (client != null) && (!client.isClosed()) && (client.isConnected());
    }

    private void closeClient(final Socket client) {
        if (client == null) {
            LogUtils.w(TAG, "client is null");
            return;
        }
        try {
            client.close();
        } catch (IOException e) {
            LogUtils.e(TAG, "close client error");
        }
    }

    /**
     * Binds first, then sends both port announcements with the same server port, then blocks in
     * the accept loop for the rest of the server's life.
     */
    private class SocketServerThread implements Runnable {
        @Override
        public void run() {
            createServer();
            replyToClient(DataSocketConstant.LOG_PORT_COMMAND, mServerPort);
            replyToClient(DataSocketConstant.EVENT_PORT_COMMAND, mServerPort);
            waitClientConnect();
        }
    }

    private void waitClientConnect() {
        Socket client = null;
        // Keeps accepting clients until the server socket is missing or accept fails.
        while (true) {
            try {
                if (mServerSocket == null) {
                    LogUtils.w(TAG, "server socket is null.");
                    return;
                }
                LogUtils.i(TAG, SUB_TAG + "begin accept");
                // Blocks until a peer connects; closing mServerSocket in closeClients makes it
                // throw, which ends the loop.
                client = mServerSocket.accept();
                // Only connections from mClientIp, the local IP given by ConnectionController, are
                // looked at further.
                if ((client == null) || (client.getInetAddress() == null)
                        || (client.getInetAddress().getHostAddress() == null) || (!client.getInetAddress()
                        .getHostAddress().equals(mClientIp))) {
                    LogUtils.w(TAG, "accept wrong client");
                    continue;
                }
                // Log and event connections come from the same host, so they are told apart only
                // by their source ports, which setHiLogPort and setHiEventPort recorded.
                if (mLogClientPort == client.getPort()) {
                    LogUtils.i(TAG, SUB_TAG + "log client success");
                    mHiLogClient = client;
                    mHiLogClient.setKeepAlive(true);
                    prepareForLog();
                } else if (mEventClientPort == client.getPort()) {
                    LogUtils.i(TAG, SUB_TAG + "event client success");
                    mHiEventClient = client;
                    mHiEventClient.setKeepAlive(true);
                    prepareForEvent();
                } else {
                    LogUtils.w(TAG, "illegal client");
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "accept client error");
                return;
            } finally {
                // Only a refused client is closed; the log and event clients stay open for commands.
                if ((client != mHiLogClient) && (client != mHiEventClient)) {
                    closeClient(client);
                }
            }
        }
    }

    /**
     * The crypt tool is built once from the session key and reused, but every log connection
     * starts a new handler thread to read its commands.
     */
    private void prepareForLog() {
        LogUtils.i(TAG, "prepare for log");
        if (mLogCryptTool == null) {
            mLogCryptTool = new MsgCryptTool(mSessionKey);
        }
        mLogHandler = createHandler(HILOG_HANDLER_NAME);
        if (mLogHandler != null) {
            mLogHandler.post(mLogCommandRunnable);
        }
    }

    /**
     * Same as prepareForLog, for the event connection and its own crypt tool and thread.
     */
    private void prepareForEvent() {
        LogUtils.i(TAG, "prepare for event");
        if (mEventCryptTool == null) {
            mEventCryptTool = new MsgCryptTool(mSessionKey);
        }
        mEventHandler = createHandler(HIEVENT_HANDLER_NAME);
        if (mEventHandler != null) {
            mEventHandler.post(mEventCommandRunnable);
        }
    }

    /**
     * 释放socket.<br/>
     */
    public void closeClients() {
        LogUtils.i(TAG, "close clients");
        mIsInitDone = false;
        if (mAcceptHandler != null) {
            LogUtils.i(TAG, "remove accept task");
            // removeCallbacks only drops the accept task if it has not started yet; a task that is
            // already running is ended by closing the server socket below.
            mAcceptHandler.removeCallbacks(mSocketServerThread);
            mSocketServerThread = null;
        }
        // Closing the client sockets makes the blocking reads on the log and event threads throw,
        // so their tasks can return.
        closeClient(mHiLogClient);
        closeClient(mHiEventClient);
        mHiLogClient = null;
        mHiEventClient = null;
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "close server io error");
        }
        // The threads end once their tasks return, which closing the sockets above brings about.
        for (Handler handler : new Handler[] {mAcceptHandler, mLogHandler, mEventHandler}) {
            if (handler != null) {
                // quitSafely lets any task still running finish before the looper stops.
                handler.getLooper().quitSafely();
            }
        }
        mAcceptHandler = null;
        mLogHandler = null;
        mEventHandler = null;
    }

    /**
     * Only drops the singleton reference; sockets and threads are shut down by closeClients.
     */
    public static synchronized void release() {
        LogUtils.i(TAG, "release");
        sInstance = null;
    }

    /**
     * Wire flags: a start command from the peer, then name, data and end frames sent back.
     */
    private static final int MSG_FLAG_START = 0x01;

    private static final int MSG_FLAG_NAME = 0x04;

    private static final int MSG_FLAG_LOG_DATA = 0x02;

    private static final int MSG_FLAG_END = 0x03;

    /**
     * Chunk size for reading the upload file; each chunk becomes one data frame.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * The client field is read when the task runs, so it uses the socket most recently stored by
     * waitClientConnect.
     */
    private Runnable mLogCommandRunnable = new Runnable() {
        @Override
        public void run() {
            receiveLogCommand(mHiLogClient, LogType.HILOG);
        }
    };

    /**
     * Like mLogCommandRunnable, but reads the current event client and serves the event file type.
     */
    private Runnable mEventCommandRunnable = new Runnable() {
        @Override
        public void run() {
            receiveLogCommand(mHiEventClient, LogType.HIEVENT);
        }
    };
}
