/*
 * Robolectric tests of band selection and band settings: the scan list opened from Settings, its
 * options menu, the reconnect help dialog, saving measuring intervals to the band, and picking the
 * sleep sync time. Scan answers come from TestHost.bands and user lookups from a local AppServer,
 * both set before the activity under test is built. Each test drives the screens by clicking views
 * and then checks what they start, store through CommonUtils or show. Asynchronous work is flushed
 * by idling the main looper or by polling with idleUntil.
 */
package com.evtenor.smartzt_x1;

import static com.evtenor.smartzt_x1.TestHost.BAND;
import static com.evtenor.smartzt_x1.TestHost.app;
import static com.evtenor.smartzt_x1.TestHost.text;
import static com.evtenor.smartzt_x1.TestHost.bands;
import static com.evtenor.smartzt_x1.TestHost.idleUntil;
import static com.evtenor.smartzt_x1.TestHost.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.evtenor.smartzt_x1.util.CommonUtils;

import example.service.AppServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BandTest {
    /**
     * Address of the F5 entry and of the lookup server's only user, so picking that row can be
     * traced to the stored address.
     */
    private static final String F_BAND = "D2:11:5E:90:0F:05";
    /**
     * Nine scan answers: five names the list should show, one repeated address, and three names
     * that should be left out, as the scan test asserts.
     */
    private static final String BANDS = "[{\"name\":\"E66 A1B2\",\"mac\":\"" + BAND + "\"},"
            + "{\"name\":\"E86 0002\",\"mac\":\"D2:11:5E:90:0F:02\"},{\"name\":\"E88 0003\",\"mac\":\"D2:11:5E:90:0F:03\"},"
            + "{\"name\":\"W200 0004\",\"mac\":\"D2:11:5E:90:0F:04\"},{\"name\":\"F5 0005\",\"mac\":\"" + F_BAND + "\"},"
            + "{\"name\":\"MI Band\",\"mac\":\"D2:11:5E:90:0F:06\"},{\"name\":\"e66 0007\",\"mac\":\"D2:11:5E:90:0F:07\"},"
            + "{\"name\":\"XE66 0008\",\"mac\":\"D2:11:5E:90:0F:08\"},{\"name\":\"E66 A1B2\",\"mac\":\"" + BAND + "\"}]";

    /**
     * Application context from TestHost, used to read and write stored values through CommonUtils.
     */
    private final Context context = app();

    @Test
    public void scanListsMatchingBandsOnceAndTheSelectedOneGoesToSettings() throws Exception {
        bands(BANDS);
        // The server knows only F_BAND, so the lookup succeeds for the row picked below.
        try (AppServer server = server("{\"users\":{\"" + F_BAND + "\":{\"TargetPersonCode\":\"1005\",\"PersonName\":\"F\"}}}")) {
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            settings.findViewById(R.id.scan_button).performClick();
            Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
            assertEquals(DeviceListActivity.class.getName(), request.getComponent().getClassName());
            DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
            // Only five of the nine answers show: the repeated address appears once, and the
            // lowercase, prefixed and unrelated names are dropped.
            assertEquals("[E66 A1B2, E86 0002, E88 0003, W200 0004, F5 0005]", listed(list).toString());

            RecyclerView recycler = list.findViewById(R.id.device_recyclerView);
            // Row 4 is F5 0005 in the listed order; its select button returns that choice.
            recycler.getChildAt(4).findViewById(R.id.button_device_select).performClick();
            assertTrue(list.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
            // The two activities were built separately, so the list's result is handed to Settings
            // by hand.
            shadowOf(settings).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
            assertEquals(F_BAND, CommonUtils.getDeviceAddress(context));
            // The name appears only after Settings finishes its asynchronous work, so the test
            // polls instead of asserting at once.
            idleUntil(() -> text(settings, R.id.device_info).equals("F5 0005"));

            // the device name opens the list too
            settings.findViewById(R.id.device_info).performClick();
            assertEquals(DeviceListActivity.class.getName(),
                    shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
    }

    @Test
    public void menuStopsAndRestartsTheScanAndCloses() throws Exception {
        bands(BANDS);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Menu menu = menu(list);
        // A freshly built list is already scanning, so only Stop is offered.
        assertTrue(menu.findItem(R.id.menuitem_stop).isVisible());
        assertFalse(menu.findItem(R.id.menuitem_scan).isVisible());
        assertEquals(5, listed(list).size());

        // After each click the visibility is read from a newly built menu, because menu() rebuilds
        // it from the activity's state.
        shadowOf(list).clickMenuItem(R.id.menuitem_stop);
        menu = menu(list);
        assertFalse(menu.findItem(R.id.menuitem_stop).isVisible());
        assertTrue(menu.findItem(R.id.menuitem_scan).isVisible());

        // a new scan starts from an empty list, and stopping it at once lists nothing
        shadowOf(list).clickMenuItem(R.id.menuitem_scan);
        shadowOf(list).clickMenuItem(R.id.menuitem_stop);
        // Idling delivers any pending answers; none are listed because the scan was stopped first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.device_recyclerView)).getAdapter().getItemCount());
        shadowOf(list).clickMenuItem(R.id.menuitem_scan);
        // A fresh scan lists the same five again rather than ten, which shows the list is cleared
        // between scans.
        assertEquals(5, listed(list).size());

        shadowOf(list).clickMenuItem(R.id.menuitem_close);
        assertTrue(list.isFinishing());
    }

    @Test
    public void reconnectHelpShowsTheVideosAndOpensThisAppsSettings() throws Exception {
        // An empty scan is enough here, because this test only uses the help button.
        bands("[]");
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        list.findViewById(R.id.setting_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> links = new ArrayList<>();
        findLinks(dialog.getWindow().getDecorView(), links);
        // Exactly two link spans are expected in the dialog, in the order they appear in the
        // views.
        assertEquals("[https://www.youtube.com/shorts/wVnIP-YIiZc, https://www.youtube.com/watch?v=8Z2s_fVdh2I]", links.toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the click run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The data URI names this app's own package, so the system details page is the one for
        // this app.
        assertEquals("package:com.evtenor.smartzt_x1", opened.getDataString());
    }

    @Test
    public void saveWritesBothIntervalsToTheBandAndStoresThem() throws Exception {
        bands(BANDS);
        // A stored band is needed for the save to reach the band; the heart interval is preset to
        // check the spinner's initial choice.
        CommonUtils.setDeviceInfo(context, "E66 A1B2", BAND);
        CommonUtils.setHeartrateSpan(context, "15");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Spinner heart = settings.findViewById(R.id.heartrate_span);
        Spinner temperature = settings.findViewById(R.id.temperature_span);
        // The heart spinner shows the stored 15, and the temperature spinner shows its default 10.
        assertEquals("15 10", heart.getSelectedItem() + " " + temperature.getSelectedItem());

        // Index 4 of the heart list and index 3 of the temperature list are 60 and 30, as the
        // final assertion reads back.
        heart.setSelection(4);
        temperature.setSelection(3);
        settings.findViewById(R.id.save_span).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both values are stored once the band's answer has been handled during the idle.
        assertEquals("60 30", CommonUtils.getHeartrateSpan(context) + " " + CommonUtils.getTemperatureSpan(context));
    }

    @Test
    public void intervalsStayWhenTheBandDoesNotAnswerZero() throws Exception {
        // The same 60/30 choice is saved under three failing conditions, and the stored intervals
        // must stay at their defaults each time.
        bands(BANDS);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.heartrate_span)).setSelection(4);
        ((Spinner) settings.findViewById(R.id.temperature_span)).setSelection(3);
        View save = settings.findViewById(R.id.save_span);

        // no band stored
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // a stored band out of range
        CommonUtils.setDeviceInfo(context, "E66 9999", "D2:11:5E:90:99:99");
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // taken as connected, but the band is not
        ZtxApplication.is_connect = true;
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 10 and 10 are the unchanged defaults, so none of the three saves stored anything.
        assertEquals("10 10", CommonUtils.getHeartrateSpan(context) + " " + CommonUtils.getTemperatureSpan(context));
    }

    @Test
    public void sleepSyncTimeIsPickedOnA24HourClockAndStoredZeroPadded() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView button = settings.findViewById(R.id.sleep_sync_time_button);
        // With nothing stored, the button shows 08:00.
        assertEquals("08:00", button.getText().toString());

        button.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker must use the 24-hour view.
        assertTrue(shadowOf(dialog).getIs24HourView());
        dialog.updateTime(7, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Hour and minute are stored separately as two-digit strings, so 7 and 5 read back as 07
        // and 05.
        assertEquals("07:05", CommonUtils.getSleepSyncHour(context) + ":" + CommonUtils.getSleepSyncMinute(context));
        assertEquals("07:05", button.getText().toString());
    }

    /** The options menu as the activity draws it now. */
    private static Menu menu(Activity activity) {
        // A new MenuBuilder filled by onCreateOptionsMenu shows the item visibility that the
        // activity's current state sets.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The names that the device list shows, once the scan's answers have come. */
    private static List<String> listed(DeviceListActivity list) {
        // Idling first delivers the scan answers posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = list.findViewById(R.id.device_recyclerView);
        // A RecyclerView creates child views only after measure and layout. Only attached children
        // are counted, so 4000 pixels of height leaves room for every row.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(R.id.textview_devicename)).getText().toString());
        }
        return names;
    }

    /**
     * Walks the view tree depth first and adds the URL of each URLSpan found in any TextView with
     * Spanned text, so the links come out in view order.
     */
    private static void findLinks(View view, List<String> links) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) links.add(span.getURL());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findLinks(((ViewGroup) view).getChildAt(i), links);
        }
    }
}
