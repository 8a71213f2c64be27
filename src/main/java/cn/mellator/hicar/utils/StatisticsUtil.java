/*
 * Sends app-activity records to the statistics endpoint. Each record holds the last known
 * location, or "0" coordinates and the current time, plus device identifiers, and the record list
 * is compressed into the "list" parameter. A live report that fails with a VolleyError is appended
 * as one Map.toString() line to app_active_statistics.df. reportLocalAppActive later reads that
 * file, parses each line with mapStringToMap, uploads the batch and deletes the file once the
 * server answers code "0". StatisticalBuilder appends records to the same file in the same text
 * format.
 */
package cn.mellator.hicar.utils;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import cn.mellator.hicar.App;
import cn.mellator.hicar.Constant;
import cn.mellator.hicar.net.HttpManager;

import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticsUtil {

    private static final String TAG = "StatisticalUtil";

    /**
     * Holds the latest live location record; putAll overwrites the same three keys, and it is
     * emptied only after a failed live upload has written it to the file.
     */
    private static Map<String, String> currentMap = new HashMap<>();

    public static synchronized void reportAppActive() {

        JSONArray jsonArray = new JSONArray();

        // 组装地理位置信息
        Map<String, String> params = new TreeMap<>();
        Location lastLocation = LocationDataManager.getLastLocation(App.getApp());

        // With no known location, both coordinates become "0" and the time falls back to the
        // current clock.
        params.put("longitude", lastLocation == null ? "0" :
                String.valueOf(lastLocation.getLongitude()));
        params.put("latitude", lastLocation == null ? "0" :
                String.valueOf(lastLocation.getLatitude()));
        params.put("time", TimeUtil.getFormatDate(
                lastLocation == null ? System.currentTimeMillis() : lastLocation.getTime(),
                "yyyy-MM-dd HH:mm:ss"));

        // The TreeMap orders the JSON keys as latitude, longitude, time.
        jsonArray.put(new JSONObject(params));

        // 记录当前的位置信息
        currentMap.putAll(params);

        DFLog.d("将要上报的状态 %s", jsonArray.toString());

        String jsonString;
        try {
            // If compression throws, the request is still sent with the device fields but without
            // "list".
            jsonString = Util.compress(jsonArray.toString());
        } catch (IOException e) {
            e.printStackTrace();
            jsonString = null;
        }
        // 请求参数
        Map<String, String> map2Upload = new TreeMap<>();
        if (jsonString != null) {
            map2Upload.put("list", jsonString);
        }
        // TreeMap sorts these request keys, so the order of the put calls does not affect the map
        // sent.
        map2Upload.put("cid", DeviceInfoUtil.getCid(App.getApp()));
        map2Upload.put("imei", DeviceInfoUtil.getImei(App.getApp()));
        map2Upload.put("plat", DeviceInfoUtil.getPlatform());
        map2Upload.put("platDetail", DeviceInfoUtil.getDevice());
        map2Upload.put("sysVersion", DeviceInfoUtil.getRomVersion());

        // 执行上传
        requestAppActive(map2Upload, false);
    }

    public static synchronized void reportLocalAppActive() {

        JSONArray jsonArray = new JSONArray();

        Map<String, String> params = new TreeMap<>();
        // 读取本地
        String fileContent = Util.readOutPutFile("app_active_statistics.df");
        // A missing or empty file means nothing is pending, so no request is made.
        if (TextUtils.isEmpty(fileContent)) {
            return;
        }
        String[] lines = fileContent.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Lines that mapStringToMap cannot parse come back null and are left out, so one bad
            // line does not block the rest of the batch.
            Map<String, String> record = mapStringToMap(lines[i]);
            // 跳过无法解析的行
            if (record != null) {
                jsonArray.put(new JSONObject(record));
            }
        }
        DFLog.d("将要上报的状态 %s", jsonArray.toString());

        String jsonString;
        try {
            jsonString = Util.compress(jsonArray.toString());
        } catch (IOException e) {
            e.printStackTrace();
            jsonString = null;
        }
        // 请求参数
        Map<String, String> map2Upload = new TreeMap<>();
        if (jsonString != null) {
            map2Upload.put("list", jsonString);
        }
        map2Upload.put("cid", DeviceInfoUtil.getCid(App.getApp()));
        map2Upload.put("imei", DeviceInfoUtil.getImei(App.getApp()));
        map2Upload.put("plat", DeviceInfoUtil.getPlatform());
        map2Upload.put("platDetail", DeviceInfoUtil.getDevice());
        map2Upload.put("sysVersion", DeviceInfoUtil.getRomVersion());

        // 执行上传
        requestAppActive(map2Upload, true);
    }

    /**
     * isLocal decides the follow-up: a local batch deletes the file on success, and a live report
     * is persisted on a VolleyError failure.
     */
    private static void requestAppActive(Map<String, String> map, final boolean isLocal) {

        HttpManager.getInstance(App.getApp())
                .doJson(Constant.Api.HI_CAR_STATISTICS, map, new HttpManager.HttpCallback() {

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        DFLog.json(jsonObject.toString());
                        // Only a string code of "0" counts as success; any other answer leaves the
                        // local file in place for a later retry.
                        if ("0".equals(jsonObject.optString("code"))) {
                            DFLog.e("状态上报成功");
                            if (isLocal) {
                                Util.deleteOutputObj("app_active_statistics.df");
                            }
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        // A failed local upload writes nothing, so the existing file stays for the
                        // next attempt.
                        if (e instanceof VolleyError && !isLocal) {
                            // The "{key=value, ...}" text ends with a newline so that
                            // reportLocalAppActive can split the file on "\n" and parse each
                            // record back.
                            Util.writeDataToFile("app_active_statistics.df",
                                    currentMap.toString()+"\n", true);
                            currentMap.clear();
                        }

                    }
                });
    }

    /**
     * Collects one location record through isConnect and appends it to the pending file through
     * isOver.
     */
    public static class StatisticalBuilder {

        private Map<String, String> statisticalMap = new HashMap<>();

        public static StatisticalBuilder create() {
            return new StatisticalBuilder();
        }

        /**
         * Static and independent of any builder instance: it adds the device identifiers to the
         * caller's map and returns that same mutated map.
         */
        public static Map<String, String> build(Context context, Map<String, String> map) {

            map.put("cid", DeviceInfoUtil.getCid(context));
            map.put("imei", DeviceInfoUtil.getImei(context));
            map.put("plat", DeviceInfoUtil.getPlatform());
            map.put("platDetail", DeviceInfoUtil.getDevice());
            map.put("sysVersion", DeviceInfoUtil.getRomVersion());

            DFLog.d("统计数据 %s", map.toString());

            return map;
        }

        public StatisticalBuilder isConnect() {

            // 组装地理位置信息
            Location lastLocation = LocationDataManager.getLastLocation(App.getApp());

            statisticalMap.put("longitude", lastLocation == null ? "0" :
                    String.valueOf(lastLocation.getLongitude()));
            statisticalMap.put("latitude", lastLocation == null ? "0" :
                    String.valueOf(lastLocation.getLatitude()));
            statisticalMap.put("time", TimeUtil.getFormatDate(
                    lastLocation == null ? System.currentTimeMillis() : lastLocation.getTime(),
                    "yyyy-MM-dd HH:mm:ss"));

            DFLog.d("数据 %s 展示", statisticalMap.toString());
            return this;
        }


        public void isOver() {
            // Appends rather than overwrites, so each call adds one more line for
            // reportLocalAppActive to upload.
            Util.writeDataToFile("app_active_statistics.df", statisticalMap.toString()+"\n", true);
            DFLog.d("数据 %s 结束", statisticalMap.toString());

        }

    }

    /**
     * For example, "{latitude=31.2, longitude=121.5}" loses its braces, is split on "," and then
     * on "=", and spaces are removed from keys, giving latitude→"31.2" and longitude→"121.5". Any
     * exception returns null: "{}" leaves an empty pair with no "=" part, and a null or
     * one-character string fails in substring.
     */
    public static Map<String, String> mapStringToMap(String str){
        try{
            Map<String, String> map = new HashMap<String, String>();
            //match : {key1=value1, key2=value2}
            //去掉大括号
            str = str.substring(1, str.length() - 1);
            String[] pairs = str.split(",");
            for (String pair : pairs) {
                String key = pair.split("=")[0];
                String value = pair.split("=")[1];
                //去掉keySet中的空格
                key = key.replaceAll(" ", "");
                map.put(key, value);
            }
            return map;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
