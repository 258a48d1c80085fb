/*
 * Tests the app's web pages under Robolectric: NoticeActivity, and HealthDataActivity in each of
 * its modes. It checks the URL loaded for the stored band, how an SSL error dialog is answered,
 * the styled close menu item, and the file input on the account page. The tests reach the
 * WebViewClient and WebChromeClient that the activities install through Robolectric shadows and
 * call their callbacks directly. answerSslError logs handler calls into ssl, and choose returns
 * the chooser intent so that results can be fed back to the page.
 */
package com.evtenor.smartzt_x1;

import static com.evtenor.smartzt_x1.TestHost.BAND;
import static com.evtenor.smartzt_x1.TestHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.evtenor.smartzt_x1.util.CommonUtils;

import example.host.ShadowFileChooserParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * ShadowFileChooserParams is a shadow that the file chooser path needs under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileChooserParams.class)
public class WebPagesTest {
    /**
     * Records each call to the SSL handler, such as "cancel ", in order, per test instance.
     */
    private final StringBuilder ssl = new StringBuilder();

    @Before
    public void storeBand() {
        // The page URLs end with this MAC.
        CommonUtils.setDeviceInfo(app(), "E66 A1B2", BAND);
    }

    @Test
    public void noticePageLoadsForTheStoredBandAndNeverOverSslErrors() {
        Activity notice = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        assertEquals("SmartZTX - ver 1.0", notice.getTitle().toString());
        WebView web = notice.findViewById(R.id.web_view);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("https://health.example/notice_m.php?mac=" + BAND, shadowOf(web).getLastLoadedUrl());
        // Both buttons end in cancel, so the page never proceeds over an SSL error.
        answerSslError(web, DialogInterface.BUTTON_POSITIVE);
        answerSslError(web, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cancel cancel ", ssl.toString());
    }

    @Test
    public void eachModeLoadsItsPageAndCloseFinishes() {
        String[] modes = {"account", "heart_rate", "blood_pressure", "blood_oxygen", "body_temperature", "breathing_rate", "steps"};
        // pages[i] is the page loaded for modes[i].
        String[] pages = {"user_v2_m", "heartrate_mix_m", "bloodpressure_mix_m", "bloodoxygen_mix_m", "bodytemperature_mix_m",
                "breathingrate_mix_m", "steps_mix_m"};
        for (int i = 0; i < modes.length; i++) {
            WebView web = page(modes[i]).findViewById(R.id.web_health_data);
            assertEquals("https://health.example/" + pages[i] + ".php?mac=" + BAND, shadowOf(web).getLastLoadedUrl());
        }
        Activity page = page("steps");
        answerSslError(page.findViewById(R.id.web_health_data), DialogInterface.BUTTON_POSITIVE);
        assertEquals("cancel ", ssl.toString());

        // A MenuBuilder lets the test call onCreateOptionsMenu and read the item's styled title.
        Menu menu = new MenuBuilder(page);
        page.onCreateOptionsMenu(menu);
        Spanned title = (Spanned) menu.findItem(R.id.menuitem_close).getTitle();
        assertEquals("閉じる", title.toString());
        // The close title is enlarged 1.4 times and bold.
        assertEquals(1.4f, title.getSpans(0, title.length(), RelativeSizeSpan.class)[0].getSizeChange(), 0f);
        assertEquals(Typeface.BOLD, title.getSpans(0, title.length(), StyleSpan.class)[0].getStyle());
        shadowOf(page).clickMenuItem(R.id.menuitem_close);
        assertTrue(page.isFinishing());
    }

    @Test
    public void accountFileInputGetsThePickedFileTheCapturedPhotoOrNull() {
        Activity page = page("account");
        WebView web = page.findViewById(R.id.web_health_data);
        Uri picked = Uri.parse("content://media/external/images/media/12");
        Uri[][] received = new Uri[1][];

        // a picked file
        Intent chooser = choose(page, web, received);
        // The chooser offers a camera capture as its first extra intent, which writes to a
        // FileProvider URI.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.toString().startsWith("content://com.evtenor.smartzt_x1.fileprovider/"));
        // A result with data gives the page the picked URI.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, received[0]);

        // a captured photo
        chooser = choose(page, web, received);
        photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A result without data gives the photo URI that the capture intent named.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, received[0]);

        // cancelled
        chooser = choose(page, web, received);
        // Pre-filled with an empty array, so the null below shows that the callback was called.
        received[0] = new Uri[0];
        shadowOf(page).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    private static Activity page(String mode) {
        // HealthDataActivity chooses its page from the "mode" extra.
        Intent intent = new Intent(app(), HealthDataActivity.class).putExtra("mode", mode);
        return Robolectric.buildActivity(HealthDataActivity.class, intent).setup().get();
    }

    /** A page's file input: the chooser that the app opens; the page's callback stores what it gets. */
    private static Intent choose(Activity page, WebView web, Uri[][] received) {
        // Image file input without capture.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        // onShowFileChooser returns true and starts the chooser, which the next line reads back.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params));
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    /** An SSL error on the page, answered in the dialog with the given button. */
    private void answerSslError(WebView web, int button) {
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { ssl.append("proceed "); }
            @Override public void cancel() { ssl.append("cancel "); }
        };
        // No SslError object is passed; the client is then expected to show an AlertDialog.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs main-looper work that follows the button click.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
