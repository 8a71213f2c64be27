/*
 * Bridges the app and the TWUtil service through a lazily created singleton. It opens the shared
 * TWSetting connection, receives that connection's messages on a dedicated "tw" handler thread and
 * forwards them to a single onInteraction listener. The tw* methods write codes back through the
 * same connection. Callers register the listener with setOnInteractionListener and clear it with
 * unregisterInteractionListener; the handler thread reads it. The class also holds static helpers:
 * platform checks against Build.MODEL, reflective system property and audio focus lookups, a
 * Settings.System switch, and the top activity name.
 */
package cn.mellator.hicar.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.tw.john.TWUtil;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

public class SystemUtil {
    private String TAG = "SystemUtil";
    private Handler handler;
    private TWUtil mTWUtil;
    /**
     * Volatile because callers set and clear it on their own threads while the "tw" handler thread
     * reads it.
     */
    private volatile onInteraction onInteraction;

    /**
     * Opening the connection here means the first getInstance call opens it and registers the
     * handler.
     */
    private SystemUtil() {
        initTWUtil();
    }

    /**
     * The holder class is initialised only on the first getInstance call, so the JVM creates
     * INSTANCE once, lazily and without explicit locking.
     */
    private static class InstanceHolder {
        static SystemUtil INSTANCE = new SystemUtil();
    }

