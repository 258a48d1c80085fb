/*
 * Runs the band sync service from start to finish under Robolectric. Each test writes the bands in
 * range as JSON through TestHost.bands and starts a local AppServer with notice or GPS data. It
 * then starts ZtxBleService, either directly or through MainActivity, and pumps the main looper
 * with idleUntil until stored times, server records or view text show the result of the cycle.
 * Record times are counted in minutes before now, which is taken before each test: at gives epoch
 * milliseconds for the band records, and time gives the minute string that the app stores and
 * uploads. history connects to the band again afterwards to check whether a record type was
 * deleted.
 */
package com.evtenor.smartzt_x1;

import static com.evtenor.smartzt_x1.TestHost.BAND;
import static com.evtenor.smartzt_x1.TestHost.app;
import static com.evtenor.smartzt_x1.TestHost.bands;
import static com.evtenor.smartzt_x1.TestHost.idleUntil;
import static com.evtenor.smartzt_x1.TestHost.server;
import static com.evtenor.smartzt_x1.TestHost.startService;
import static com.evtenor.smartzt_x1.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.evtenor.smartzt_x1.util.CommonUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.yucheng.ycbtsdk.YCBTClient;

import example.service.AppServer;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncCycleTest {
    /**
     * Minute-precision strings in Tokyo time, the form in which the last-update times are compared
     * and uploaded; for example, time(30) formats now minus 1800000 ms.
     */
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneId.of("Asia/Tokyo"));
    /**
     * Two of the three notices have ShowFlag "0", and the first test expects a notice badge of 2.
     */
    private static final String SERVER = "{\"notices\":{\"" + BAND + "\":[{\"ShowFlag\":\"0\"},{\"ShowFlag\":\"1\"},{\"ShowFlag\":\"0\"}]}}";

    /**
     * Robolectric creates a new application for each test, so preferences written through this
     * context start empty in every test.
     */
    private final Context context = app();
    /**
     * All record times and expected minute strings are offsets from this value, so a test sees one
     * consistent clock.
     */
    private long now;

    @Before
    public void storeBand() {
        now = System.currentTimeMillis();
        // The same name and MAC that band() writes for the simulated band in range.
        CommonUtils.setDeviceInfo(context, "E66 A1B2", BAND);
    }

    @Test
    public void cycleUploadsBandRecordsAndHomeShowsThem() throws Exception {
        // Steps cover 50→40 and 40→30 minutes ago, sleep runs from 500 to 100 minutes ago, heart
        // rates are at 45 and 35, blood pressure at 44 and the mix at 30. The expected last times
        // below are the newest record of each type: 30, 35, 44 and 30.
        bands(band("\"1282\":[" + steps(50, 40, 800) + "," + steps(40, 30, 1500) + "],"
                + "\"1284\":[{\"startTime\":" + at(500) + ",\"endTime\":" + at(100) + ",\"deepSleepCount\":2,"
                + "\"lightSleepCount\":4,\"deepSleepTotal\":90,\"lightSleepTotal\":240,\"sleepData\":[{\"sleepStartTime\":"
                + at(500) + ",\"sleepLen\":5400,\"sleepType\":241}]}],"
                + "\"1286\":[" + heart(45, 70) + "," + heart(35, 76) + "],"
                + "\"1288\":[" + blood(44, 118, 76) + "],"
                + "\"1289\":[" + mix(30, 97, 16, 36, 5) + "]"));
        // Sleep sync hour 00 here lets the sleep record go up; sleepWaitsForTheSyncTime sets 23:59
        // and expects none.
        CommonUtils.setSleepSyncHour(context, "00");
        try (AppServer server = server(SERVER)) {
            // nothing goes in cleartext: the plain proxy leads nowhere
            try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
                // The socket is closed when the try block ends, so this port no longer accepts
                // connections.
                System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
            }
            // setup() creates, starts and resumes MainActivity. The activity starts the service,
            // which the next line takes from the shadow application.
            Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            // TestHost.startService fails the test if MainActivity started no service.
            ZtxBleService service = startService(shadowOf(app()).getNextStartedService());
            BottomNavigationView tabs = home.findViewById(R.id.nav_view);
            // every answer is in: the last times stored, the battery uploads, the notices, the disconnect
            idleUntil(() -> (CommonUtils.getLastUpdateTimeSteps(context) + CommonUtils.getLastUpdateTimeHeartRate(context)
                    + CommonUtils.getLastUpdateTimeBloodPressure(context) + CommonUtils.getLastUpdateTimeMix(context))
                    .equals(time(30) + time(35) + time(44) + time(30)) && text(home, R.id.steps).equals("1500")
                    && server.records(BAND, "phone_battery").size() == 1 && server.records(BAND, "battery_level").size() == 1
                    && server.records(BAND, "sleep").size() == 1
                    && tabs.getBadge(R.id.navigation_notice) != null && !ZtxApplication.is_connect);

            // Records arrive in the band's order, oldest first.
            List<JSONObject> steps = server.records(BAND, "steps");
            assertEquals(2, steps.size());
            assertEquals("800", steps.get(0).getString("steps"));
            // "to" is the end of the step period, sportEndTime 30 minutes ago.
            assertEquals(time(30), steps.get(1).getString("to"));
            assertEquals("76", server.records(BAND, "heartrate").get(1).getString("heartrate"));
            assertEquals("118", server.records(BAND, "bloodpressure").get(0).getString("blood_pressure_hi"));
            JSONObject mix = server.records(BAND, "mix").get(0);
            // The temperature is joined from tempIntValue 36 and tempFloatValue 5 as 36.5.
            assertEquals("97 16 36.5", mix.getString("blood_oxygen") + " " + mix.getString("breathing_rate") + " " + mix.getString("body_temperature"));
            // sleep_len comes from the sleepLen of the band's single sleepData entry.
            assertEquals("5400", server.records(BAND, "sleep").get(0).getJSONArray("sleep_detail").getJSONObject(0).getString("sleep_len"));
            // 85 is the "battery" that band() writes, which the band reports through
            // getDeviceInfo.
            assertEquals("85", server.records(BAND, "battery_level").get(0).getString("battery_level"));
            // 80 is the phone level that TestHost.startService broadcasts (EXTRA_LEVEL 80 of scale
            // 100).
            assertEquals("80", server.records(BAND, "phone_battery").get(0).getString("battery_level"));

            // The home screen shows the newest value of each type. The diastolic value is padded
            // to three digits, so 118/76 reads "118 / 076".
            assertEquals("1500 76 118 / 076 97 16 36.5 85%", text(home, R.id.steps) + " " + text(home, R.id.heart_rate) + " "
                    + text(home, R.id.bloodpressure_near) + " " + text(home, R.id.blood_oxygen) + " " + text(home, R.id.breathing_rate)
                    + " " + text(home, R.id.body_temperature) + " " + text(home, R.id.battery_value));
            // The stored heart rate is the newest record's value (76 from 35 minutes ago), not the
            // first one uploaded.
            assertEquals("76", CommonUtils.getHeartRate(context));
            assertEquals(2, tabs.getBadge(R.id.navigation_notice).getNumber());

            // disconnected after the mix upload (waited for above); the next run in 5 minutes; the foreground notification
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The next alarm falls 300000 ms (5 minutes) after now, with 60 seconds of slack for
            // the time the test takes.
            assertTrue(Math.abs(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() - now - 300000) < 60000);
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            // sent records leave the band once the server has them; the mix before the disconnect
            assertNull(history(1289));
        }
    }

    @Test
    public void onlyRecordsNewerThanTheLastTimeAreSent() throws Exception {
        bands(band("\"1286\":[" + heart(45, 70) + "," + heart(35, 76) + "]"));
        // With a last time of 40 minutes ago, only the record from 35 minutes ago is newer; the
        // one from 45 minutes ago is skipped.
        CommonUtils.setLastUpdateTimeHeartRate(context, time(40));
        try (AppServer server = server(SERVER)) {
            startService(new Intent(context, ZtxBleService.class));
            // The last time moves to the newest record sent, time(35).
            idleUntil(() -> CommonUtils.getLastUpdateTimeHeartRate(context).equals(time(35)));
            assertEquals(1, server.records(BAND, "heartrate").size());
            // date_time is the minute string of heartStartTime.
            assertEquals(time(35), server.records(BAND, "heartrate").get(0).getString("date_time"));
        }
    }

    @Test
    public void withoutSuccessTheLastTimeAndTheBandsRecordsStayAndTheBandIsLeftAfter90Seconds() throws Exception {
        // No AppServer is started here, and the proxies below refuse every connection, so every
        // upload fails.
        bands(band("\"1282\":[" + steps(50, 40, 800) + "],\"1289\":[" + mix(30, 97, 16, 36, 5) + "]"));
        // Both http and https proxies point at a port that is closed once this block ends.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
            System.setProperty("https.proxyHost", "localhost");
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // System properties last for the whole JVM, so the finally block clears them; otherwise
        // later tests would fail too.
        try {
            startService(new Intent(context, ZtxBleService.class));
            // settle runs the main looper for 1.5 seconds of real time, which is long enough for
            // the failed requests to finish.
            TestHost.settle();
            // After failed uploads the last times keep this initial value.
            assertEquals("00000000000000", CommonUtils.getLastUpdateTimeSteps(context));
            assertEquals("00000000000000", CommonUtils.getLastUpdateTimeMix(context));
            // The band stays connected while uploads have not succeeded.
            assertTrue(ZtxApplication.is_connect);
            // Moves the main looper's clock 90 seconds forward, which runs the disconnect that the
            // service scheduled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
            assertFalse(ZtxApplication.is_connect);
            // Non-null answers show that the band still has its step and mix records, because
            // nothing was deleted after the failures.
            assertNotNull(history(1282));
            assertNotNull(history(1289));
        } finally {
            for (String property : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
                System.clearProperty(property);
            }
        }
    }

    @Test
    public void sleepWaitsForTheSyncTime() throws Exception {
        bands(band("\"1284\":[{\"startTime\":" + at(500) + ",\"endTime\":" + at(100) + ",\"deepSleepCount\":2,"
                + "\"lightSleepCount\":4,\"deepSleepTotal\":90,\"lightSleepTotal\":240,\"sleepData\":[]}],"
                + "\"1289\":[" + mix(30, 97, 16, 36, 5) + "]"));
        // The sleep sync time is set to 23:59, so sleep is held back during this run while the mix
        // still goes up.
        CommonUtils.setSleepSyncHour(context, "23");
        CommonUtils.setSleepSyncMinute(context, "59");
        try (AppServer server = server(SERVER)) {
            startService(new Intent(context, ZtxBleService.class));
            // Waiting for both the mix time and the disconnect means the cycle is over before the
            // assertions on sleep.
            idleUntil(() -> CommonUtils.getLastUpdateTimeMix(context).equals(time(30)) && !ZtxApplication.is_connect);
            assertEquals(0, server.records(BAND, "sleep").size());
            // The sleep record is left on the band for a later run.
            assertNotNull(history(1284));
        }
    }

    @Test
    public void todaysHighestAndLowestBloodPressure() throws Exception {
        // records after a last time of now, so that it is today whatever the hour
        String records = "\"1288\":[" + blood(-1, 125, 80) + "," + blood(-2, 140, 90) + "," + blood(-3, 105, 65) + "]";
        try (AppServer server = server(SERVER)) {
            // today's highest and lowest so far take part
            bands(band(records));
            // A last time of now makes all three records newer. Near becomes the newest one (-3,
            // 105/65). The max stays 150/095 because 140/90 is lower, and the min falls from
            // 110/070 to 105/065.
            CommonUtils.setLastUpdateTimeBloodPressure(context, time(0));
            CommonUtils.setBloodPressureMax(context, "150 / 095");
            CommonUtils.setBloodPressureMin(context, "110 / 070");
            startService(new Intent(context, ZtxBleService.class));
            idleUntil(() -> CommonUtils.getLastUpdateTimeBloodPressure(context).equals(time(-3)));
            assertEquals("105 / 065", CommonUtils.getBloodPressureNear(context));
            assertEquals("150 / 095", CommonUtils.getBloodPressureMax(context));
            assertEquals("105 / 065", CommonUtils.getBloodPressureMin(context));

            // yesterday's don't
            bands(band(records));
            // A last time one day back makes the stored max and min belong to another day. They
            // are replaced by the records' own 140/090 and 105/065, even though the stored min of
            // 100/060 is lower.
            CommonUtils.setLastUpdateTimeBloodPressure(context, MINUTES.format(Instant.ofEpochMilli(now - 86400000L)));
            CommonUtils.setBloodPressureMin(context, "100 / 060");
            startService(new Intent(context, ZtxBleService.class));
            idleUntil(() -> CommonUtils.getLastUpdateTimeBloodPressure(context).equals(time(-3)));
            assertEquals("140 / 090", CommonUtils.getBloodPressureMax(context));
            assertEquals("105 / 065", CommonUtils.getBloodPressureMin(context));
        }
    }

    @Test
    public void bodyTemperatureNeedsAnIntegerPartOver30AndNoFraction15() throws Exception {
        // The three mixes give 36 and 5 → 36.5, 30 and 9 → 0 (the integer part is not over 30),
        // and 37 and 15 → 0 (fraction 15).
        bands(band("\"1289\":[" + mix(50, 97, 16, 36, 5) + "," + mix(40, 97, 16, 30, 9) + "," + mix(30, 97, 16, 37, 15) + "]"));
        try (AppServer server = server(SERVER)) {
            startService(new Intent(context, ZtxBleService.class));
            idleUntil(() -> CommonUtils.getLastUpdateTimeMix(context).equals(time(30)));
            List<JSONObject> mix = server.records(BAND, "mix");
            assertEquals("36.5 0 0", mix.get(0).getString("body_temperature") + " " + mix.get(1).getString("body_temperature")
                    + " " + mix.get(2).getString("body_temperature"));
            // The stored temperature stays 36.5 although the newest record gives 0.
            assertEquals("36.5", CommonUtils.getBodyTemperature(context));
        }
    }

    @Test
    public void withoutStepRecordsOnTheBandTheServerGivesTheSteps() throws Exception {
        bands(band("\"1289\":[" + mix(30, 97, 16, 36, 5) + "]"));
        try (AppServer server = server(SERVER)) {
            // The test posts a steps record of 4321 for the band to the server first, with no
            // content type set on the body.
            okhttp3.Request upload = new okhttp3.Request.Builder().url("http://ztx-service.example/smartztx/upload_step_data.php")
                    .post(okhttp3.RequestBody.create("[{\"name\":\"steps\",\"device\":\"" + BAND + "\",\"to\":\"" + time(20)
                            + "\",\"steps\":\"4321\"}]", null)).build();
            new okhttp3.OkHttpClient().newCall(upload).execute().close();
            startService(new Intent(context, ZtxBleService.class));
            // The band holds only a mix, so the stored step count can come only from the server's
            // record.
            idleUntil(() -> CommonUtils.getNumberSteps(context).equals("4321"));
        }
    }

    @Test
    public void homeSharesTheLocationWhenTheSwitchIsOn() throws Exception {
        bands(band(""));
        // Turns on the location switch; the permission and a fix come next, so that only the
        // switch decides this test.
        CommonUtils.setLocation(context, "true");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fix(35.68, 139.76);
        try (AppServer server = server(SERVER)) {
            Robolectric.buildActivity(MainActivity.class).setup();
            startService(shadowOf(app()).getNextStartedService());
            // MainActivity starts the service, which uploads the fix of 35.68, 139.76 once.
            idleUntil(() -> server.records(BAND, "location").size() == 1);
            JSONObject location = server.records(BAND, "location").get(0);
            assertEquals("35.68 139.76", location.getString("latitude") + " " + location.getString("longitude"));
        }
    }

    @Test
    public void locationNeedsTheSwitchOrGpsFlagAnOldMixUploadThePermissionAndAFix() throws Exception {
        bands(band(""));
        // The server's GPS flag for the band is 1 and it has no notices.
        try (AppServer server = server("{\"gps\":{\"" + BAND + "\":1}}")) {
            Robolectric.buildActivity(MainActivity.class).setup();
            fix(35.68, 139.76);
            // the switch is off and the server's GPS flag is read only once connected
            startService(new Intent(context, ZtxBleService.class));
            TestHost.settle();
            // The flag is now set, and because bands() is not called again it stays set for the
            // runs below.
            assertTrue(ZtxApplication.is_gpsfunction);
            // without the permission
            startService(new Intent(context, ZtxBleService.class));
            TestHost.settle();
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // mix uploaded 5 minutes ago
            CommonUtils.setLastUpdateTimeMix(context, time(5));
            startService(new Intent(context, ZtxBleService.class));
            TestHost.settle();
            // no location known
            CommonUtils.setLastUpdateTimeMix(context, time(15));
            // A NaN latitude leaves no last known location.
            fix(Double.NaN, 0);
            startService(new Intent(context, ZtxBleService.class));
            TestHost.settle();
            // None of the four runs above sent a location: each one lacked the switch or flag, the
            // permission, an old enough mix upload or a fix.
            assertEquals(0, server.records(BAND, "location").size());

            fix(35.68, 139.76);
            // With the fix back, every condition now holds.
            startService(new Intent(context, ZtxBleService.class));
            idleUntil(() -> server.records(BAND, "location").size() == 1);
        }
    }

    /** The phone's last known location, none for a NaN latitude. */
    private void fix(double latitude, double longitude) {
        // The fix carries now as its time and is set on the GPS provider, which is enabled.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(now);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Double.isNaN(latitude) ? null : location);
    }

    /**
     * Minutes before now as epoch milliseconds; a negative value gives a future time.
     */
    private long at(int minutes_ago) {
        return now - minutes_ago * 60000L;
    }

    /**
     * The minute string of at(minutes_ago) in Tokyo time, in the form the app stores.
     */
    private String time(int minutes_ago) {
        return MINUTES.format(Instant.ofEpochMilli(at(minutes_ago)));
    }

    /**
     * One band with battery 85. The argument is the inside of the history object, so an empty
     * string gives a band with no records.
     */
    static String band(String history) {
        return "[{\"name\":\"E66 A1B2\",\"mac\":\"" + BAND + "\",\"battery\":85,\"history\":{" + history + "}}]";
    }

    private String steps(int from, int to, int steps) {
        return "{\"sportStartTime\":" + at(from) + ",\"sportEndTime\":" + at(to) + ",\"sportStep\":" + steps + "}";
    }

    private String heart(int minutes_ago, int value) {
        return "{\"heartStartTime\":" + at(minutes_ago) + ",\"heartValue\":" + value + "}";
    }

    private String blood(int minutes_ago, int sbp, int dbp) {
        return "{\"bloodStartTime\":" + at(minutes_ago) + ",\"bloodSBP\":" + sbp + ",\"bloodDBP\":" + dbp + "}";
    }

    /**
     * The fraction goes to tempFloatValue, so mix(…, 36, 5) is read as 36.5.
     */
    String mix(int minutes_ago, int oxygen, int breathing, int temperature, int fraction) {
        return "{\"startTime\":" + at(minutes_ago) + ",\"OOValue\":" + oxygen + ",\"respiratoryRateValue\":" + breathing
                + ",\"tempIntValue\":" + temperature + ",\"tempFloatValue\":" + fraction + "}";
    }

    /** The band's records of one type, as the SDK answers after connecting again. */
    static HashMap history(int type) throws InterruptedException {
        // One-element arrays let the callback lambda set the result and the finished flag.
        HashMap[] answer = new HashMap[1];
        boolean[] done = {false};
        // The app disconnects after a cycle, and the history call answers with a failure while
        // disconnected. The stub sets the connection during connectBle itself, so the next call
        // finds the band.
        YCBTClient.connectBle(BAND, code -> { });
        YCBTClient.healthHistoryData(type, (code, ratio, map) -> {
            answer[0] = map;
            done[0] = true;
        });
        // Callbacks are posted to the main looper, so idleUntil runs them. A null map means the
        // type has no records, for example because it was deleted.
        idleUntil(() -> done[0]);
        return answer[0];
    }
}
