/*
 * Holds app-wide constants: the statistics output file name and the server credentials and
 * endpoints chosen by the isTest flag.
 */
package cn.mellator.hicar;

public class Constant {

    private static final String OUT_PUT_NAME_SUFFIX = ".df";
    public static final String APP_ACTIVE_STATISTICS_OUT_PUT_NAME = "app_active_statistics" + OUT_PUT_NAME_SUFFIX;

    public static class HttpCode {
        public static final String SUCCESS_CODE = "0";
    }

    public static class Api {
        /**
         * Read only while Api is initialized; the strings below are fixed at that moment, so
         * assigning isTest later does not change them.
         */
        public static boolean isTest;
        public static String APP_ID = isTest? "temp" :"YOUR_APP_ID";// 测试的为：temp
        public static String APP_SECRET = isTest? "temp" :"YOUR_APP_SECRET";// 测试的为：temp
        /**
         * Declared before the endpoint fields because static fields initialize in textual order.
         */
        private static String HI_CAR_HOST = (isTest? "http://test01.dev.vendor.example/hicar" : "http://hicar.vendor.example/hicar") + "/api";
        public static String HI_CAR_STATISTICS = HI_CAR_HOST + "/hiCarStatistics/hiCarUseStatistics";
        public static String HI_CAR_UPDATE = HI_CAR_HOST + "/upgradeauto/upinfo";
        public static String HI_CAR_UPDATE_INFO = HI_CAR_HOST + "/upgradeauto/upresult";
    }
}
