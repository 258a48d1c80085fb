package com.evtenor.smartzt_x1;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.yucheng.ycbtsdk.YCBTClient;

import example.service.AppServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The phone's part in the tests: bands in range, the server stand-in, the main looper, services. */
final class TestHost {
    static final String BAND = "C4:7C:8D:6A:A1:B2";

    private TestHost() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A fresh process: the app's static state as it starts, and these bands in range. */
    static void bands(String json) throws Exception {
        ZtxApplication.battery_value = 0;
        ZtxApplication.is_connect = false;
        ZtxApplication.is_regnew = false;
        ZtxApplication.is_gpsfunction = false;
        File file = File.createTempFile("bands", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("ycbt.bands", file.getPath());
        YCBTClient.initClient(app(), false);
    }

    /** The server stand-in with this data file content. */
    static AppServer server(String json) throws Exception {
        Path file = Files.createTempFile("server", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        return AppServer.start(file);
    }

    /** Runs the main looper until the condition holds; network answers come on other threads. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Lets what is under way finish: the main looper and the network, for a while. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Starts the service with this intent as Android does, the phone's battery at 80%. */
    static ZtxBleService startService(Intent intent) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        app().sendStickyBroadcast(battery);
        if (intent == null) fail("no service was started");
        return Robolectric.buildService(ZtxBleService.class, intent).create().startCommand(0, 1).get();
    }
}
