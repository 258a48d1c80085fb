/*
 * Application entry point that keeps the process-wide instance, initialises the YCBT client once
 * at startup and holds static state shared by the screens, such as connection flags, battery level
 * and server addresses. It watches activity lifecycle events so that, while a registration is
 * pending, every resume broadcasts DO_REGNEW for a receiver to repeat the user lookup.
 */
package com.evtenor.smartzt_x1;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yucheng.ycbtsdk.YCBTClient;

public class ZtxApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Static values shared across screens; they return to these starting values whenever the
     * process restarts.
     */
    public static int battery_value = 0;
    public static boolean is_connect = false;
    public static boolean is_acquire = true;
    public static boolean is_regnew = false;
    public static boolean is_gpsfunction = false;

    public static final boolean DEBUG_MODE = false;
    public static final String URL_HTTP_SERVER = "http://service.example/smartztx/";
    public static final String URL_HTTPS_SERVER = "https://service.example/smartztx/";
    public static final String URL_REGNEW = "https://service.example/regNew.php?mac=";

    /**
     * Set in onCreate, so getInstance returns null before the application is created.
     */
    private static ZtxApplication instance = null;

    public static ZtxApplication getInstance() {
        return instance;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        YCBTClient.initClient(this, false);
        // ライフサイクルのコールバック登録
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Fires on every activity resume while the flag stays set; the receiver in SettingActivity
        // clears it after handling.
        if (is_regnew) {
            // sendbroadcast
            Intent broadcast = new Intent();
            broadcast.putExtra("regnew", "true");
            broadcast.setAction("DO_REGNEW");
            sendBroadcast(broadcast);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

}
