/*
 * Robolectric tests of linking a chosen band to a user in Settings. A local AppServer answers the
 * user lookup for the band address. Depending on the answer, Settings shows and stores the user
 * and starts the sync, offers a registration page in a browser, or leaves the screen unchanged.
 * The choose helper hands Settings a chosen band directly as an activity result, without building
 * the device list.
 */
package com.evtenor.smartzt_x1;

import static com.evtenor.smartzt_x1.TestHost.BAND;
import static com.evtenor.smartzt_x1.TestHost.app;
import static com.evtenor.smartzt_x1.TestHost.text;
import static com.evtenor.smartzt_x1.TestHost.idleUntil;
import static com.evtenor.smartzt_x1.TestHost.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.evtenor.smartzt_x1.util.CommonUtils;

import example.service.AppServer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final Context context = app();

    @Test
    public void aRegisteredBandShowsItsUserClearsOldReadingsAndStartsTheSync() throws Exception {
        // A stored reading and a battery level that choosing a registered band must reset.
        CommonUtils.setHeartRate(context, "70");
        ZtxApplication.battery_value = 40;
        try (AppServer server = server("{\"users\":{\"" + BAND + "\":{\"TargetPersonCode\":\"1001\",\"PersonName\":\"山田 花子\"}}}")) {
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            assertEquals("40%", text(settings, R.id.battery_value));
            choose(settings);
            // The lookup is asynchronous, so the test polls until the user number shows.
            idleUntil(() -> text(settings, R.id.user_no).equals("1001"));
            // The name is shown with a suffix added, and the battery display drops to 0%.
            assertEquals("山田 花子様 E66 A1B2 0%", text(settings, R.id.user_name) + " " + text(settings, R.id.device_info)
                    + " " + text(settings, R.id.battery_value));
            assertEquals("1001 山田 花子", CommonUtils.getUserNo(context) + " " + CommonUtils.getUserName(context));
            // The stored heart rate 70 has been reset to 0.
            assertEquals("0", CommonUtils.getHeartRate(context));
            assertEquals(ZtxBleService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

            // Settings opened again shows the stored user with the update time from home
            Intent again = new Intent(context, SettingActivity.class).putExtra("update_time", "2026/12/17 10:05");
            // The update_time extra is shown exactly as passed, with no reformatting.
            SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class, again).setup().get();
            assertEquals("1001 山田 花子様 2026/12/17 10:05 E66 A1B2", text(reopened, R.id.user_no) + " "
                    + text(reopened, R.id.user_name) + " " + text(reopened, R.id.update_time) + " " + text(reopened, R.id.device_info));
        }
    }

    @Test
    public void anUnregisteredBandIsRegisteredOnTheFormAndLookedUpAgainOnResume() throws Exception {
        // An empty answer with no users means the band has no user, so Settings offers
        // registration.
        try (AppServer server = server("{}")) {
            ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
            SettingActivity settings = controller.get();
            // Cancel changes nothing
            choose(settings);
            AlertDialog dialog = dialogAfter(null);
            // The neutral button cancels: no registration flag is set and no browser opens.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ZtxApplication.is_regnew);
            assertNull(shadowOf(settings).getNextStartedActivity());

            choose(settings);
            // Choosing the band repeats the lookup, so dialogAfter waits for a dialog other than
            // the cancelled one.
            dialogAfter(dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ZtxApplication.is_regnew);
            Intent browser = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // The page address carries the band address as the mac parameter.
            assertEquals("https://service.example/regNew.php?mac=" + BAND, browser.getDataString());

            // the user fills in the page's form
            assertTrue(get(browser.getDataString()).contains("name=\"code\""));
            get(browser.getDataString() + "&code=2002&name=%E4%BD%90%E8%97%A4");
            // back in the app, the next resume looks the user up again
            controller.pause().resume();
            // The lookup on resume now finds code 2002 from the submitted form, and the
            // registration flag is cleared.
            idleUntil(() -> text(settings, R.id.user_no).equals("2002"));
            assertEquals("佐藤様", text(settings, R.id.user_name));
            assertFalse(ZtxApplication.is_regnew);

            // closed, Settings no longer listens
            controller.pause().stop().destroy();
            // Destroying Settings must unregister its RegnewBroadcastReceiver, so no registered
            // receiver may be of that type.
            for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
                assertFalse(receiver.getBroadcastReceiver() instanceof SettingActivity.RegnewBroadcastReceiver);
            }
        }
    }

    @Test
    public void anAnswerTheAppCannotReadLeavesTheScreenAsItWas() throws Exception {
        // The answer lacks TargetPersonCode, which the test treats as an answer the app cannot
        // read.
        try (AppServer server = server("{\"users\":{\"" + BAND + "\":{\"PersonName\":\"山田 花子\"}}}")) {
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            choose(settings);
            // settle flushes pending work before the test checks that nothing changed.
            TestHost.settle();
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals("", text(settings, R.id.user_no));
            assertNull(shadowOf(app()).getNextStartedService());
        }
    }

    /** The user picks the band in the device list, which returns it to Settings. */
    private static void choose(SettingActivity settings) {
        // Clicking the device name starts the list. Its request intent is taken and answered
        // directly with the chosen band's name and address extras.
        settings.findViewById(R.id.device_info).performClick();
        Intent request = shadowOf(settings).getNextStartedActivity();
        Intent chosen = new Intent().putExtra("device_name", "E66 A1B2").putExtra("device_address", BAND);
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, chosen);
    }

    private static AlertDialog dialogAfter(Dialog previous) throws InterruptedException {
        // Waits until the latest dialog differs from the previous one and is showing, so a dialog
        // from an earlier step is never returned; previous is null for the first dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String get(String url) throws Exception {
        // A synchronous GET that returns the body as text; try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }
}
