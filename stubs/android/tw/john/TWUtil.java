package android.tw.john;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the head unit's MCU interface (the vendor's TWUtil). Every write is recorded, and
 * deliver() hands a key, source or reverse message to the handlers of the started channels that
 * opened with that message code, as the MCU does when a key is pressed.
 */
public class TWUtil {
    private static final List<TWUtil> sOpened = new CopyOnWriteArrayList<>();
    private static final List<String> sWrites = new CopyOnWriteArrayList<>();

    private final Map<String, Handler> mHandlers = new ConcurrentHashMap<>();
    private short[] mCodes;
    private volatile boolean mStarted;

    /**
     * Opens the channel for the given message codes (null: none). 0 means success.
     */
    public int open(short[] codes) {
        mCodes = codes;
        sOpened.add(this);
        return 0;
    }

    public void close() {
        sOpened.remove(this);
        mHandlers.clear();
    }

    public void start() {
        mStarted = true;
    }

    public void stop() {
        mStarted = false;
    }

    public void addHandler(String tag, Handler handler) {
        mHandlers.put(tag, handler);
    }

    /**
     * A one-argument write reads an MCU value; the stand-in holds none and answers 0.
     */
    public int write(int what) {
        return record(what + "");
    }

    public int write(int what, int arg1) {
        return record(what + "," + arg1);
    }

    public int write(int what, int arg1, int arg2) {
        return record(what + "," + arg1 + "," + arg2);
    }

    public int write(int what, int arg1, int arg2, String text) {
        return record(what + "," + arg1 + "," + arg2 + "," + text);
    }

    private static int record(String write) {
        sWrites.add(write);
        return 0;
    }

    /**
     * What the app has written so far, each as "what,arg1,arg2[,text]" in decimal.
     */
    public static List<String> writes() {
        return new ArrayList<>(sWrites);
    }

    /**
     * Sends a message from the MCU to every started channel that opened with its code.
     */
    public static void deliver(int what, int arg1, int arg2) {
        for (TWUtil tw : sOpened) {
            if (!tw.mStarted || tw.mCodes == null) {
                continue;
            }
            for (short code : tw.mCodes) {
                if (code == (short) what) {
                    for (Handler handler : tw.mHandlers.values()) {
                        handler.obtainMessage(what, arg1, arg2).sendToTarget();
                    }
                    break;
                }
            }
        }
    }
}
