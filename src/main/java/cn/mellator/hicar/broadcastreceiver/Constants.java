/*
 * Shared string and integer constants used as broadcast actions and event codes across the app.
 * Top-level strings are intent action names, which Android matches by exact string equality on the
 * sending and receiving sides, so one changed character breaks that link. The nested classes group
 * integer codes by range: data types use 2 and 500–522, device events 101–124 and service events
 * 202–215. The remaining nested classes hold further action strings for settings, Bluetooth
 * pairing and local voice.
 */
package cn.mellator.hicar.broadcastreceiver;

public class Constants {
    //action HiCar启动后自启动此服务
    public static final String ACTION_HICAR_ONCONNECT = "action.hicar.onconnect";
    //action HiCar启动后自启动此服务
    public static final String ACTION_HICAR_ONDISCONNECT = "action.hicar.ondisconnect";
    //action hicar测试app启动时通知此服务隐藏应用图标
    private static final String LAUNCHER_ON_SECONDARY = "com.quamedex.intent.action.LAUNCHER_ON_SECONDARY";
    private static final String LAUNCHER_ON_MAIN = "com.quamedex.intent.action.LAUNCHER_ON_MAIN";
    //action hicar测试app启动后回到详情页
    public static final String DEVICE_MANAGER_ACTIVITY = "cn.mellator.hicar.activity.DeviceManagerActivity";
    //action 远哲思唤醒通知,当Hicar已经连接手机时,此广播收到消息会断开连接;
    public static final String YZS_START_TALK = "com.unisound.intent.action.START_TALK";
    //远哲思断开通知
    public static final String HICAR_NOTIFY_YZS_CLOSE_TALK = "com.hicar.action.notify.yzs.close.talk";
    //hicar 测试app包名
    public static final String HICAR_PACKAGE_NAME = "cn.mellator.hicar";

    /**
     * No package-style prefix, in the same bare style as the connect and disconnect actions above.
     */
    public static final String ACTION_SETTING_DEFAULT_PHONE_CONNECT_APP = "action.setting.default.phone.connect.app";

    /**
     * This action, the next one and HICAR_VOICE_STATUS all use the app's own package name as a
     * prefix, which keeps them apart from actions owned by other apps.
     */
    public static final String HICAR_CONNECT_STATUS = "cn.mellator.hicar.action.connect.status" ;
    public static final String HICAR_CALL_STATUS = "cn.mellator.hicar.action.call.status";
    public static String AWAKEHICAR = "action.broadCast.awake.xiaoyixiaoyi";
    /**
     * Mute and unmute are a matched pair, sharing the action prefix of YZS_START_TALK,
     * TWSETTING.GET_MUTE and LocalVoiceAction.
     */
    public static final String BORADCAST_DO_MUTE    = "com.unisound.intent.action.DO_MUTE";
    public static final String BORADCAST_DO_UNMUTE    = "com.unisound.intent.action.DO_UNMUTE";
    public static final String ACTION_TW_OPEN_HICARVOICE = "action.tw.open.hicarvoice";

    public static final String HICAR_VOICE_STATUS = "cn.mellator.hicar.action.voice.status";

    /**
     * Integer type codes. Apart from DATA_TYPE_HOTWORD they all fall in 500–522, and no constant
     * here uses 512–517 or 520, so a new type can take one of those values without clashing inside
     * this class.
     */
    public static class HiCarDataType {
        public static final int DATA_TYPE_HOTWORD = 2;

        /**
         * 暗黑/白昼模式
         */
        public static final int DATA_TYPE_DAY_NIGHT_MODE = 501;

        /**
         * 品牌主题色
         */
        public static final int DATA_TYPE_BRAND_ICON_DATA = 502;

        /**
         * navi焦点
         */
        public static final int DATA_TYPE_NAV_FOCUS = 503;

        /**
         * 通话焦点
         */
        public static final int DATA_TYPE_CALL_STATE_FOCUS = 504;

        /**
         * HiCar 语音识别结果
         */
        public static final int DATA_TYPE_VOICE_STATE = 505;
        //VinText
        public static final int DATA_TYPE_VEHICLE_CONTROL = 500;


        /**
         * 506 fills the gap between the voice-state and car-state codes, which keeps 500–511
         * contiguous.
         */
        public static final int DATA_TYPE_DRIVING_MODE = 506;
        /**
         * 车身信息
         */
        public static final int DATA_TYPE_CAR_STATE = 507;
        //副屏场景和点头摇头类型，如副屏场景 {"DISPLAY_SCENE":1,"DIRECTION":2}
        public static final int DATA_TYPE_SERVICE_CHANNEL = 508;