    public static SystemUtil getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private void initTWUtil() {
        // May be null if the service cannot be opened. The handler is then built but never
        // registered, and every write method below does nothing because of its null check.
        mTWUtil = TWSetting.open();
        // Nothing quits this thread, so it and its looper live as long as the process.
        HandlerThread handlerThread = new HandlerThread("tw");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void dispatchMessage(Message msg) {
                // Read once, so a listener cleared meanwhile is not called after its null check.
                final onInteraction onInteraction = SystemUtil.this.onInteraction;
                super.dispatchMessage(msg);
                DFLog.d("MSG=" + msg.what + "," + Integer.toHexString(msg.arg2) + "," + msg.arg1);
                // For 0x201 the action is chosen by arg2. For 0x5a, arg1 2 maps to
                // twHicarVoiceAwake and arg1 1 to twQuamedexVoiceAwake. Any other arg1, or any
                // arg2 not listed, is logged and dropped.
                if (msg.what == 0x201) {
                    switch (msg.arg2) {
                        case 0x5a:
                            if (msg.arg1 == 2) {
                                DFLog.d("接收到物理按键唤醒语音");
                                if (onInteraction != null) {
                                    onInteraction.twHicarVoiceAwake();
                                }
                            } else if (msg.arg1 == 1) {
                                DFLog.d("接收到物理按键唤醒国内语音");
                                if (onInteraction != null) {
                                    onInteraction.twQuamedexVoiceAwake();
                                }
                            }
                            break;
                        case 0x18:
                            DFLog.d("接收到物理按键接听");
                            if (onInteraction != null) {
                                onInteraction.twAcceptCall();
                            }
                            break;
                        case 0x19:
                            DFLog.d("接收到物理按键挂断");
                            if (onInteraction != null) {
                                onInteraction.twRefuseCall();
                            }
                            break;
                        case 0x15:
                            DFLog.d("接收到物理按键上一首");
                            if (onInteraction != null) {
                                onInteraction.twPreviousTrack();
                            }
                            break;
                        case 0x14:
                            DFLog.d("接收到物理按键暂停播放");
                            if (onInteraction != null) {
                                onInteraction.twPauseOrPlay();
                            }
                            break;
                        case 0x13:
                            DFLog.d("接收到物理按键下一首");
                            if (onInteraction != null) {
                                onInteraction.twNextTrack();
                            }
                            break;
                    }
                } else if (msg.what == 0x301) {
                    if (onInteraction != null) {
                        onInteraction.twSourceChange(msg.arg1);
                    }
                } else if (msg.what == 0x9f1c) {
                    if (onInteraction != null) {
                        onInteraction.twReverse(msg.arg1 == 1);
                    }
                }
            }
        };
        // The handler is registered before the two writes, so any reply they trigger reaches a
        // handler that is already listening.
        if (mTWUtil != null) {
            mTWUtil.addHandler(TAG, handler);
            mTWUtil.write(0x203, 0xff);
            mTWUtil.write(0x301, 0xff);
        }
    }

    /**
     * 获取平台型号是否是T5
     */
    public static boolean isT5Plateform() {
        // Exact, case-sensitive match on Build.MODEL, so any variant model string returns false.
        return "QUAD-CORE T507".equals(Build.MODEL);
    }

    /**
     * 是否为TS9平台
     */
    public static boolean isTS9Plateform() {
        return "sp9853i_1h10_vmm".equals(Build.MODEL);
    }

    /**
     * 是否为TS10平台
     */
    public static boolean isTS10Plateform() {
        return "ums512_1h10_Natv".equals(Build.MODEL);
    }

    /**
     * 是否为TS18平台
     */
    public static boolean isTS18Plateform() {
        return "s9863a1h10_Natv".equals(Build.MODEL);
    }

    public static boolean isTS7Plateform() {
        return "sp7731e_1h10_native".equals(Build.MODEL);
    }

    public static boolean isTS8Plateform() {
        return "SP9832A".equals(Build.MODEL);
    }

    public static boolean isHwSystem(){
        // True only when the property holds something other than "unknown". An unset property, or
        // a failed reflective read, yields the "unknown" default and so false.
        return !"unknown".equals(getProperty("ro.com.google.gmsversion","unknown"));
    }

    public static String getProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            // SystemProperties is reached by reflection. An unset property or any failure leaves
            // the caller's default as the result.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // get is static, so the receiver passed to invoke is ignored. The caller's default is
            // passed through as SystemProperties' own fallback.
            value = (String) (get.invoke(c, key, defaultValue));
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {

        }
        return value;
    }

    /**
     * 当前持有音频焦点的包名，AudioManager.getCurrentAudioFocusName只在厂商ROM中有，没有时返回null
     */
    public static String getCurrentAudioFocusName(AudioManager audioManager) {
        try {
            // Looked up on every call. A missing method, an access failure or an exception inside
            // it all end in null, the same as a ROM without it.
            Method method = AudioManager.class.getMethod("getCurrentAudioFocusName");
            return (String) method.invoke(audioManager);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 通知底层唤醒语音
     */
    public void twHicarVoiceAwake() {
        if (mTWUtil != null) {
            // Uses the same what 0x201 and arg2 0x5a that the handler receives for voice wake.
            // Here arg1 is 1, while the Quamedex variant below writes 2.
            mTWUtil.write(0x201, 1, 0x5a);
        }
    }

    /**
     * 国内方案 通知底层唤醒
     */
    public void twQuamedexVoiceAwake() {
        if (mTWUtil != null) {
            Log.e("mTWUtil", "twQuamedexVoiceAwake");
            mTWUtil.write(0x201, 2, 0x5a);
        }
    }

    /**
     * 通知底层 接听
     */
    public void twAcceptCall() {
        if (mTWUtil != null) {
            mTWUtil.write(0x201, 1, 0x18);
        }
    }

    /**
     * 通知底层 挂断
     */
    public void twRefuseCall() {
        if (mTWUtil != null) {
            mTWUtil.write(0x201, 1, 0x19);
        }
    }

    /**
     * 上一首
     */
    public void twPreviousTrack() {
        if (mTWUtil != null) {
            mTWUtil.write(0x201, 1, 0x15);
        }
    }

    /**
     * 播放暂停
     */
    public void twPauseOrPlay() {
        if (mTWUtil != null) {
            mTWUtil.write(0x201, 1, 0x14);
        }
    }

    /**
     * 下一首
     */
    public void twNextTrack() {
        if (mTWUtil != null) {
            mTWUtil.write(0x201, 1, 0x13);
        }
    }

    /**
     * 静音
     */
    public void muteSpeech(boolean isMute) {
        if (mTWUtil != null) {
            // true is sent as 1 and false as 0.
            mTWUtil.write(0x308, isMute ? 1 : 0);
        }
    }

    //通话状态通知底层，T18平台的特殊处理
    public void notifyCallStateTS18(boolean isStartCar) {
        // Returns without writing on every model except the TS18 one.
        if (!isTS18Plateform()) {
            return;
        }
        if (mTWUtil != null) {
            // The 0x306 flag is written first, then a 0x9F1A command string whose last token
            // follows the same flag: "1" when starting, "0" when ending.
            mTWUtil.write(0x306, isStartCar ? 1 : 0);
            if (isStartCar) {
                mTWUtil.write(0x9F1A, 1, 0, "tinymix 124 1");
            } else {
                mTWUtil.write(0x9F1A, 1, 0, "tinymix 124 0");
            }
        }
    }

    /**
     * Replaces any earlier listener; only one receives events at a time.
     */
    public void setOnInteractionListener(onInteraction onInteraction) {
        this.onInteraction = onInteraction;
    }

    public void unregisterInteractionListener() {
        this.onInteraction = null;
    }

    public interface onInteraction {
        void twHicarVoiceAwake();

        void twQuamedexVoiceAwake();

        void twAcceptCall();

        void twRefuseCall();

        void twPreviousTrack();

        void twPauseOrPlay();

        void twNextTrack();

        void twSourceChange(int newSource);

        void twReverse(boolean isReverse);
    }

    /**
     * 获取原车语音唤醒的开关值
     */
    public int getSystemVoiceOption(Context context) {
        // Returns 0 when "YZS_HIDE" is absent. The value is read through the application context,
        // so the resolver does not depend on the caller's lifetime.
        int option = Settings.System.getInt(context.getApplicationContext().getContentResolver(), "YZS_HIDE", 0);
        DFLog.d("getSystemVoiceOption = " + option);
        return option;
    }

    /**
     * 设置原车语音唤醒的开关值
     */
    public boolean setSystemVoiceOption(Context context, int option) {
        // Stored as a string. getInt parses it back, so a written 1 is read as 1 by
        // getSystemVoiceOption. Returns putString's success flag.
        return Settings.System.putString(context.getApplicationContext().getContentResolver(), "YZS_HIDE", String.valueOf(option));
    }

    /**
     * 获取当前正在运行的界面名
     */
    public static String getCurrentActivityName(Context context) {
        ActivityManager am =(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, so the first entry is the foreground task whose top activity
        // is reported.
        List<ActivityManager.RunningTaskInfo> infos  = am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo taskInfo = infos.get(0);
        return taskInfo.topActivity.getClassName();
    }

}
