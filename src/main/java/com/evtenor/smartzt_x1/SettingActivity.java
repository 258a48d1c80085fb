/*
 * Settings screen that lets the user pick a wearable, see its name, battery level and linked user,
 * and change the heart-rate and temperature transfer intervals, location sharing and the
 * sleep-data sync time. Picking a device goes through the result launcher, which stores the device
 * and then asks the server for the user tied to its address. A match refreshes the screen and
 * starts the BLE service; no match offers registration in the browser. Registration sets a shared
 * flag, and on the next resume the application broadcasts DO_REGNEW, whose receiver here repeats
 * the lookup. Interval choices are written to the device first and saved locally only when it
 * answers with code 0.
 */
package com.evtenor.smartzt_x1;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.evtenor.smartzt_x1.util.CommonUtils;
import com.yucheng.ycbtsdk.YCBTClient;
import com.yucheng.ycbtsdk.response.BleConnectResponse;
import com.yucheng.ycbtsdk.response.BleDataResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity {

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED; both the device name text and the scan button launch
     * DeviceListActivity through it.
     */
    private ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only an OK result carries a choice; on cancel the stored device is left as
                    // it was.
                    if (result.getResultCode() == Activity.RESULT_OK){
                        Intent device_list_intent = result.getData();

                        String device_name = device_list_intent.getStringExtra("device_name");
                        String device_address = device_list_intent.getStringExtra("device_address");

                        Context context = ZtxApplication.getInstance().getApplicationContext();
                        // The picked device is saved before the lookup, so it stays stored even
                        // when the server has no user for it.
                        CommonUtils.setDeviceInfo(context, device_name, device_address);
                        if (!device_address.equals("")) {
                            getUserInfo(device_address);
                        }
                    }
                }
            });

    private Switch location_switch = null;

    /**
     * Timestamp handed in by the launching screen; shown with the user info and passed on to the
     * notice and help screens.
     */
    private String update_time = "";

    /**
     * Registered in onCreate and unregistered in onDestroy, so its lifetime matches this activity.
     */
    private RegnewBroadcastReceiver regnew_receiver = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        setTitle(getString(R.string.app_name) + " - " + getString(R.string.ver_number));

        // 更新時間を受け取る
        Intent intent = getIntent();
        update_time = intent.getStringExtra("update_time");

        BottomNavigationView bottom_navi = findViewById(R.id.nav_view);
        bottom_navi.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener(){
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Each branch starts the target screen and finishes this one, so settings screens
                // are not stacked; the home screen is the only target not given update_time.
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        Intent home_intent = new Intent(getApplication(), MainActivity.class);
                        startActivity(home_intent);
                        finish();
                        break;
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
                 }
                return true;
            }
        });

        TextView device_info = findViewById(R.id.device_info);
        device_info.setOnClickListener (new View.OnClickListener(){
            public void onClick(View view) {
                Intent device_list_intent = new Intent(SettingActivity.this, DeviceListActivity.class);
                launcher.launch(device_list_intent);
            }
        });

        // Both spinners list strings from resource arrays, and onClickSaveSpan parses the chosen
        // entry as an integer, so every entry must be a plain number.
        ArrayAdapter<String> heartrate_span_adapter = new ArrayAdapter<String>(this,
                R.layout.ztx_setting_spinner, getResources().getStringArray(R.array.heartrate_span_list));
        heartrate_span_adapter.setDropDownViewResource(R.layout.ztx_setting_spinner_dropdown);

        Spinner heartrate_span = findViewById(R.id.heartrate_span);
        heartrate_span.setAdapter(heartrate_span_adapter);

        ArrayAdapter<String> temperature_span_adapter = new ArrayAdapter<String>(this,
                R.layout.ztx_setting_spinner, getResources().getStringArray(R.array.temperature_span_list));
        temperature_span_adapter.setDropDownViewResource(R.layout.ztx_setting_spinner_dropdown);

        Spinner temperature_span = findViewById(R.id.temperature_span);
        temperature_span.setAdapter(temperature_span_adapter);

        findViewById(R.id.save_span).setOnClickListener (new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // When not connected, it first connects to the stored address and writes only if
                // the connect result is 0; with no stored address the tap does nothing.
                if (ZtxApplication.is_connect) {
                    onClickSaveSpan();
                }
                else {
                    String device_address = CommonUtils.getDeviceAddress(getApplicationContext());
                    if (!"".equals(device_address)) {
                        YCBTClient.connectBle(device_address, new BleConnectResponse() {

                            @Override
                            public void onConnectResponse(int i) {
                                if (i == 0) {
                                    onClickSaveSpan();
                                }
                            }
                        });
                    }
                }
            }
        });

        location_switch = findViewById(R.id.location_switch);
        location_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The setting is stored as the text "true" or "false", which initLocationSetting
                // compares against.
                if (location_switch.isChecked()) {
                    CommonUtils.setLocation(getApplicationContext(), "true");
                }
                else {
                    CommonUtils.setLocation(getApplicationContext(), "false");
                }
            }
        });

        findViewById(R.id.scan_button).setOnClickListener (new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent device_list_intent = new Intent(SettingActivity.this, DeviceListActivity.class);
                launcher.launch(device_list_intent);
            }
        });

        // リグニューを受け取るインテントフィルタ登録
        registerRegnewReceiver();

        // デバイス情報、ユーザ情報、各設定の表示
        showDeviceInfo();
        showUserInfo();
        // Runs after the adapters are set, since setSelection needs the items in place.
        initSpanSetting();
        initLocationSetting();

        // 睡眠データ同期時刻表示設定
        initSleepTimeButton();
        findViewById(R.id.sleep_sync_time_button).setOnClickListener (new View.OnClickListener(){
            @Override
            public void onClick(View v){
                showSleepTimePicker();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerRegnewReceiver in onCreate; without it the receiver would stay
        // registered after the activity is gone.
        unregisterReceiver(regnew_receiver);
    }

    /**
     * Sends both interval settings to the device one after the other without waiting for the first
     * reply. Each is saved locally only when its own reply code is 0, so the stored value follows
     * what the device accepted; for example choosing "10" sends 10 and, on success, stores "10".
     */
    private void onClickSaveSpan() {
        // 心拍転送間隔設定書き込み
        Spinner heartrate_span = findViewById(R.id.heartrate_span);
        String selected_heartrate_span = heartrate_span.getSelectedItem().toString();

        int selected_heartrate_span_value = Integer.parseInt(selected_heartrate_span);
        YCBTClient.settingHeartMonitor(1, selected_heartrate_span_value, new BleDataResponse() {
            @Override
            public void onDataResponse(int i, float v, HashMap hashMap) {
                if (i == 0) {
                    CommonUtils.setHeartrateSpan(getApplicationContext(), selected_heartrate_span);
                }
            }
        });

        // 体温転送間隔設定書き込み
        Spinner temperature_span = findViewById(R.id.temperature_span);
        String selected_temperature_span = temperature_span.getSelectedItem().toString();

        int selected_temperature_span_value = Integer.valueOf(selected_temperature_span);
        YCBTClient.settingTemperatureMonitor(
                true,
                selected_temperature_span_value, new BleDataResponse() {
                    @Override
                    public void onDataResponse(int i, float v, HashMap hashMap) {
                        if (i == 0) {
                            CommonUtils.setTemperatureSpan(getApplicationContext(), selected_temperature_span);
                        }
                    }
                });
    }

    /**
     * Selects the stored interval in each spinner by matching its text against the same resource
     * arrays; if no entry matches, including an empty stored value, the spinner keeps its first
     * entry.
     */
    private void initSpanSetting() {

        Spinner heartrate_span = findViewById(R.id.heartrate_span);
        String default_heartrate_span = CommonUtils.getHeartrateSpan(getApplicationContext());
        String[] heartrate_span_list = getResources().getStringArray(R.array.heartrate_span_list);
        for (int i=0; i<heartrate_span_list.length; i++) {
            if (heartrate_span_list[i].equals(default_heartrate_span)) {
                heartrate_span.setSelection(i);
                break;
            }
        }

        Spinner temperature_span = findViewById(R.id.temperature_span);
        String default_temperature_span = CommonUtils.getTemperatureSpan(getApplicationContext());
        String[] temperature_span_list = getResources().getStringArray(R.array.temperature_span_list);
        for (int i=0; i<temperature_span_list.length; i++) {
            if (temperature_span_list[i].equals(default_temperature_span)) {
                temperature_span.setSelection(i);
                break;
            }
        }
    }

    /**
     * The battery level comes from the shared static value, which starts at 0 in the application
     * class; for example 85 is shown as "85%".
     */
    private void showDeviceInfo() {
        TextView device_info = findViewById(R.id.device_info);
        String device_name = CommonUtils.getDeviceName(ZtxApplication.getInstance().getApplicationContext());
        device_info.setText(device_name);

        TextView battery_info = findViewById(R.id.battery_value);
        String battery_value = String.valueOf(ZtxApplication.battery_value);
        battery_info.setText(battery_value + "%");
    }

    /**
     * The address is appended to the query URL; an IOException here is only logged.
     */
    private void getUserInfo(String device_address) {
        try {
            getUserInfoHttpRequest(ZtxApplication.URL_HTTPS_SERVER + "get_user_info.php?device_address=", device_address);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void getUserInfoHttpRequest(String url, String device_address) throws IOException {
        Request request = new Request.Builder().url(url + device_address).build();
        // OkHttp runs callbacks on a background thread, so all view work is posted to the main
        // looper through this handler.
        final Handler handler = new Handler(Looper.getMainLooper());

        OkHttpClient http_client = new OkHttpClient();
        http_client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read on the background thread before posting, since an OkHttp
                // response body can be read only once.
                final String jsonStr = response.body().string();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A body of two characters or fewer, such as "{}", counts as an
                            // unregistered device, as does an empty TargetPersonCode.
                            if(jsonStr != null && 2 < jsonStr.length()) {
                                JSONObject json = new JSONObject(jsonStr);
                                // getString throws if either key is missing; that exception is
                                // caught below and the screen is left unchanged.
                                String TargetPersonCode = json.getString("TargetPersonCode");
                                String PersonName = json.getString("PersonName");
                                if (!TargetPersonCode.equals("")) {
                                    // A match saves the user and shows it, clears the shown update
                                    // time, removes stored device data, re-reads the device name
                                    // from storage, resets the battery text and starts
                                    // ZtxBleService in the foreground with REQUEST_CODE 1.
                                    CommonUtils.setUserInfo(ZtxApplication.getInstance().getApplicationContext(), TargetPersonCode, PersonName);
                                    // ユーザー名・管理者名メニュー変更
                                    ((TextView) findViewById(R.id.user_no)).setText(TargetPersonCode);
                                    ((TextView) findViewById(R.id.user_name)).setText(PersonName + "様");
                                    ((TextView) findViewById(R.id.update_time)).setText("");

                                    // デバイスデータ削除
                                    CommonUtils.removeDeviceData(ZtxApplication.getInstance().getApplicationContext());

                                    // デバイス名を再表示
                                    String device_name = CommonUtils.getDeviceName(ZtxApplication.getInstance().getApplicationContext());
                                    TextView device_info = findViewById(R.id.device_info);
                                    device_info.setText(device_name);

                                    // バッテリー表示をリセットし、サービスへ要求を送る
                                    ((TextView)findViewById(R.id.battery_value)).setText("0%");
                                    Intent intent = new Intent(getApplication(), ZtxBleService.class);
                                    intent.putExtra("REQUEST_CODE", 1);
                                    startForegroundService(intent);
                                } else {
                                    // ユーザ未登録
                                    openRegNew(device_address);
                                }
                            } else {
                                // ユーザ未登録
                                openRegNew(device_address);
                            }
                        }catch(Exception e){
                        }
                    }
                });
            }
        });
    }

    /**
     * OK sets the shared is_regnew flag before opening the registration page for this address in a
     * browser, so returning to the app triggers the DO_REGNEW broadcast and a new lookup; cancel
     * only closes the dialog.
     */
    private void openRegNew(String device_address) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.error_user_device)
            .setMessage(R.string.message_reg_new)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                ZtxApplication.is_regnew = true;
                Uri uri = Uri.parse(ZtxApplication.URL_REGNEW + device_address);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        })
        .create().show();
    }

    /**
     * Without a stored user number the user fields keep their layout defaults; otherwise the name
     * is shown with the honorific suffix, together with the update time passed in the intent.
     */
    private void showUserInfo() {
        String user_no = CommonUtils.getUserNo(getApplicationContext());
        if (!"".equals(user_no)) {
            ((TextView)findViewById(R.id.user_no)).setText(user_no);

            String user_name = CommonUtils.getUserName(getApplicationContext());
            ((TextView)findViewById(R.id.user_name)).setText(user_name+"様");

            ((TextView)findViewById(R.id.update_time)).setText(update_time);
        }
    }

    private void initLocationSetting() {

        // Objects.equals lets a null stored value count as off without throwing. Changing the
        // switch state here can fire the listener from onCreate, which writes the same value back.
        if (Objects.equals(CommonUtils.getLocation(getApplicationContext()), "true")) {
            location_switch.setChecked(true);
        } else {
            location_switch.setChecked(false);
        }
    }

    // 睡眠同期ボタン表示初期化
    private void initSleepTimeButton() {
        // Joins the stored strings with a colon, e.g. "07" and "05" show as "07:05".
        Context context = getApplicationContext();
        String hour_s = CommonUtils.getSleepSyncHour(context);
        String minute_s = CommonUtils.getSleepSyncMinute(context);
        TextView sleep_sync_time_button = findViewById(R.id.sleep_sync_time_button);
        sleep_sync_time_button.setText(hour_s + ":" + minute_s);

    }

    private void showSleepTimePicker() {
        final Context context = getApplicationContext();
        // The stored hour and minute must parse as integers; they seed the picker, which opens in
        // 24-hour mode.
        int hour = Integer.parseInt(CommonUtils.getSleepSyncHour(context));
        int minute = Integer.parseInt(CommonUtils.getSleepSyncMinute(context));
        new TimePickerDialog(SettingActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Two-digit padding keeps stored and shown forms alike, e.g. 7 and 5 become "07"
                // and "05".
                String hour_s = String.format("%02d", hourOfDay);
                String minute_s = String.format("%02d", minute);
                CommonUtils.setSleepSyncHour(context, hour_s);
                CommonUtils.setSleepSyncMinute(context, minute_s);
                TextView sleep_sync_time_button = findViewById(R.id.sleep_sync_time_button);
                sleep_sync_time_button.setText(hour_s + ":" + minute_s);
            }
        }, hour, minute, true).show();
    }

    private void registerRegnewReceiver(){
        //ブロードキャストレシーバーを生成
        regnew_receiver = new RegnewBroadcastReceiver();
        // インテントフィルタを生成
        IntentFilter regnew_filter = new IntentFilter();
        // Matches the action the application class broadcasts on resume while is_regnew is set.
        regnew_filter.addAction("DO_REGNEW");
        //レシーバーを登録
        registerReceiver(regnew_receiver, regnew_filter);
    }

    /**
     * Repeats the user lookup for the stored device after web registration and clears is_regnew so
     * later resumes do not repeat it.
     */
    protected class RegnewBroadcastReceiver extends BroadcastReceiver {

        //ブロードキャスト受信時に呼び出される関数
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg_regnew = intent.getExtras().getString("regnew");
            // Only intents carrying the regnew extra trigger a lookup.
            if (msg_regnew != null) {
                String device_address = CommonUtils.getDeviceAddress(ZtxApplication.getInstance().getApplicationContext());
                getUserInfo(device_address);
                ZtxApplication.is_regnew = false;
            }
        }
    }
}
