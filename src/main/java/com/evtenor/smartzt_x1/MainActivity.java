/*
 * Home screen that fills its reading fields from values stored through CommonUtils, then keeps
 * them current from DO_ACTION broadcasts handled by the inner receiver, which is registered in
 * onCreate and unregistered in onDestroy. The newest of the heart-rate, blood-pressure and mix
 * update times is formatted into update_time, which the bottom bar forwards to the other tabs.
 * Tapping a reading opens HealthDataActivity with a mode string. When a band address is stored,
 * the sync service is started in the foreground. A broadcast carrying upload_location makes the
 * screen post the last known device location as JSON.
 */
package com.evtenor.smartzt_x1;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.evtenor.smartzt_x1.util.CommonUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String URL_UPLOAD_LOCATION = "https://ztx-service.example/smartztx/upload_location.php";

    /**
     * Formatted yyyy/MM/dd HH:mm time that is shown on screen and forwarded to the other tabs. It
     * stays empty until a valid time arrives, and a later invalid time leaves the last valid one
     * in place.
     */
    private String update_time = "";
    /**
     * Held so that onDestroy can unregister the same instance that onCreate registered.
     */
    private MainBroadcastReceiver main_receiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(getString(R.string.app_name) + " - " + getString(R.string.ver_number));

        BottomNavigationView bottom_navi = findViewById(R.id.nav_view);
        // Each tab starts its screen and finishes this one, carrying the current update_time
        // along; the home tab has no case because this is the home screen.
        bottom_navi.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_notice:
                        Intent notice_intent = new Intent(getApplication(), NoticeActivity.class);
                        notice_intent.putExtra("update_time", update_time);
                        startActivity(notice_intent);
                        finish();
                        break;
                    case R.id.navigation_help:
                        Intent help_intent = new Intent(getApplication(), HelpActivity.class);
                        help_intent.putExtra("update_time", update_time);
                        startActivity(help_intent);
                        finish();
                        break;
                    case R.id.navigation_setting:
                        Intent setting_intent = new Intent(getApplication(), SettingActivity.class);
                        setting_intent.putExtra("update_time", update_time);
                        startActivity(setting_intent);
                        finish();
                        break;
                }
                return true;
            }
        });

        // 測定値をタップすると、その健康データ画面を開く
        setHealthDataLink(R.id.steps, "steps");
        setHealthDataLink(R.id.heart_rate, "heart_rate");
        // The three blood-pressure fields share one mode, so any of them opens the same page.
        setHealthDataLink(R.id.bloodpressure_near, "blood_pressure");
        setHealthDataLink(R.id.bloodpressure_max, "blood_pressure");
        setHealthDataLink(R.id.bloodpressure_min, "blood_pressure");
        setHealthDataLink(R.id.blood_oxygen, "blood_oxygen");
        setHealthDataLink(R.id.breathing_rate, "breathing_rate");
        setHealthDataLink(R.id.body_temperature, "body_temperature");
        setHealthDataLink(R.id.account_button, "account");

        // 保存済みの測定値を表示
        showDeviceData();

        // サービスからのメッセージを受け取るインテントフィルタ登録
        main_receiver = new MainBroadcastReceiver();
        IntentFilter main_filter = new IntentFilter();
        // Only this action is matched; the keys inside each intent decide which fields the
        // receiver updates.
        main_filter.addAction("DO_ACTION");
        registerReceiver(main_receiver, main_filter);

        // バンドが登録済みなら同期サービスを開始
        String device_address = CommonUtils.getDeviceAddress(getApplicationContext());
        // An empty stored address means no band has been chosen, and no sync service is started.
        if (!"".equals(device_address)) {
            Intent intent = new Intent(getApplication(), ZtxBleService.class);
            intent.putExtra("REQUEST_CODE", 1);
            // Starting it as a foreground service obliges the service to call startForeground soon
            // after it starts.
            startForegroundService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(main_receiver);
    }

    /**
     * Attaches a click listener that opens HealthDataActivity with the given mode extra; mode is
     * final so the anonymous listener can capture it.
     */
    private void setHealthDataLink(int view_id, final String mode) {
        findViewById(view_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent health_data_intent = new Intent(MainActivity.this, HealthDataActivity.class);
                health_data_intent.putExtra("mode", mode);
                startActivity(health_data_intent);
            }
        });
    }

    /**
     * Each stored reading string is shown as it is. Battery comes from the application-wide
     * ZtxApplication.battery_value with a percent sign, so 64 shows as 64%.
     */
    private void showDeviceData() {
        Context context = getApplicationContext();
        ((TextView) findViewById(R.id.steps)).setText(CommonUtils.getNumberSteps(context));
        ((TextView) findViewById(R.id.heart_rate)).setText(CommonUtils.getHeartRate(context));
        ((TextView) findViewById(R.id.bloodpressure_near)).setText(CommonUtils.getBloodPressureNear(context));
        ((TextView) findViewById(R.id.bloodpressure_max)).setText(CommonUtils.getBloodPressureMax(context));
        ((TextView) findViewById(R.id.bloodpressure_min)).setText(CommonUtils.getBloodPressureMin(context));
        ((TextView) findViewById(R.id.blood_oxygen)).setText(CommonUtils.getBloodOxygen(context));
        ((TextView) findViewById(R.id.breathing_rate)).setText(CommonUtils.getBreathingRate(context));
        ((TextView) findViewById(R.id.body_temperature)).setText(CommonUtils.getBodyTemperature(context));
        ((TextView) findViewById(R.id.battery_value)).setText(ZtxApplication.battery_value + "%");

        // 最終更新日時は心拍・血圧・Mixのうち最も新しいもの
        String last_date_time = CommonUtils.getLastUpdateTimeHeartRate(context);
        // For same-length yyyyMMddHHmm strings, string comparison orders them by time. For
        // example, 202612171005 is greater than 202612170930, so the later one wins.
        if (CommonUtils.getLastUpdateTimeBloodPressure(context).compareTo(last_date_time) > 0) {
            last_date_time = CommonUtils.getLastUpdateTimeBloodPressure(context);
        }
        if (CommonUtils.getLastUpdateTimeMix(context).compareTo(last_date_time) > 0) {
            last_date_time = CommonUtils.getLastUpdateTimeMix(context);
        }
        showUpdateTime(last_date_time);
    }

    /**
     * yyyyMMddHHmm を yyyy/MM/dd HH:mm で表示する。未更新（0埋め）のときは空欄
     */
    private void showUpdateTime(String date_time) {
        // For example, 202612171005 becomes 2026/12/17 10:05. A string shorter than 12 characters,
        // or one starting with 0000, keeps the previous update_time, and the view is still set to
        // that value.
        if (date_time.length() >= 12 && !date_time.startsWith("0000")) {
            update_time = date_time.substring(0, 4) + "/" + date_time.substring(4, 6) + "/" + date_time.substring(6, 8)
                    + " " + date_time.substring(8, 10) + ":" + date_time.substring(10, 12);
        }
        ((TextView) findViewById(R.id.update_time)).setText(update_time);
    }

    /**
     * The view is updated only when the broadcast carries the key, so a partial broadcast leaves
     * the other readings unchanged.
     */
    private void showMessage(Intent intent, String intent_key, int view_id) {
        String value = intent.getStringExtra(intent_key);
        if (value != null) {
            ((TextView) findViewById(view_id)).setText(value);
        }
    }

    /**
     * 端末の最終位置情報を送信する。位置情報の権限がないとき、位置が得られないときは何もしない
     */
    private void uploadLocation() {
        Context context = getApplicationContext();
        // The method returns only when both permissions are missing; either fine or coarse access
        // is enough to continue.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager location_manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // Enabled providers are asked in order and the first non-null last known location is kept.
        // Later providers are still iterated but no longer queried.
        for (String provider : location_manager.getProviders(true)) {
            if (location == null) location = location_manager.getLastKnownLocation(provider);
        }
        // If no provider has a cached fix, nothing is sent; no fresh location is requested.
        if (location == null) return;
        try {
            // Latitude and longitude are sent as strings, next to the stored band address under
            // the key device.
            JSONObject jsn_data = new JSONObject();
            jsn_data.put("name", "location");
            jsn_data.put("device", CommonUtils.getDeviceAddress(context));
            jsn_data.put("latitude", String.valueOf(location.getLatitude()));
            jsn_data.put("longitude", String.valueOf(location.getLongitude()));
            OkHttpClient client = CommonUtils.getOkHttpClient();
            MediaType mime_type = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(jsn_data.toString(), mime_type);
            Request request = new Request.Builder()
                    .url(URL_UPLOAD_LOCATION)
                    .post(body)
                    .build();
            // enqueue runs the call off the main thread. A failure is only logged, and a response
            // is closed unread, so the screen never sees the result.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    e.printStackTrace();
                }
                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    response.close();
                }
            });
        } catch (Exception e) {
            // JSONObject.put declares JSONException; any such error skips the upload after
            // logging.
            e.printStackTrace();
        }
    }

    /**
     * ZtxBleService からの DO_ACTION を受け取り、キーごとに表示を更新する
     */
    protected class MainBroadcastReceiver extends BroadcastReceiver {

        /**
         * A context-registered receiver runs on the main thread, so it may touch views directly.
         * Several extra keys differ from the stored names (hearthate, bloodoxygen, breathingrate,
         * bodytemperature, updatetime), and the broadcast must use exactly these spellings.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            showMessage(intent, "steps", R.id.steps);
            showMessage(intent, "hearthate", R.id.heart_rate);
            showMessage(intent, "bloodpressure_near", R.id.bloodpressure_near);
            showMessage(intent, "bloodpressure_max", R.id.bloodpressure_max);
            showMessage(intent, "bloodpressure_min", R.id.bloodpressure_min);
            showMessage(intent, "bloodoxygen", R.id.blood_oxygen);
            showMessage(intent, "breathingrate", R.id.breathing_rate);
            showMessage(intent, "bodytemperature", R.id.body_temperature);

            // Battery arrives as a numeric string and is shown with a percent sign;
            // ZtxApplication.battery_value is not changed here.
            String battery = intent.getStringExtra("battery");
            if (battery != null) {
                ((TextView) findViewById(R.id.battery_value)).setText(battery + "%");
            }
            String date_time = intent.getStringExtra("updatetime");
            if (date_time != null) {
                // The time goes through the same formatting and invalid-time fallback as on start.
                showUpdateTime(date_time);
            }
            // 未読のお知らせ件数をお知らせタブに表示
            if (intent.getStringExtra("notice_count") != null) {
                // notice_count only has to be present; the badge number comes from
                // count_show_flag. With 3 the badge shows 3, and with 0 it is hidden.
                int count_show_flag = Integer.parseInt(intent.getStringExtra("count_show_flag"));
                BottomNavigationView bottom_navi = findViewById(R.id.nav_view);
                BadgeDrawable badge = bottom_navi.getOrCreateBadge(R.id.navigation_notice);
                badge.setNumber(count_show_flag);
                badge.setVisible(count_show_flag > 0);
            }
            if (intent.getStringExtra("upload_location") != null) {
                // The location upload runs only when a broadcast carries this key, never on start.
                uploadLocation();
            }
        }
    }
}
