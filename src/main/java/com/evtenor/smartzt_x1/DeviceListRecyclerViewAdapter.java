/*
 * Keeps the devices found by a scan in insertion order and shows each one as a row with its name,
 * its address and a select button. addDevice appends only addresses that are not yet present, and
 * clearDevice empties the list. Neither of them notifies the view, so the owner must call
 * notifyDataSetChanged afterwards. A tap on a row's select button becomes an onItemClick call with
 * that row's name and address, and the owner overrides onItemClick to receive the choice.
 */
package com.evtenor.smartzt_x1;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class DeviceListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // BLE情報のクラスの宣言
    private static class DeviceItemData {
        private String device_name;
        private String device_address;

        public DeviceItemData(String device_name, String device_address) {
            this.device_name = device_name;
            this.device_address = device_address;
        }
        public String getDeviceName() { return device_name; }
        public String getDeviceAddress() { return device_address; }
    }

    /**
     * The insertion order is the display order, and addDevice's check keeps each address unique in
     * this list.
     */
    private ArrayList<DeviceItemData> device_list = new ArrayList<DeviceItemData>();

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // LayoutInflaterの生成
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // デバイスリストアイテムのView作成
        View item_view = inflater.inflate(R.layout.device_list_item, parent, false);
        // デバイスリストアイテムのViewHolderの作成
        return new DeviceListViewHolder(item_view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates DeviceListViewHolder, so this check passes for
        // every holder it returns.
        if (holder instanceof DeviceListViewHolder) {
            DeviceListViewHolder devicelist_viewholder = (DeviceListViewHolder) holder;

            // TextViewにBLEの情報を表示する
            devicelist_viewholder.tv_device_name.setText(device_list.get(position).getDeviceName());
            devicelist_viewholder.tv_device_address.setText(device_list.get(position).getDeviceAddress());
        }
    }

    @Override
    public int getItemCount() {
        if (device_list == null) {
            return 0;
        } else {
            return device_list.size();
        }
    }

    // 見つかったBluetoothデバイスをRecyclerViewに表示する関数
    public void addDevice(String name, String address) {
        // RecyclerViewにすでに表示されたデバイスアドレスなのか確認
        boolean result = true;

        // A linear search over every entry; for example, with three devices listed, a new address
        // is compared three times before it is appended.
        for (DeviceItemData data: device_list) {
            String data_address = data.getDeviceAddress();
            // equals is exact and case-sensitive, so the same MAC written in a different letter
            // case would be listed twice.
            if (data_address.equals(address)) {
                result = false;
                break;
            }
        }
        if (result == true) {
            // RecyclerViewに追加
            device_list.add(new DeviceItemData(name, address));
        }
    }

    public void clearDevice() {
        // Does not notify the RecyclerView itself; the position check in the click handler covers
        // taps on rows that are still on screen after a clear.
        device_list.clear();
    }

    // 呼び出し側で上書きして選択されたデバイスを受け取る
    void onItemClick(View view, String device_name, String device_address) {
    }

    // ここはOnClickListnerインターフェースを直接実装
    private class DeviceListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        // デバイス一覧のテキスト表示
        private TextView tv_device_name;
        private TextView tv_device_address;

        public DeviceListViewHolder(View v) {
            super(v);
            // ビューの参照を取得
            tv_device_name = v.findViewById(R.id.textview_devicename);
            tv_device_address = v.findViewById(R.id.textview_deviceaddress);

            // このViewHolderオブジェクトを、接続ボタンとリンクさせる
            v.findViewById(R.id.button_device_select).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition gives the row's current place in the adapter's data, not
                    // the position it had when it was bound.
                    int position = getAdapterPosition();
                    // リストがクリアされた直後など、位置が無効なときは何もしない
                    if (position == RecyclerView.NO_POSITION || position >= device_list.size()) {
                        return;
                    }
                    String device_name = device_list.get(position).getDeviceName();
                    String device_address = device_list.get(position).getDeviceAddress();
                    // 選択されたデバイスの情報を渡す
                    onItemClick(v, device_name, device_address);
                }
            });
        }
        @Override
        public void onClick(View v) {

        }
    }
}
