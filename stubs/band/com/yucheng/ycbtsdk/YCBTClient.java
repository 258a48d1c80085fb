/*
 * Stand-in for the wristband's SDK, which no registry serves: only the members that the app calls.
 * It simulates the bands in range, read by initClient from the JSON file that the system property
 * "ycbt.bands" names (sample: stubs/band-sample.json): an array of bands, each with "name", "mac",
 * "battery" and "history", the records of each history type ("1282" steps, "1284" sleep, "1286"
 * heart rate, "1288" blood pressure, "1289" mix). Times are epoch milliseconds. Callbacks come on
 * the main looper; calls that need a connection answer non-zero without one. History and connection
 * calls are synchronized, as the app deletes history from its network threads.
 */
package com.yucheng.ycbtsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yucheng.ycbtsdk.bean.ScanDeviceBean;
import com.yucheng.ycbtsdk.response.BleConnectResponse;
import com.yucheng.ycbtsdk.response.BleDataResponse;
import com.yucheng.ycbtsdk.response.BleScanResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YCBTClient {
    private static final int STATE_CONNECTED = 10;
    private static final int STATE_DISCONNECTED = 0;
    private static final int CODE_OK = 0;
    private static final int CODE_FAILED = 1;
    /** Delete commands and the history type that each one empties. */
    private static final Map<Integer, Integer> DELETE_TYPES =
            Map.of(1344, 1282, 1345, 1284, 1346, 1286, 1347, 1288, 1348, 1289);

    private static final List<JSONObject> bands = new ArrayList<>();
    private static JSONObject connected = null;
    private static boolean scanning = false;

    /**
     * The context and debug arguments are ignored here, and the bands come from the JSON file
     * rather than the phone's Bluetooth, which the real SDK reaches through the context it is
     * given.
     */
    public static void initClient(Context context, boolean debug) {
        bands.clear();
        connected = null;
        scanning = false;
        String path = System.getProperty("ycbt.bands");
        if (path == null) return;
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) bands.add(array.getJSONObject(i));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("band file " + path, e);
        }
    }

    /**
     * timeout_sec is ignored: each band in the file is reported once, right away, and the scan
     * never ends by itself, whereas the real SDK scans over Bluetooth for that many seconds.
     */
    public static void startScanBle(BleScanResponse response, int timeout_sec) {
        scanning = true;
        for (JSONObject band : bands) {
            ScanDeviceBean bean = new ScanDeviceBean(band.optString("name"), band.optString("mac"));
            post(() -> {
                if (scanning) response.onScanResponse(CODE_OK, bean);
            });
        }
    }

    public static void stopScanBle() {
        scanning = false;
    }

    public static synchronized void connectBle(String mac, BleConnectResponse response) {
        connected = null;
        for (JSONObject band : bands) {
            if (band.optString("mac").equals(mac)) connected = band;
        }
        int code = connected != null ? CODE_OK : CODE_FAILED;
        post(() -> response.onConnectResponse(code));
    }

    public static synchronized void disconnectBle() {
        connected = null;
    }

    public static synchronized int connectState() {
        return connected != null ? STATE_CONNECTED : STATE_DISCONNECTED;
    }

    public static void settingHeartMonitor(int mode, int interval, BleDataResponse response) {
        keep("heartMonitor", mode == 1 ? interval : 0, response);
    }

    public static void settingTemperatureMonitor(boolean on, int interval, BleDataResponse response) {
        keep("temperatureMonitor", on ? interval : 0, response);
    }

    public static void settingLanguage(int language, BleDataResponse response) {
        keep("language", language, response);
    }

    public static void getDeviceInfo(BleDataResponse response) {
        if (connected == null) {
            answer(response, CODE_FAILED, null);
            return;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("deviceBatteryValue", connected.optInt("battery"));
        HashMap<String, Object> result = new HashMap<>();
        result.put("data", data);
        answer(response, CODE_OK, result);
    }

    public static synchronized void healthHistoryData(int type, BleDataResponse response) {
        if (connected == null) {
            answer(response, CODE_FAILED, null);
            return;
        }
        JSONObject history = connected.optJSONObject("history");
        JSONArray records = history == null ? null : history.optJSONArray(String.valueOf(type));
        if (records == null || records.length() == 0) {
            answer(response, CODE_OK, null);
            return;
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("data", toJava("data", records));
        answer(response, CODE_OK, result);
    }

    public static synchronized void deleteHealthHistoryData(int type, BleDataResponse response) {
        Integer history_type = DELETE_TYPES.get(type);
        if (connected == null || history_type == null) {
            answer(response, CODE_FAILED, null);
            return;
        }
        JSONObject history = connected.optJSONObject("history");
        if (history != null) history.remove(String.valueOf(history_type));
        answer(response, CODE_OK, null);
    }

    /** Keeps a setting on the connected band. */
    private static void keep(String name, int value, BleDataResponse response) {
        if (connected == null) {
            answer(response, CODE_FAILED, null);
            return;
        }
        try {
            connected.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(response, CODE_OK, null);
    }

    private static void answer(BleDataResponse response, int code, HashMap<String, Object> result) {
        post(() -> response.onDataResponse(code, 0f, result));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** JSON as the SDK hands it on: maps, lists, times ("...Time") as Long and other numbers as Integer. */
    private static Object toJava(String key, Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String name = keys.next();
                map.put(name, toJava(name, object.opt(name)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toJava(key, array.opt(i)));
            return list;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            return key.endsWith("Time") ? (Object) number.longValue() : (Object) number.intValue();
        }
        return value;
    }
}
