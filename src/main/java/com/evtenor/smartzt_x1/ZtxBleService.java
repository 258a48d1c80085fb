/*
 * Runs as a started Android service that, on each start, connects to a wearable over BLE through
 * YCBTClient, reads its stored health history, posts each kind of data to an HTTP endpoint as
 * JSON, and broadcasts the newest readings to the screens. onStartCommand drives each pass: it
 * goes foreground, books the next start five minutes ahead when ZtxApplication.is_acquire is set,
 * reconnects, and starts the phone battery, notice and location checks, while a 90-second
 * main-thread timer closes any link still open. Once the device connects, initDevice and
 * getDeviceData run, and each history callback keeps only records newer than a per-kind
 * last-update time saved through CommonUtils. Only a reply body of exactly "success" moves that
 * time forward and deletes the device's copy, so unacknowledged records stay eligible for the next
 * pass. State shared between passes lives in ZtxApplication's static flags and in this instance's
 * send_count and phone_battery_level.
 */
package com.evtenor.smartzt_x1;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.evtenor.smartzt_x1.util.CommonUtils;
import com.yucheng.ycbtsdk.YCBTClient;
import com.yucheng.ycbtsdk.response.BleConnectResponse;
import com.yucheng.ycbtsdk.response.BleDataResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onBind returns null, so the service is driven only through onStartCommand; the alarm
 * PendingIntent built in setNextAlarmService targets this same class, so each alarm that fires
 * runs a full sync pass again.
 */
public class ZtxBleService extends Service {

    /**
     * Used both to register the channel and to build the foreground notification; the two must
     * match, or the builder points at a channel that does not exist.
     */
    private static final String SERVICE_CHANNEL_ID = "com.mamoru-link.smartztx1.SERVICE_CHANNEL_ID";
    /**
     * Delay between alarm-driven passes: 60 × 5 × 1000 = 300000 ms, added to the current
     * wall-clock time in setNextAlarmService.
     */
    private final long SYNC_INTERVAL_TIME = 60 * 5 * 1000; // 5分
    /**
     * How long a pass may hold the BLE link before the handler posted in onStartCommand
     * disconnects: 90 × 1000 = 90000 ms, counted from the start command rather than from the
     * moment the connection succeeds.
     */
    private final long COMMAND_TIME_OUT = 90 * 1000; // 90秒
    private final long SLEEP_TIME_SECOND = 3000;
    /**
     * Minutes taken off the current time in uploadLocation; the last mix upload must be older than
     * this before a location upload is requested from the screens.
     */
    private final int LOCATION_SPAN_MIN = 10; // 位置情報取得間隔(分)
    private boolean wait_time = false;
    /**
     * Counts batches handed to an upload method during the current getDeviceData pass. It is reset
     * at the start of that method, raised from the BLE callbacks and read from the 6-second Timer
     * thread.
     */
    private int send_count = 0; // 同期時の送信回数
    /**
     * Last phone battery percentage for which the server sent any reply; uploadPhoneBatteryLevel
     * posts only when a new reading differs. The value lives on this instance, so a newly created
     * service starts comparing from 0 again.
     */
    private int phone_battery_level;
    private static final String URL_GET_DEVICE_DATA = "https://ztx-service.example/hgviewer/getLastStepData.php?mac=";

    @Override
    public void onCreate() {
        super.onCreate();
        // Starting at 0 means the first reading of a new instance is always posted unless the
        // phone reports exactly 0 percent.
        phone_battery_level = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending alarm so no further passes start; stopAlarmService also drops the
        // BLE link and clears is_connect before the check below runs.
        stopAlarmService();
        if (ZtxApplication.is_connect) {
            disconnect();
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; callers have to start the service, and every start runs the
        // whole sequence in onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // サービス開始ON
        createNotificationChannel();
        // Preferences and system services are reached through the application context, as in the
        // rest of this class, rather than through the service itself.
        Context context = ZtxApplication.getInstance().getApplicationContext();
        // デバイスアドレスを取得
        String device_address = CommonUtils.getDeviceAddress(context);
        // Without a saved device address the pass stops before the next alarm is booked, which
        // ends the alarm chain until something starts the service again. When an address exists,
        // the next alarm is booked before connecting, so a failed connection does not stop later
        // passes.
        if (device_address == null || device_address.isEmpty()) return START_NOT_STICKY;
        // 次のアラームセット(設定時間)
        if (ZtxApplication.is_acquire) setNextAlarmService(context);
        // 既存接続削除
        if (ZtxApplication.is_connect) disconnect();
        // デバイス接続
        connect(device_address);
        // バッテリー残量記録
        uploadPhoneBatteryLevel(context);
        // お知らせ
        getNotice(device_address);
        // 位置情報(GPS連続測位オプションがONの場合は常に実行)
        if (Objects.equals(CommonUtils.getLocation(context), "true")
                || ZtxApplication.is_gpsfunction) {
            // Runs when the stored location option is the string "true" or when an earlier pass's
            // getGpsFunctionOnOff set is_gpsfunction; this pass's own GPS request only answers
            // after connecting, so it affects the next pass.
            uploadLocation(context);
        }

        // タイムアウト機能
        Handler handler = new Handler(getMainLooper());
        // Posted on the main looper so it fires after COMMAND_TIME_OUT even if no BLE callback
        // ever arrives; it disconnects only when is_connect is still set at that moment.
        Runnable runnable_timeout = new Runnable() { @Override public void run() {
                if (ZtxApplication.is_connect) disconnect();
        }};
        // Each start posts its own timeout and none is removed, so a timeout from an earlier start
        // still runs and closes whatever link is open when it fires.
        handler.postDelayed(runnable_timeout, COMMAND_TIME_OUT);

        // Not sticky: if the process is killed, the service comes back only through a new start,
        // such as the alarm booked above.
        return START_NOT_STICKY;
    }

    /**
     * アラームサービスを次の時間にセット
     * @param context 環境
     */
    private void setNextAlarmService(Context context){
        // 5分後にセット
        long nextRequest = System.currentTimeMillis() + SYNC_INTERVAL_TIME;
        // The same component and request code 0 are used in stopAlarmService, so the PendingIntent
        // built there matches this one and its cancel removes this alarm.
        Intent updateIntent_Basic = new Intent(context, ZtxBleService.class);
        PendingIntent pending = PendingIntent.getService(
                context, 0, updateIntent_Basic, PendingIntent.FLAG_IMMUTABLE);
        // AlarmManagerへ登録
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Exact and allowed while idle, so the wake-up lands about 300000 ms later even when the
        // phone is dozing. Setting an alarm again with a matching PendingIntent replaces the
        // earlier one instead of adding a second.
        if (am != null) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextRequest, pending);
    }

