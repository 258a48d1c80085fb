/*
 * Scans for nearby BLE devices through the YCBTClient SDK and lets the user pick one, returning
 * its name and address to the caller as the activity result. onCreate builds the list adapter
 * before it starts the first scan, because startScan clears that adapter and then fills it. The
 * scanning flag is shared by startScan, stopScan, the options menu and onDestroy. It decides which
 * of the scan and stop items the menu shows, and whether the SDK scan must be stopped when the
 * screen closes. Each scan callback passes devices whose names match the filter to the adapter,
 * which skips addresses it already lists. The settings button instead shows a reconnect help
 * dialog that can open this app's system settings page.
 */
package com.evtenor.smartzt_x1;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yucheng.ycbtsdk.YCBTClient;
import com.yucheng.ycbtsdk.bean.ScanDeviceBean;
import com.yucheng.ycbtsdk.response.BleScanResponse;

public class DeviceListActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * The SDK stops after this many seconds, but the scan callback never changes the scanning
     * flag, so the menu keeps showing the stop item until stopScan runs.
     */
    private static final int SCAN_TIMEOUT_SEC = 5; // SDKのスキャンタイムアウト秒

    private DeviceListRecyclerViewAdapter recycler_view_adapter;
    /**
     * Starts true because onCreate calls startScan. The menu reads it when it is built, so
     * startScan and stopScan call invalidateOptionsMenu after they change it.
     */
    private boolean scanning = true; // スキャン中はtrue

    // 再接続の説明動画リンク
    private final String URL_VIDEO1 = "https://www.youtube.com/shorts/wVnIP-YIiZc";
    private final String URL_VIDEO2 = "https://www.youtube.com/watch?v=8Z2s_fVdh2I";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        // メニューボタン＝「設定画面を開く」ボタン押下時の処理
        findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 設定画面を開くかどうかの画面を表示する
                showErrorMessage();
            }
        });

        // デバイス一覧のリサイクルビュー設定
        createRecyclerView();

        // Must run after createRecyclerView, since startScan clears recycler_view_adapter, which
        // is still null before that call.
        startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // BLEスキャン停止
        if (scanning == true) {
            stopScan();
        }
    }

    @Override
    public void onClick(View v) {

    }

    // オプションメニューを描画する
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_device_list, menu);
        // Runs when the menu is first built and again after each invalidateOptionsMenu, so exactly
        // one of the scan and stop items is visible and it matches the flag.
        if (scanning == false) {
            // SCAN中ではないので、「スキャン開始」を表示する
            menu.findItem(R.id.menuitem_stop).setVisible(false);
            menu.findItem(R.id.menuitem_scan).setVisible(true);
        } else {
            // SCAN中なので、「スキャン停止」を表示する
            menu.findItem(R.id.menuitem_stop).setVisible(true);
            menu.findItem(R.id.menuitem_scan).setVisible(false);
        }
        return true;
    }
    // オプションメニューのタップを処理する
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret_val = false;
        int item_id = item.getItemId();

        // Closing never calls setResult, so the caller gets the default cancelled result with no
        // device extras; ret_val stays false for this item.
        if (item_id == R.id.menuitem_close) {
            // SCAN中のときは強制的に閉じる前にstopScanを実行
            if (scanning == true) {
                stopScan();
            }
            finish();
        }
        // スキャンボタンを押したときの処理
        if (item_id == R.id.menuitem_scan) {
            // A restart clears earlier results first, so the list shows only the devices found by
            // this scan.
            startScan();
            ret_val = true;
        }
        // スキャン停止ボタンを押したときの処理
        if (item_id == R.id.menuitem_stop) {
            stopScan();
            ret_val = true;
        }
        return ret_val;
    }

    // デバイス一覧を表示するRecycleViewのセットアップ
    private void createRecyclerView() {
        // RecycleViewのセットアップ
        RecyclerView recycler_view = findViewById(R.id.device_recyclerView);
        recycler_view.setHasFixedSize(true);
        // 表示形式の指定
        LinearLayoutManager layout_manager = new LinearLayoutManager(this);
        recycler_view.setLayoutManager(layout_manager);
        // 標準セパレータをセット
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recycler_view.addItemDecoration(itemDecoration);
        // アダプターをセット
        recycler_view_adapter = new DeviceListRecyclerViewAdapter() {
            // DeviceListRecyclerViewAdapterにあるonItemClickはこのメソッドで上書きする
            void onItemClick(View view, String device_name, String device_address) {
                // デバイスアドレスを無事に取得できたら、Intentでデータを渡す
                Intent intent = new Intent();
                // The caller must read these two extra keys back from the returned Intent.
                intent.putExtra("device_name", device_name);
                intent.putExtra("device_address", device_address);
                setResult(RESULT_OK, intent);
                // Finishing right after setResult delivers the result; the scan is then stopped in
                // onDestroy, because the flag is still true on this path.
                finish();
            }
        };
        recycler_view.setAdapter(recycler_view_adapter);
    }

    // BLEスキャンの開始
    private void startScan() {
        // 以前のSCANで見つかったデバイスをクリアする
        recycler_view_adapter.clearDevice();
        // BLEスキャンの開始
        YCBTClient.startScanBle(new BleScanResponse() {
            @Override
            public void onScanResponse(int code, ScanDeviceBean scanBean) {
                // Only a callback with code 0 and a non-null bean is treated as a found device;
                // every other callback is ignored.
                if (code == 0 && scanBean != null) {
                    // 見つかったBLEの名前とアドレスを取得
                    String device_name = scanBean.getDeviceName();
                    // 開始文字が"E66"or"E86"or"E88"or"W200"or"F"以外は無視する
                    if (device_name != null) {
                        // The prefix checks are case-sensitive: "E66xyz" is listed, "e66xyz" and
                        // "W20" are not, and any name that starts with "F" is accepted.
                        if (device_name.startsWith("E66") || device_name.startsWith("E86") || device_name.startsWith("E88") ||
                                device_name.startsWith("W200") || device_name.startsWith("F")) {
                            String device_address = scanBean.getDeviceMac();
                            // 見つかったデバイスの情報をRecyclerViewに追加表示する
                            recycler_view_adapter.addDevice(String.valueOf(device_name), String.valueOf(device_address));
                            // The whole list is redrawn after every match, even when addDevice
                            // skipped a duplicate and the data did not change.
                            recycler_view_adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }, SCAN_TIMEOUT_SEC);
        // Set after the SDK call returns, and then the menu is rebuilt so it shows the stop item.
        scanning = true;
        // 描画しなおし
        invalidateOptionsMenu();
    }

    private void stopScan() {
        YCBTClient.stopScanBle();
        scanning = false;
        // 描画しなおし
        invalidateOptionsMenu();
    }

    // 再接続の案内とアプリ設定画面を開くダイアログを表示する
    private void showErrorMessage() {
        // ダイアログの作成
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String html_message;
        html_message = "<p>再接続をしてください。</p>" +
                "<p style='color:black'>再接続の説明動画マニュアル</p>" +
                "<p style='color:blue'><a href='" + URL_VIDEO1 + "'>ZT-Xの位置情報の切り替え</a></p>" +
                "<p style='color:blue'><a href='" + URL_VIDEO2 + "'>バンドの再起動</a></p>" +
                "<p>アプリの設定画面を開く</p>";
        TextView tv = new TextView(this);
        // LinkMovementMethod makes the anchor tags in the message tappable; without it the links
        // are drawn but do nothing when tapped.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(Html.fromHtml(html_message, Html.FROM_HTML_MODE_LEGACY));
        // set padding
        tv.setPadding(70, 20, 0, 0);

        builder.setTitle(R.string.error_device_disconnect_permission)
                .setView(tv)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Intentの設定（このアプリの詳細設定画面を開く）
                        String uri = "package:" + getPackageName();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(uri));
                        startActivity(intent);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
        return;
    }

}
