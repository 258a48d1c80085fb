/*
 * Robolectric tests of the home screen and the bottom bar. Readings stored through CommonUtils,
 * and then readings sent by broadcast, must appear in the home fields. Each reading opens its
 * health data page, and each tab opens its screen from every other screen. Stored values are
 * written before the activity is built, because the home screen reads them only in onCreate.
 */
package com.evtenor.smartzt_x1;

import static com.evtenor.smartzt_x1.TestHost.BAND;
import static com.evtenor.smartzt_x1.TestHost.app;
import static com.evtenor.smartzt_x1.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evtenor.smartzt_x1.util.CommonUtils;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Context context = app();

    @Test
    public void launcherShowsStoredReadingsAndUpdatesOnTheServiceBroadcast() throws Exception {
        CommonUtils.setNumberSteps(context, "4210");
        CommonUtils.setHeartRate(context, "72");
        CommonUtils.setBloodPressureNear(context, "121 / 079");
        CommonUtils.setBloodPressureMax(context, "130 / 085");
        CommonUtils.setBloodPressureMin(context, "110 / 070");
        CommonUtils.setBloodOxygen(context, "98");
        CommonUtils.setBreathingRate(context, "15");
        CommonUtils.setBodyTemperature(context, "36.4");
        // Only the mix time is set, so it is the newest of the three times and shows as 2026/12/17
        // 09:30.
        CommonUtils.setLastUpdateTimeMix(context, "202612170930");
        ZtxApplication.battery_value = 64;
        // Using the launcher intent also checks that MainActivity is the launch screen, not only
        // that it builds.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Battery 64 shows as 64%, and the fields appear in the order readings() joins them.
        assertEquals("4210 72 121 / 079 130 / 085 110 / 070 98 15 36.4 64% 2026/12/17 09:30", readings(home));
        // no band stored: no sync
        assertNull(shadowOf(app()).getNextStartedService());

        Intent broadcast = new Intent("DO_ACTION");
        broadcast.putExtra("steps", "5000");
        // The heart-rate key is spelled hearthate, matching what the home receiver reads.
        broadcast.putExtra("hearthate", "80");
        broadcast.putExtra("bloodpressure_near", "125 / 081");
        broadcast.putExtra("bloodpressure_max", "140 / 090");
        broadcast.putExtra("bloodpressure_min", "105 / 065");
        broadcast.putExtra("bloodoxygen", "97");
        broadcast.putExtra("breathingrate", "17");
        broadcast.putExtra("bodytemperature", "36.8");
        broadcast.putExtra("battery", "55");
        broadcast.putExtra("updatetime", "202612171005");
        context.sendBroadcast(broadcast);
        Intent notice = new Intent("DO_ACTION");
        // notice_count only has to be present; the badge number comes from count_show_flag.
        notice.putExtra("notice_count", "TRUE");
        notice.putExtra("count_show_flag", "3");
        context.sendBroadcast(notice);
        // Idling delivers both broadcasts to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // updatetime 202612171005 is formatted as 2026/12/17 10:05.
        assertEquals("5000 80 125 / 081 140 / 090 105 / 065 97 17 36.8 55% 2026/12/17 10:05", readings(home));
        BadgeDrawable badge = ((BottomNavigationView) home.findViewById(R.id.nav_view)).getBadge(R.id.navigation_notice);
        assertEquals(3, badge.getNumber());
        assertTrue(badge.isVisible());

        // with a band stored, home starts the sync
        CommonUtils.setDeviceInfo(context, "E66 A1B2", BAND);
        // A second home screen built after the band is stored starts the sync from its onCreate.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(ZtxBleService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void readingsAndAccountOpenTheirHealthDataPages() {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The three blood-pressure fields share one mode, and the account button has its own.
        int[] views = {R.id.steps, R.id.heart_rate, R.id.bloodpressure_near, R.id.bloodpressure_max, R.id.bloodpressure_min,
                R.id.blood_oxygen, R.id.breathing_rate, R.id.body_temperature, R.id.account_button};
        String[] modes = {"steps", "heart_rate", "blood_pressure", "blood_pressure", "blood_pressure", "blood_oxygen",
                "breathing_rate", "body_temperature", "account"};
        for (int i = 0; i < views.length; i++) {
            home.findViewById(views[i]).performClick();
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(HealthDataActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(modes[i], opened.getStringExtra("mode"));
        }
    }

    @Test
    public void eachTabOpensItsScreenAndFinishesThisOne() {
        // Index 0 is home, and each tab sits at the same index as its screen; the update_time
        // check below relies on this.
        Class<?>[] screens = {MainActivity.class, NoticeActivity.class, HelpActivity.class, SettingActivity.class};
        int[] tabs = {R.id.navigation_home, R.id.navigation_notice, R.id.navigation_help, R.id.navigation_setting};
        CommonUtils.setLastUpdateTimeMix(context, "202612171005");
        // Every ordered pair of different screens is tried, twelve in all. A fresh screen is built
        // for each pair, so a finished screen is never reused.
        for (int from = 0; from < screens.length; from++) {
            for (int to = 0; to < screens.length; to++) {
                if (to == from) continue;
                Intent intent = new Intent(context, screens[from]).putExtra("update_time", "2026/12/17 10:05");
                Activity screen = Robolectric.buildActivity(screens[from].asSubclass(Activity.class), intent).setup().get();
                BottomNavigationView nav = screen.findViewById(R.id.nav_view);
                ArrayList<View> label = new ArrayList<>();
                // Exactly one view must carry the target tab's title, so the tab is actually shown
                // in the bar.
                nav.findViewsWithText(label, nav.getMenu().findItem(tabs[to]).getTitle(), View.FIND_VIEWS_WITH_TEXT);
                assertEquals(1, label.size());
                nav.findViewById(tabs[to]).performClick();
                Intent opened = shadowOf(screen).getNextStartedActivity();
                assertEquals(screens[to].getName(), opened.getComponent().getClassName());
                assertTrue(screen.isFinishing());
                // Tabs leading home pass no update_time, so the extra is checked only for the
                // other targets.
                if (to != 0) assertEquals("2026/12/17 10:05", opened.getStringExtra("update_time"));
            }
        }
    }

    /**
     * Joins the texts of the reading fields, battery and update time with single spaces, in the
     * fixed order that the assertions spell out.
     */
    private static String readings(Activity home) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.steps, R.id.heart_rate, R.id.bloodpressure_near, R.id.bloodpressure_max,
                R.id.bloodpressure_min, R.id.blood_oxygen, R.id.breathing_rate, R.id.body_temperature, R.id.battery_value,
                R.id.update_time}) {
            shown.append(shown.length() > 0 ? " " : "").append(text(home, id));
        }
        return shown.toString();
    }
}