        //外设按键码 1.翻译键（返回0表示松开，1表示按下） 2.通话键（返回0表示松开，1表示按下)
        public static final int DATA_TYPE_KEYCODE = 509;
        //力反馈方向盘
        public static final int DATA_TYPE_SENSOR_DATA = 510;
        //网络服务
        public static final int DATA_TYPE_NET_SERVICE =511;
        //悬浮窗显示
        public static final int DATA_TYPE_USERACTIVEDISCONNECT = 518;
        //语音播报
        public static final int DATA_TYPE_VOICE_PROMPT = 519;
        //指挥中心语音操作关闭指定屏幕
        public static final int DATA_TYPE_OPERATE_SCREEN = 521;
        //指挥中心语音操作车机遥摄
        public static final int DATA_TYPE_TAKE_PICTURE = 522;

    }

    /**
     * Device event codes run from 101 to 110, plus 124; 108 and 111–123 have no constant here.
     */
    public static class DeviceChange {
        public static final int EVENT_DEVICE_CONNECT = 101;
        public static final int EVENT_DEVICE_DISCONNECT = 102;
        public static final int EVENT_DEVICE_CONNECT_FAIL = 103;
        public static final int EVENT_DEVICE_PROJECT_CONNECT = 104;
        public static final int EVENT_DEVICE_PROJECT_DISCONNECT = 105;

        /**
         * Advertising start and stop use adjacent codes, like the mic request and release pair
         * below.
         */
        public static final int EVENT_DEVICE_ADV_START = 106;
        public static final int EVENT_DEVICE_ADV_STOP = 107;

        public static final int EVENT_DEVICE_MIC_REQUEST = 109;
        public static final int EVENT_DEVICE_MIC_RELEASE = 110;

        public static final int EVENT_DEVICE_START_ADV_TIMEOUT = 124; //发现手机超时
    }


    /**
     * Service event codes come in groups: 202–205 for start, stop, pause and resume, 207–208 for
     * display playback, and 209–210 and 214–215 for the two call paths. 201, 206 and 211–213 are
     * unused here.
     */
    public static class DeviceServiceChange {
        public static final int EVENT_DEVICE_SERVICE_PAUSE = 202;
        public static final int EVENT_DEVICE_SERVICE_RESUME = 203;
        public static final int EVENT_DEVICE_SERVICE_START = 204;
        public static final int EVENT_DEVICE_SERVICE_STOP = 205;

        public static final int EVENT_DEVICE_DISPLAY_SERVICE_PLAYING = 207; //表示在播放视频和音频
        public static final int EVENT_DEVICE_DISPLAY_SERVICE_PLAY_FAILED = 208;// 播放失败,尝试切换到视频投	播放失败(@语音通道)

        public static final int EVENT_DEVICE_SERVICE_VIRMODEM_CALLING = 209; //虚拟蜂窝语音通道-电话拨出和电话接入时都会调用该值）;
        public static final int EVENT_DEVICE_SERVICE_VIRMODEM_HANG_UP = 210; //挂断电话（@语音通道）;

        public static final int EVENT_DEVICE_SERVICE_VOIP_CALLING = 214; // 蓝牙协议通话中
        public static final int EVENT_DEVICE_SERVICE_VOIP_HANG_UP = 215; // 蓝牙协议挂断电话;
    }


    //设置广播
    public static class TWSETTING {
        /**
         * Settings broadcast actions. All but COMMAND_MUTE_MUSIC share one external prefix; that
         * one sits under this app's package.
         */
        public static final String YZS_CLOSE = "com.unisound.unicar.app.action.close"; //关闭云之思
        public static final String YZS_MUTE = "com.unisound.unicar.action.mute"; //静音
        public static final String YZS_UNMUTE = "com.unisound.unicar.action.unmute"; //取消静音
        public static final String GET_MUTE = "com.unisound.intent.action.GET_MUTE"; //查询暂停/播放
        public static final String COMMAND_MUTE_MUSIC = "cn.mellator.hicar.action.command"; //断开hicar时控制暂停
    }

    //蓝牙配对信息通知
    public static class TW_BT_ACTION {
        /**
         * Connect, disconnect and status share one namespace, while the pair-info request and
         * reply use the voice actions' namespace.
         */
        public static final String TW_BT_CONNECT = "net.easyconn.bt.connected"; //蓝牙已连接
        public static final String TW_BT_DISCONNECT = "net.easyconn.bt.opened"; //蓝牙已断开
        public static final String TW_BT_GET_PAIR_INFO = "com.unisound.intent.action.GET_PAIR_INFO"; //请求配对信息
        public static final String TW_BT_PAIR_INFO = "com.unisound.intent.action.SEND_PAIR_INFO"; //返回配对信息
        public static final String TW_BT_GET_STATUS = "net.easyconn.bt.checkstatus"; //蓝牙状态查询
    }

    //本地语音相关
    public static class LocalVoiceAction{
        /**
         * The three hide actions differ only in their trailing suffix, so a receiver must register
         * for the exact variant it means to handle.
         */
        public static final String YZS_DO_HIDE = "com.unisound.intent.action.DO_HIDE";
        public static final String YZS_DO_HIDE2 = "com.unisound.intent.action.DO_HIDE2";
        public static final String YZS_DO_HIDE3 = "com.unisound.intent.action.DO_HIDE3";
        public static final String YZS_DO_SHOW = "com.unisound.intent.action.DO_SHOW";
    }
}