    /**
     * アラームサービスを解除
     */
    private void stopAlarmService(){
        Context context = ZtxApplication.getInstance().getApplicationContext();
        Intent updateIntent_Basic = new Intent(context, ZtxBleService.class);
        // Must match the intent and request code in setNextAlarmService exactly, or cancel finds
        // no alarm to remove.
        PendingIntent pending = PendingIntent.getService(
                context, 0, updateIntent_Basic, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pending);
        // Stopping the alarm also ends the BLE session and clears is_connect, whether or not a
        // link was open.
        disconnect();
    }

    /**
     * 通知の作成
     */
    private void createNotificationChannel() {
        // API Level 26以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.service_channel_name);
            String description = getString(R.string.service_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Built on every start; the channel ID, name and importance come from resources and
            // the constant above.
            NotificationChannel channel = new NotificationChannel(SERVICE_CHANNEL_ID, name, importance);
            channel.setDescription(description);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // The foreground notification is posted only after the channel is registered, because
            // the builder refers to the channel by its ID.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                Notification notification = new Notification.Builder(ZtxApplication.getInstance().getApplicationContext(), SERVICE_CHANNEL_ID)
                        .setContentTitle(name)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentText(getString(R.string.service_channel_description))
                        .build();
                // Promotes the service to the foreground with notification id 1; below API level
                // 26 this whole block is skipped and the service stays in the background.
                startForeground(1, notification);
            }
        }
    }

    /**
     * デバイス接続
     * @param device_address デバイスアドレス
     */
    private void connect(final String device_address) {
        // connectBle answers asynchronously; everything that talks to the device in this pass
        // starts from this callback.
        YCBTClient.connectBle(device_address, new BleConnectResponse() {
            @Override
            public void onConnectResponse(int code) {
                // Only code 0 goes on; any other code leaves is_connect false, as the earlier
                // disconnect left it, so no sync happens and the pass ends with the timeout or
                // waits for the next alarm.
                if (code == 0) {
                    // 初期化
                    initDevice();
                    // 同期
                    getDeviceData();
                    // 位置情報
                    getGpsFunctionOnOff(device_address);
                    // 接続状態更新
                    ZtxApplication.is_connect = true;
                }
            }
        });
    }

    /**
     * デバイス切断
     */
    private void disconnect() {
        // is_connect is cleared right after asking the SDK to disconnect, without waiting for any
        // confirmation.
        YCBTClient.disconnectBle();
        ZtxApplication.is_connect = false;
    }

    /**
     * 初期化
     */
    private void initDevice() {
        // The three setup calls are issued in order without waiting for one another's replies;
        // each has its own callback.
        initDeviceLanguage();
        getDeviceBatteryValue();
        chkTimeSpan();
    }

    /**
     * デバイスの言語を設定
     */
    private void initDeviceLanguage() {
        // Sends language setting 5 and ignores the reply, so a rejected setting goes unnoticed.
        YCBTClient.settingLanguage(5, new BleDataResponse() {
            @Override
            public void onDataResponse(int i, float v, HashMap hashMap) {
            }
        });
    }

    /**
     * デバイスのバッテリー残量を取得し送信
     */
    private void getDeviceBatteryValue() {
        // Reads device info and passes the battery value to the server, the app-wide field
        // ZtxApplication.battery_value and the screens.
        YCBTClient.getDeviceInfo(new BleDataResponse() {
            @Override
            public void onDataResponse(int i, float v, HashMap hashMap) {
                if (hashMap != null) {
                    // デバイスのバッテリー値を取り出す
                    HashMap data = (HashMap) hashMap.get("data");
                    // The reply has to carry a nested map under "data"; the battery value is
                    // looked up inside it.
                    Object cur = data.get("deviceBatteryValue");
                    int battery_value = 0;
                    // A missing value, or one that is not an Integer, is reported as 0.
                    if (cur instanceof Integer) battery_value = (int)cur;
                    // バッテリーレベルを送信
                    uploadBatteryLevel(battery_value);
                    ZtxApplication.battery_value = battery_value;
                    sendMessage("battery", String.valueOf(battery_value));
                }
            }
        });
    }

    /**
     * 保存された心拍・体温の転送間隔をデバイスに設定
     */
    private void chkTimeSpan() {
        Context context = ZtxApplication.getInstance().getApplicationContext();
        // The heart-rate span is stored as a string and parsed with Integer.valueOf, so a value
        // that is not a whole number throws NumberFormatException out of this method before the
        // temperature setting is sent.
        YCBTClient.settingHeartMonitor(1, Integer.valueOf(CommonUtils.getHeartrateSpan(context)), new BleDataResponse() {
            @Override
            public void onDataResponse(int i, float v, HashMap hashMap) {
            }
        });
        // The temperature span is parsed the same way; both replies are ignored, so a setting the
        // device rejects is not reported.
        YCBTClient.settingTemperatureMonitor(true, Integer.valueOf(CommonUtils.getTemperatureSpan(context)), new BleDataResponse() {
            @Override
            public void onDataResponse(int i, float v, HashMap hashMap) {
            }
        });
    }

    /**
     * バッテリーレヘルを記録
     * @param battery_value バッテリー値
     */
    private void uploadBatteryLevel(int battery_value) {
        try {
            Context context = ZtxApplication.getInstance().getApplicationContext();
            JSONObject jsn_data = new JSONObject();
            // The server tells payloads apart by the "name" field; every upload in this class sets
            // one.
            jsn_data.put("name", "battery_level");
            jsn_data.put("battery_level", String.valueOf(battery_value));
            jsn_data.put("device", CommonUtils.getDeviceAddress(context));
            // Always true here, because name and battery_level are put before the check.
            if (jsn_data.length() > 0) {
                String jsn_battery_level = jsn_data.toString();
                OkHttpClient client = CommonUtils.getOkHttpClient();
                MediaType mime_type = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(jsn_battery_level, mime_type);
                Request request = new Request.Builder()
                        .url("https://ztx-service.example/smartztx/upload_battery_level.php")
                        .post(body)
                        .build();
                // Fire and forget: a failure is only logged and the value is not sent again until
                // the next pass reads the battery.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        e.printStackTrace();
                    }
                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        // The body is never read, so closing the response releases its connection
                        // back to OkHttp.
                        response.close();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * デバイスデータの同期
     */
    @SuppressWarnings("unchecked")
    private void getDeviceData() {
        // Reset before the history requests so that the no-data timer counts only batches from
        // this pass.
        send_count = 0;
        /**
         * 睡眠 1284
         */
        YCBTClient.healthHistoryData(1284, new BleDataResponse() {
            @Override
            public void onDataResponse(int i, float v, HashMap hashMap) {
                if (hashMap != null) {
                    try {
                        Context context = ZtxApplication.getInstance().getApplicationContext();
                        String hour = CommonUtils.getSleepSyncHour(context);
                        String minute = CommonUtils.getSleepSyncMinute(context);
                        // Hour and minute are joined as text, so both parts must already be two
                        // digits for the comparison to work, e.g. "07" + "00" = "0700".
                        String sync_time = hour + minute;
                        Date now = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
                        String now_time = sdf.format(now);
                        // Sleep data goes out only when the current HHmm time is past the
                        // configured one: with "0700", a pass at "0815" uploads and one at "0630"
                        // does not; equal times do not either. This formatter uses the phone's
                        // default time zone, since none is set on it.
                        if (sync_time.compareTo(now_time) < 0) {
                            String device_address = CommonUtils.getDeviceAddress(context);
                            JSONArray jsn_arr = new JSONArray();
                            // Ids start at 1 in every batch, so they number records only within
                            // one request, not across passes.
                            int data_id = 1;
                            ArrayList<HashMap> lists = (ArrayList<HashMap>) hashMap.get("data");
                            for (HashMap map : lists) {
                                JSONObject jsn_data = new JSONObject();
                                jsn_data.put("name", "sleep");
                                jsn_data.put("device", device_address );
                                jsn_data.put("id", String.valueOf(data_id));
                                Object fromValue = map.get("startTime");
                                // Start and end become 12-digit yyyyMMddHHmm strings in Tokyo
                                // time; a value that is not a Long becomes an empty string.
                                String date_from = formatTimeStamp(fromValue);
                                jsn_data.put("from", date_from);
                                Object toValue = map.get("endTime");
                                String date_to = formatTimeStamp(toValue);
                                jsn_data.put("to", date_to);
                                // Counts and totals are cast straight from Object to int, so they
                                // must be boxed Integers; anything else throws and the catch below
                                // drops the whole sleep batch.
                                int int_dsc = (int) map.get("deepSleepCount");
                                jsn_data.put("deep_sleep_count", String.valueOf(int_dsc));
                                int int_lsc = (int) map.get("lightSleepCount");
                                jsn_data.put("light_sleep_count", String.valueOf(int_lsc));
                                int int_dst = (int) map.get("deepSleepTotal");
                                jsn_data.put("deep_sleep_total", String.valueOf(int_dst));
                                int int_lst = (int) map.get("lightSleepTotal");
                                jsn_data.put("light_sleep_total", String.valueOf(int_lst));
                                JSONArray jsn_sleep_arr = new JSONArray();
                                int detail_id = 1;
                                // Each sleep record carries its own detail list, numbered from 1
                                // within that record.
                                ArrayList<HashMap> data_lists = (ArrayList<HashMap>) map.get("sleepData");
                                for (HashMap data_map : data_lists) {
                                    JSONObject jsn_sleep_data = new JSONObject();
                                    jsn_sleep_data.put("detail_id", String.valueOf(detail_id));
                                    Object sleepStartTimeValue = data_map.get("sleepStartTime");
                                    String sleep_start_time = formatTimeStamp(sleepStartTimeValue);
                                    jsn_sleep_data.put("sleep_start_time", sleep_start_time);
                                    int int_sleep_len = (int) data_map.get("sleepLen");
                                    jsn_sleep_data.put("sleep_len", String.valueOf(int_sleep_len));
                                    int int_sleep_type = (int) data_map.get("sleepType");
                                    jsn_sleep_data.put("sleep_type", String.valueOf(int_sleep_type));
                                    jsn_sleep_arr.put(jsn_sleep_data);
                                    detail_id++;
                                }
                                jsn_data.put("sleep_detail", jsn_sleep_arr);
                                jsn_arr.put(jsn_data);
                                data_id++;
                            }
                            // Sleep records are not filtered by a saved last-update time; every
                            // record the device returns is sent, and send_count grows only when
                            // there is at least one.
                            if (jsn_arr.length() > 0) {
                                send_count++;
                                uploadSleepData(jsn_arr.toString());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        /**
         * 歩数 1282
         */
        YCBTClient.healthHistoryData(1282, new BleDataResponse() {
            @Override
            public void onDataResponse(int i, float v, HashMap hashMap) {
                if (hashMap != null) {
                    try {
                        Context context = ZtxApplication.getInstance().getApplicationContext();
                        JSONArray jsn_arr = new JSONArray();
                        int data_id = 1;
                        String device_address = CommonUtils.getDeviceAddress(context);
                        // Only records whose end time is later than this saved time are sent; the
                        // local copy then moves forward with each accepted record, so the newest
                        // end time is what gets saved once the server acknowledges.
                        String last_date_time = CommonUtils.getLastUpdateTimeSteps(context);
                        int last_steps = 0;
                        ArrayList<HashMap> lists = (ArrayList<HashMap>) hashMap.get("data");
                        for (HashMap map : lists) {
                            Object toValue = map.get("sportEndTime");
                            String date_to = formatTimeStamp(toValue);
                            // The fixed-width digit strings compare in time order, and an empty
                            // string from a missing or non-Long time is never greater than
                            // anything, so such records are skipped.
                            if( date_to.compareTo(last_date_time) > 0 ){
                                JSONObject jsn_data = new JSONObject();
                                jsn_data.put("name", "steps");
                                jsn_data.put("device", device_address);
                                jsn_data.put("id", String.valueOf(data_id));
                                Object fromValue = map.get("sportStartTime");
                                String date_from = formatTimeStamp(fromValue);
                                jsn_data.put("from", date_from);
                                jsn_data.put("to", date_to);
                                int int_steps = (int)map.get("sportStep");
                                jsn_data.put("steps", String.valueOf(int_steps));
                                jsn_arr.put(jsn_data);
                                // last_steps keeps the count of the last accepted record in list
                                // order, and that count is what the status display shows.
                                last_steps = int_steps;
                                last_date_time = date_to;
                                data_id++;
                            }
                        }
                        if( jsn_arr.length() > 0 ){
                            send_count++;
                            // The batch, its newest end time and the last count go on together;
                            // the saved time changes only if the server replies "success".
                            uploadStepData(jsn_arr.toString(), last_date_time, last_steps);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{ // 1件も無くても最新歩数を取得！
                    // Even with no step history the server's latest total is fetched and shown;
                    // the request itself depends only on the saved device address.
                    loadLastStepData("", "000000000000", 0);
                }
            }
        });

        /**
         * 心拍 1286
         */
        YCBTClient.healthHistoryData(1286, new BleDataResponse() {
            @Override
            public void onDataResponse(int i, float v, HashMap hashMap) {
                if (hashMap != null) {
                    try {
                        Context context = ZtxApplication.getInstance().getApplicationContext();
                        JSONArray jsn_arr = new JSONArray();
                        int data_id = 1;
                        String device_address = CommonUtils.getDeviceAddress(context);
                        // Heart-rate records are filtered on their start time, compared against
                        // the time saved after the last acknowledged upload.
                        String last_date_time = CommonUtils.getLastUpdateTimeHeartRate(context);
                        int last_heartrate = 0;
                        ArrayList<HashMap> lists = (ArrayList<HashMap>) hashMap.get("data");
                        for (HashMap map : lists) {
                            Object fromValue = map.get("heartStartTime");
                            String date_from = formatTimeStamp(fromValue);
                            // Same filter rule as for steps: a later 12-digit time passes, an
                            // equal, earlier or empty one is skipped.
                            if( date_from.compareTo(last_date_time) > 0 ) {
                                JSONObject jsn_data = new JSONObject();
                                jsn_data.put("name", "heartrate");
                                jsn_data.put("device", device_address);
                                jsn_data.put("id", String.valueOf(data_id));
                                jsn_data.put("date_time", date_from);
                                int int_heartrate = (int) map.get("heartValue");
                                jsn_data.put("heartrate", String.valueOf(int_heartrate));
                                jsn_arr.put(jsn_data);
                                // The last accepted record's value and time win, so the display
                                // shows the newest reading in list order.
                                last_heartrate = int_heartrate;
                                last_date_time = date_from;
                                data_id++;
                            }
                        }
                        if( jsn_arr.length() > 0 ){
                            send_count++;
                            // Called only when at least one record passed the filter, so an empty
                            // batch neither uploads nor changes the display.
                            uploadHeartRateData(jsn_arr.toString(), last_date_time, last_heartrate);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        /**
         * 血圧 1288
         */
        YCBTClient.healthHistoryData(1288, new BleDataResponse() {
            @Override
            public void onDataResponse(int i, float v, HashMap hashMap) {
                if (hashMap != null) {
                    try {
                        Context context = ZtxApplication.getInstance().getApplicationContext();
                        JSONArray jsn_arr = new JSONArray();
                        int data_id = 1;
                        String device_address = CommonUtils.getDeviceAddress(context);
                        // Besides the last time, the previous near, max and min pairs are loaded
                        // so that the extremes carry over from earlier passes.
                        String last_date_time = CommonUtils.getLastUpdateTimeBloodPressure(context);
                        int last_bloodpressure_near_hi = CommonUtils.getBloodPressureNearHi(context);
                        int last_bloodpressure_near_lo = CommonUtils.getBloodPressureNearLo(context);
                        int last_bloodpressure_max_hi = CommonUtils.getBloodPressureMaxHi(context);
                        int last_bloodpressure_max_lo = CommonUtils.getBloodPressureMaxLo(context);
                        int last_bloodpressure_min_hi = CommonUtils.getBloodPressureMinHi(context);
                        int last_bloodpressure_min_lo = CommonUtils.getBloodPressureMinLo(context);
                        // JSONデータ設定
                        ArrayList<HashMap> lists = (ArrayList<HashMap>) hashMap.get("data");
                        for (HashMap map : lists) {
                            Object fromValue = map.get("bloodStartTime");
                            String date_from = formatTimeStamp(fromValue);
                            if( date_from.compareTo(last_date_time) > 0 ) {
                                JSONObject jsn_data = new JSONObject();
                                jsn_data.put("name", "bloodpressure");
                                jsn_data.put("device", device_address);
                                jsn_data.put("id", String.valueOf(data_id));
                                jsn_data.put("date_time", date_from);
                                int int_bph = (int) map.get("bloodSBP");
                                jsn_data.put("blood_pressure_hi", String.valueOf(int_bph));
                                int int_bpl = (int) map.get("bloodDBP");
                                jsn_data.put("blood_pressure_lo", String.valueOf(int_bpl));
                                jsn_arr.put(jsn_data);
                                last_bloodpressure_near_hi = int_bph;
                                last_bloodpressure_near_lo = int_bpl;
                                last_date_time = date_from;
                                data_id++;
                            }
                            // Runs for every record, accepted or not, using whatever the near pair
                            // holds at that moment. Example: stored max 130/85 and an accepted
                            // 140/90 make the max 140/90.
                            if( last_bloodpressure_max_hi < last_bloodpressure_near_hi ){
                                last_bloodpressure_max_hi = last_bloodpressure_near_hi;
                                last_bloodpressure_max_lo = last_bloodpressure_near_lo;
                            }
                            // The min pair follows the lowest diastolic value only: a stored min
                            // of 110/70 and a near pair of 120/65 make the min 120/65, because
                            // only lo is compared.
                            if( last_bloodpressure_near_lo < last_bloodpressure_min_lo ){
                                last_bloodpressure_min_hi = last_bloodpressure_near_hi;
                                last_bloodpressure_min_lo = last_bloodpressure_near_lo;
                            }
                        }
                        if( jsn_arr.length() > 0 ){
                            send_count++;
                            // All six values go to the status display, while the server receives
                            // only the JSON records built above.
                            uploadBloodPressureData(jsn_arr.toString(), last_date_time, last_bloodpressure_near_hi,
                                    last_bloodpressure_near_lo, last_bloodpressure_max_hi,
                                    last_bloodpressure_max_lo, last_bloodpressure_min_hi, last_bloodpressure_min_lo);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        /**
         * Mix 1289
         */
        YCBTClient.healthHistoryData(1289, new BleDataResponse() {
            @Override
            public void onDataResponse(int i, float v, HashMap hashMap) {
                if (hashMap != null) {
                    try {
                        Context context = ZtxApplication.getInstance().getApplicationContext();
                        JSONArray jsn_arr = new JSONArray();
                        int data_id = 1;
                        String device_address = CommonUtils.getDeviceAddress(context);
                        String last_date_time = CommonUtils.getLastUpdateTimeMix(context);
                        // These start at zero so that a batch without any positive reading leaves
                        // the shown values alone; the update methods skip values that are not
                        // above zero.
                        int last_bloodoxygen = 0;
                        int last_breathingrate = 0;
                        double last_bodytemperature = 0.0;
                        ArrayList<HashMap> lists = (ArrayList<HashMap>) hashMap.get("data");
                        for (HashMap map : lists) {
                            Object fromValue = map.get("startTime");
                            String date_from = formatTimeStamp(fromValue);
                            if( date_from.compareTo(last_date_time) > 0 ) {
                                JSONObject jsn_data = new JSONObject();
                                jsn_data.put("name", "mix");
                                jsn_data.put("device", device_address);
                                jsn_data.put("id", String.valueOf(data_id));
                                jsn_data.put("date_time", date_from);
                                int int_oov = (int)map.get("OOValue");
                                jsn_data.put("blood_oxygen", String.valueOf(int_oov));
                                // Zero readings are still sent to the server but never replace the
                                // last positive value shown on screen; breathing rate below
                                // follows the same rule.
                                if( int_oov > 0 ) last_bloodoxygen = int_oov;
                                int int_bth = (int)map.get("respiratoryRateValue");
                                jsn_data.put("breathing_rate", String.valueOf(int_bth));
                                if( int_bth > 0 ) last_breathingrate = int_bth;
                                int int_temp1 = (int)map.get("tempIntValue");
                                int int_temp2 = (int)map.get("tempFloatValue");
                                // A temperature is built only when the whole part is above 30 and
                                // the fraction field is not 15; otherwise "0" is sent. The
                                // fraction's digits are joined as text: 36 and 5 give 36.5, while
                                // 36 and 25 give 36.25.
                                if( 30 < int_temp1 && int_temp2 != 15 ){
                                    double temp = Double.parseDouble(int_temp1 + "."+ int_temp2);
                                    jsn_data.put("body_temperature", String.valueOf(temp));
                                    if( 0 < temp ) last_bodytemperature = temp;
                                }else{
                                    jsn_data.put("body_temperature", String.valueOf(0));
                                }
                                jsn_arr.put(jsn_data);
                                // The time moves forward for every accepted record, whether or not
                                // its readings were positive.
                                last_date_time = date_from;
                                data_id++;
                            }
                        }
                        if( jsn_arr.length() > 0 ){
                            send_count++;
                            uploadMixData(jsn_arr.toString(), last_date_time, last_bloodoxygen,
                                    last_breathingrate, last_bodytemperature);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{ // 1件も無ければ接続中なら切断
                    // With no mix history the link is closed here, because a successful mix upload
                    // is what otherwise closes it.
                    if( ZtxApplication.is_connect ) disconnect();
                }
            }
        });

        /**
         * 送信データが無い場合に通知(6秒後)
         */
        if (!ZtxApplication.is_acquire) {
            // Only when is_acquire is off: if no callback has queued a batch within 6000 ms, the
            // screens get a no_data message. A batch that is queued later still uploads, but the
            // message has already gone out.
            Timer tm = new Timer();
            tm.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (send_count == 0) sendMessage("no_data", "send_count");
                }
            }, 6000);
        }
    }

    /**
     * 歩数を送信
     * @param jsn_steps 歩数JSONデータ
     * @param last_date_time 最新の日時
     * @param last_steps 最新の歩数
     */
    private void uploadStepData(String jsn_steps, String last_date_time, int last_steps) {
        // This newest end time is saved only if the server replies "success".
        final String update_time = last_date_time;
        try {
            OkHttpClient client = CommonUtils.getOkHttpClient();

            MediaType mime_type = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(jsn_steps, mime_type);

            Request request = new Request.Builder()
                    .url("https://ztx-service.example/smartztx/upload_step_data.php")
                    .post(body)
                    .build();
            // The status display is updated right after the request is queued, before any reply,
            // so it shows the batch's last count even if the upload fails.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    e.printStackTrace();
                }
                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    // ACK受信でLastUpdateTimeを更新
                    if( response.body().string().equals("success") ){
                        // Only an exact "success" body saves the new time and then clears the
                        // device's step history with its own delete code, so records from a failed
                        // or rejected request stay newer than the saved time and remain eligible
                        // next pass.
                        CommonUtils.setLastUpdateTimeSteps(
                                ZtxApplication.getInstance().getApplicationContext(), update_time);
                        // 送信済みデータの削除
                        YCBTClient.deleteHealthHistoryData(1344, new BleDataResponse() {
                            @Override
                            public void onDataResponse(int i, float v, HashMap hashMap) { }
                        });
                        // After the acknowledged upload, the displayed total is refreshed from the
                        // server rather than taken from the batch.
                        loadLastStepData(jsn_steps, last_date_time, last_steps);
                    }
                }
            });
            // ステータスバーに書き込み
            updateNumberSteps(last_steps);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 心拍を送信
     * @param jsn_heartrate 心拍JSONデータ
     * @param last_date_time 最新の日時
     * @param last_heartrate 現在の心拍値
     */
    private void uploadHeartRateData(String jsn_heartrate, String last_date_time, int last_heartrate) {
        final String update_time = last_date_time;
        try {
            OkHttpClient client = CommonUtils.getOkHttpClient();
            MediaType mime_type = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(jsn_heartrate, mime_type);
            Request request = new Request.Builder()
                    .url("https://ztx-service.example/smartztx/upload_heartrate_data.php")
                    .post(body)
                    .build();
            // Same acknowledgement rule as for steps: only "success" saves the time, clears the
            // device's heart-rate history and tells the screens the update time under
            // "updatetime".
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    e.printStackTrace();
                }
                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    // ACK受信でLastUpdateTimeを更新
                    if( response.body().string().equals("success") ){
                        CommonUtils.setLastUpdateTimeHeartRate(
                                ZtxApplication.getInstance().getApplicationContext(), update_time);
                        // 送信済みデータの削除
                        YCBTClient.deleteHealthHistoryData(1346, new BleDataResponse() {
                            @Override
                            public void onDataResponse(int i, float v, HashMap hashMap) { }
                        });
                        // コンテンツビューに書き込み
                        sendMessage("updatetime", update_time);
                    }
                }
            });
            // ステータスバーに書き込み
            updateHeartRate(last_heartrate);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 血圧を送信
     * @param jsn_bloodpressure 血圧JSONデータ
     * @param last_date_time 最新の日時
     * @param bloodpressure_near_hi 最新の血圧値（上）
     * @param bloodpressure_near_lo 最新の血圧値（下）
     * @param bloodpressure_max_hi 最高血圧値（上）
     * @param bloodpressure_max_lo 最高血圧値（下）
     * @param bloodpressure_min_hi 最低血圧値（上）
     * @param bloodpressure_min_lo 最低血圧値（下）
     */
    private void uploadBloodPressureData(String jsn_bloodpressure, String last_date_time,
                                         int bloodpressure_near_hi, int bloodpressure_near_lo,
                                         int bloodpressure_max_hi, int bloodpressure_max_lo,
                                         int bloodpressure_min_hi, int bloodpressure_min_lo) {
        final String update_time = last_date_time;
        try {
            OkHttpClient client = CommonUtils.getOkHttpClient();
            MediaType mime_type = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(jsn_bloodpressure, mime_type);
            Request request = new Request.Builder()
                    .url("https://ztx-service.example/smartztx/upload_bloodpressure_data.php")
                    .post(body)
                    .build();
            // Same acknowledgement rule: only an exact "success" saves the new blood-pressure
            // time, clears the device's history and broadcasts the update time.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    e.printStackTrace();
                }
                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    // ACK受信でLastUpdateTimeを更新
                    if( response.body().string().equals("success") ){
                        CommonUtils.setLastUpdateTimeBloodPressure(
                                ZtxApplication.getInstance().getApplicationContext(), update_time);
                        // 送信済みデータの削除
                        YCBTClient.deleteHealthHistoryData(1347, new BleDataResponse() {
                            @Override
                            public void onDataResponse(int i, float v, HashMap hashMap) { }
                        });
                        // コンテンツビューに書き込み
                        sendMessage("updatetime", update_time);
                    }
                }
            });
            // ステータスバーに書き込み
            updateBloodPressureNear(bloodpressure_near_hi, bloodpressure_near_lo);
            // The max and min pairs are shown along with the near pair; each is skipped unless
            // both of its values are above zero.
            updateBloodPressureMax(bloodpressure_max_hi, bloodpressure_max_lo);
            updateBloodPressureMin(bloodpressure_min_hi, bloodpressure_min_lo);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * ミックスデータを送信
     * @param jsn_mix Mixデータ
     * @param last_date_time 最新の日時
     * @param last_bloodoxygen 最新の血中酸素濃度
     * @param last_breathingrate 最新の呼吸数
     * @param last_bodytemperature 最新の体温
     */
    private void uploadMixData(String jsn_mix, String last_date_time,
                               int last_bloodoxygen, int last_breathingrate, double last_bodytemperature) {
        final String update_time = last_date_time;
        try {
            OkHttpClient client = CommonUtils.getOkHttpClient();
            MediaType mime_type = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(jsn_mix, mime_type);
            Request request = new Request.Builder()
                    .url("https://ztx-service.example/smartztx/upload_mix_data.php")
                    .post(body)
                    .build();
            // Same acknowledgement rule; on success this callback also closes the link when
            // is_connect is set or connectState() returns 10, which normally ends a pass.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    e.printStackTrace();
                }
                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    // ACK受信でLastUpdateTimeを更新
                    if( response.body().string().equals("success") ){
                        CommonUtils.setLastUpdateTimeMix(
                                ZtxApplication.getInstance().getApplicationContext(), update_time);
                        // 送信済みデータの削除
                        YCBTClient.deleteHealthHistoryData(1348, new BleDataResponse() {
                            @Override
                            public void onDataResponse(int i, float v, HashMap hashMap) { }
                        });
                        // コンテンツビューに書き込み
                        sendMessage("updatetime", update_time);
                        // Mix送信成功後に切断
                        if( ZtxApplication.is_connect || YCBTClient.connectState() == 10) disconnect();
                    }
                }
            });
            // ステータスバーに書き込み
            updateBloodOxygen(last_bloodoxygen);
            updateBreathingRate(last_breathingrate);
            // Temperature is shown as a double string, e.g. 36.5 stays "36.5", and is skipped when
            // it is not above zero.
            updateBodyTemperature(last_bodytemperature);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 睡眠データを送信
     * @param jsn_sleep 睡眠JSONデータ
     */
    private void uploadSleepData(String jsn_sleep) {
        try {
            OkHttpClient client = CommonUtils.getOkHttpClient();
            MediaType mime_type = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(jsn_sleep, mime_type);
            Request request = new Request.Builder()
                    .url("https://ztx-service.example/smartztx/upload_sleep_data.php")
                    .post(body)
                    .build();
            // Sleep keeps no last-update time; a "success" reply only triggers deletion of the
            // device's sleep history.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    e.printStackTrace();
                }
                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    // A response body can be read only once, so its text is kept in res before it
                    // is compared.
                    String res = response.body().string();
                    if( res.equals("success") ){
                        // 送信済みデータの削除
                        YCBTClient.deleteHealthHistoryData(1345, new BleDataResponse() {
                            @Override
                            public void onDataResponse(int i, float v, HashMap hashMap) { }
                        });
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 本日の歩数を表示(ステータスバー)
     */
    private void updateNumberSteps(int steps) {
        // Counts that are not above zero are ignored, so a batch with a zero count does not
        // overwrite the stored total.
        if( steps > 0 ){
            String str_steps = String.valueOf(steps);
            CommonUtils.setNumberSteps(ZtxApplication.getInstance().getApplicationContext(), str_steps);
            sendMessage("steps", str_steps);
        }
    }

    /**
     * 現在の心拍を表示(コンテンツビュー)
     * @param heartrate 心拍データ
     */
    private void updateHeartRate(int heartrate) {
        if( heartrate > 0 ){
            String str_heartrate = String.valueOf(heartrate);
            CommonUtils.setHeartRate(ZtxApplication.getInstance().getApplicationContext(), str_heartrate);
            // Broadcast under the key "hearthate"; receivers must use that exact spelling to get
            // the value.
            sendMessage("hearthate", str_heartrate);
        }
    }

    /**
     * 現在の血圧を表示(コンテンツビュー)
     * @param bloodpressure_near_hi 現在の血圧値（上）
     * @param bloodpressure_near_lo 現在の血圧値（下）
     */
    private void updateBloodPressureNear(int bloodpressure_near_hi, int bloodpressure_near_lo) {
        // Both values must be above zero; each is zero-padded to three digits, so 98 and 65 become
        // "098 / 065".
        if( bloodpressure_near_hi > 0 && bloodpressure_near_lo > 0 ){
            String str_bloodpressure_near =
                    String.format("%03d", bloodpressure_near_hi) + " / " +
                    String.format("%03d", bloodpressure_near_lo);
            CommonUtils.setBloodPressureNear(ZtxApplication.getInstance().getApplicationContext(), str_bloodpressure_near);
            sendMessage("bloodpressure_near", str_bloodpressure_near);
        }
    }

    /**
     * 最高血圧を表示(コンテンツビュー)
     * @param bloodpressure_max_hi 最高血圧値（上）
     * @param bloodpressure_max_lo 最高血圧値（下）
     */
    private void updateBloodPressureMax(int bloodpressure_max_hi, int bloodpressure_max_lo) {
        // Same rule and format as the near pair, e.g. 140 and 90 become "140 / 090".
        if( bloodpressure_max_hi > 0 && bloodpressure_max_lo > 0 ){
            String str_bloodpressure_max =
                    String.format("%03d", bloodpressure_max_hi) + " / " +
                    String.format("%03d", bloodpressure_max_lo);
            CommonUtils.setBloodPressureMax(ZtxApplication.getInstance().getApplicationContext(), str_bloodpressure_max);
            sendMessage("bloodpressure_max", str_bloodpressure_max);
        }
    }

    /**
     * 最低血圧を表示(コンテンツビュー)
     * @param bloodpressure_min_hi 最低血圧値（上）
     * @param bloodpressure_min_lo 最低血圧値（下）
     */
    private void updateBloodPressureMin(int bloodpressure_min_hi, int bloodpressure_min_lo) {
        // Same rule and format; the pair passed in is the one recorded with the lowest diastolic
        // value.
        if( bloodpressure_min_hi > 0 && bloodpressure_min_lo > 0 ){
            String str_bloodpressure_min =
                    String.format("%03d", bloodpressure_min_hi) + " / " +
                    String.format("%03d", bloodpressure_min_lo);
            CommonUtils.setBloodPressureMin(ZtxApplication.getInstance().getApplicationContext(), str_bloodpressure_min);
            sendMessage("bloodpressure_min", str_bloodpressure_min);
        }
    }

    /**
     * 血中酸素濃度を表示(コンテンツビュー)
     * @param bloodoxygen 血中酸素濃度
     */
    private void updateBloodOxygen(int bloodoxygen) {
        // Values that are not above zero are neither saved nor broadcast.
        if( bloodoxygen > 0 ){
            String str_bloodoxygen = String.valueOf(bloodoxygen);
            CommonUtils.setBloodOxygen(ZtxApplication.getInstance().getApplicationContext(), str_bloodoxygen);
            sendMessage("bloodoxygen", str_bloodoxygen);
        }
    }

    /**
     * 呼吸数を表示(コンテンツビュー)
     * @param breathingrate 呼吸数
     */
    private void updateBreathingRate(int breathingrate) {
        // Same rule as for blood oxygen: only positive rates are saved and sent to the screens.
        if( breathingrate > 0 ){
            String str_breathingrate = String.valueOf(breathingrate);
            CommonUtils.setBreathingRate(ZtxApplication.getInstance().getApplicationContext(), str_breathingrate);
            sendMessage("breathingrate", str_breathingrate);
        }
    }

    /**
     * 体温を表示(コンテンツビュー)
     * @param bodytemperature 体温
     */
    private void updateBodyTemperature(double bodytemperature) {
        // Same rule for the double value: 0.0 is skipped, so a batch without a valid temperature
        // keeps the old one.
        if( 0 < bodytemperature ){
            String str_bodytemperature = String.valueOf(bodytemperature);
            CommonUtils.setBodyTemperature(ZtxApplication.getInstance().getApplicationContext(), str_bodytemperature);
            sendMessage("bodytemperature", str_bodytemperature);
        }
    }

    /**
     * 画面側へメッセージ発信
     * @param intent_key 識別子
     * @param intent_string メッセージ
     */
    private void sendMessage(String intent_key, String intent_string){
        // Each message uses the action DO_ACTION with a single extra; receivers tell messages
        // apart by which extra key is present.
        Intent broadcast = new Intent();
        broadcast.putExtra(intent_key, intent_string);
        broadcast.setAction("DO_ACTION");
        ZtxApplication.getInstance().getApplicationContext().sendBroadcast(broadcast);
    }

    /**
     * TimeStamp型を12桁に変換
     * @param timestamp 変換対象のタイムスタンプ値（Long）
     * @return yyyyMMddHHmm形式の文字列
     */
    private String formatTimeStamp(Object timestamp){
        // Only boxed Long values are formatted, read as milliseconds since the epoch; null or an
        // Integer gives an empty string, which callers treat as earlier than any saved time.
        if (timestamp instanceof Long) {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
            // Tokyo time is used whatever the phone's zone is, so these strings compare
            // consistently with the saved last-update times built the same way.
            TimeZone time_zone = TimeZone.getTimeZone("Asia/Tokyo");
            df.setTimeZone(time_zone);
            Date long_date = new Date((long)timestamp);
            return df.format(long_date);
        }else{
            return "";
        }
    }

    /**
     * 最終Mix更新が10分以上前なら位置情報送信のメッセージ発信
     * @param context アプリコンテキスト
     */
    private void uploadLocation(Context context) {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // 10分前
        calendar.add(Calendar.MINUTE, -LOCATION_SPAN_MIN);
        date = calendar.getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
        df.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String chk_date_time = df.format(date);
        String last_date_time = CommonUtils.getLastUpdateTimeMix(context);
        // The comparison holds because both strings are 12-digit yyyyMMddHHmm values in Tokyo
        // time.
        if( chk_date_time.compareTo(last_date_time) > 0 ) sendMessage("upload_location", "TRUE");
    }

    /**
     * スマートフォンのバッテリー値を検出して送信
     * @param context アプリコンテキスト
     */
    private void uploadPhoneBatteryLevel(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast returns the latest battery
        // intent without subscribing to later changes.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scales level to a percentage: level 45 of scale 100 gives 45, and level 3 of scale 4
        // gives 75.
        int battery_level = (int)(level * 100 / (float)scale);
        if( battery_level != phone_battery_level ) {
            try {
                JSONObject jsn_data = new JSONObject();
                jsn_data.put("name", "phone_battery");
                jsn_data.put("battery_level", String.valueOf(battery_level));
                jsn_data.put("device", CommonUtils.getDeviceAddress(context));
                if (jsn_data.length() > 0) {
                    String jsn_battery_level = jsn_data.toString();
                    OkHttpClient client = CommonUtils.getOkHttpClient();
                    MediaType mime_type = MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(jsn_battery_level, mime_type);
                    Request request = new Request.Builder()
                            .url("https://ztx-service.example/smartztx/upload_phone_battery.php")
                            .post(body)
                            .build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, @NotNull IOException e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                            // The cached value changes on any reply, whatever its body, so the
                            // same level is not posted again; after a failure it stays old and the
                            // next pass posts again.
                            phone_battery_level = battery_level;
                            response.close();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the notice list for the device and tells the screens how many entries have ShowFlag
     * 0 and how many entries there are in total.
     */
    private void getNotice(String device_address){
        Request request = new Request.Builder().url("https://ztx-service.example/smartztx/get_notice.php?device_address=" + device_address).build();
        final Handler handler = new Handler(Looper.getMainLooper());
        OkHttpClient client = CommonUtils.getOkHttpClient();
        client.newCall(request).enqueue(new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure is ignored; the runnable posted to the main looper does nothing.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on OkHttp's callback thread; parsing and the broadcast run on
                // the main looper through the handler.
                final String jsonStr = response.body().string();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if( jsonStr != null ){
                                JSONArray jarray = new JSONArray(jsonStr);
                                int count_notice = 0;
                                for( int i = 0 ; i < jarray.length() ; i++ ){
                                    String show_flag = jarray.getJSONObject(i).getString("ShowFlag");
                                    int count_show_flag = Integer.parseInt(show_flag);
                                    // Example: flags "0", "1" and "0" give count_show_flag 2 and
                                    // count_read_flag 3. A flag that is not an integer throws, and
                                    // no broadcast is sent.
                                    if( count_show_flag == 0 ) count_notice++;
                                }
                                // お知らせ更新
                                Intent broadcast = new Intent();
                                broadcast.putExtra("notice_count", "TRUE");
                                broadcast.putExtra("count_show_flag", String.valueOf(count_notice));
                                broadcast.putExtra("count_read_flag", String.valueOf(jarray.length()));
                                broadcast.setAction("DO_ACTION");
                                ZtxApplication.getInstance().getApplicationContext().sendBroadcast(broadcast);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server whether GPS is on for this device and stores the answer in
     * ZtxApplication.is_gpsfunction, which onStartCommand reads on later passes.
     */
    private void getGpsFunctionOnOff(String device_address) {
        Request request = new Request.Builder().url("https://ztx-service.example/smartztx/get_gps_onoff.php?mac=" + device_address).build();
        final Handler handler = new Handler(Looper.getMainLooper());
        OkHttpClient client = CommonUtils.getOkHttpClient();
        client.newCall(request).enqueue(new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure leaves is_gpsfunction unchanged; the posted runnable does
                // nothing.
                handler.post(new Runnable() {
                    @Override
                    public void run() { }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                int res_gps_onoff = 0;
                if( response.body() != null ){
                    String res_str = response.body().string();
                    try {
                        // Whitespace is trimmed before parsing; a body that is not a number keeps
                        // the default 0.
                        res_gps_onoff = Integer.parseInt(res_str.trim());
                    } catch (NumberFormatException e) { e.printStackTrace(); }
                }
                final int gps_onoff = res_gps_onoff;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only a reply of exactly 1 turns the flag on; any other number, or a
                            // body that cannot be parsed, turns it off.
                            ZtxApplication.is_gpsfunction = (gps_onoff == 1);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                });
            }
        });
    }

    /*
     * サーバから最新の歩数を取得して反映
     */
    private void loadLastStepData(String jsn_steps, String last_date_time, int last_steps) {
        // Catches the IOException that the helper declares; network errors from the queued call
        // arrive through its onFailure instead.
        try {
            getLastStepDataHttpRequest(jsn_steps, last_date_time, last_steps);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the server's latest step total for the saved device address and saves and shows it on
     * the main looper.
     */
    private void getLastStepDataHttpRequest(String jsn_steps, String last_date_time, int last_steps) throws IOException {
        Context context = ZtxApplication.getInstance().getApplicationContext();
        String device_address = CommonUtils.getDeviceAddress(context);
        String url = URL_GET_DEVICE_DATA + device_address;
        Request request = new Request.Builder().url(url).build();
        final Handler handler = new Handler(Looper.getMainLooper());
        OkHttpClient http_client = CommonUtils.getOkHttpClient();
        http_client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 通信エラー
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String jsonStr = response.body().string();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Bodies of two characters or fewer, such as "{}" or "[]", are
                            // skipped; a missing number_steps throws and is dropped silently by
                            // the empty catch.
                            if( jsonStr != null && 2 < jsonStr.length() ){
                                String number_steps = new JSONObject(jsonStr).getString("number_steps");
                                // An empty value is neither saved nor broadcast, so the previous
                                // total stays on screen.
                                if( !number_steps.equals("") ){
                                    CommonUtils.setNumberSteps(ZtxApplication.getInstance().getApplicationContext(), number_steps);
                                    sendMessage("steps", number_steps);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }
}
