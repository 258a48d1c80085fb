/*
 * Shows one of several server pages for the connected device in a WebView. The page is chosen by
 * the "mode" Intent extra, and the device address from CommonUtils is appended as the mac query
 * value. Every page gets JavaScript and an SSL error dialog. Only the account page also installs a
 * WebChromeClient whose file chooser opens a system chooser, offering either a file pick or a
 * camera photo. showFileChooser stores the WebView's callback and a camera output Uri in fields;
 * onActivityResult later answers that callback once and clears it, and falls back to the photo Uri
 * when the picker returned nothing. The menu holds a close item drawn larger and in bold.
 */
package com.evtenor.smartzt_x1;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.evtenor.smartzt_x1.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

public class HealthDataActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Each page address ends in the mac= parameter so that the device address can be appended to
     * it directly.
     */
    private static final String URL_ACCOUNT = "https://health.example/user_v2_m.php?mac=";
    private static final String URL_HEART_RATE = "https://health.example/heartrate_mix_m.php?mac=";
    private static final String URL_BLOOD_PRESSURE = "https://health.example/bloodpressure_mix_m.php?mac=";
    private static final String URL_BLOOD_OXYGEN = "https://health.example/bloodoxygen_mix_m.php?mac=";
    private static final String URL_BODY_TEMPERATURE = "https://health.example/bodytemperature_mix_m.php?mac=";
    private static final String URL_BREATHING_RATE = "https://health.example/breathingrate_mix_m.php?mac=";
    private static final String URL_STEPS = "https://health.example/steps_mix_m.php?mac=";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_data);

        // Compared against the seven mode strings below; a value that matches none of them leaves
        // the WebView with nothing loaded.
        String mode = getIntent().getStringExtra("mode");

        webView = findViewById(R.id.web_health_data);

        // Both dialog buttons cancel the handler, so a page with a certificate error does not
        // load, and because the dialog is not cancellable the user has to pick a button.
        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HealthDataActivity.this);

                builder.setMessage(R.string.error_ssl);
                builder.setCancelable(false);

                builder.setPositiveButton(R.string.error_dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton(R.string.error_dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Enabled before loadUrl so that the page's scripts run from its first load.
        webView.getSettings().setJavaScriptEnabled(true);

        if (mode.equals("account")) {
            String device_address = CommonUtils.getDeviceAddress(this);
            webView.loadUrl(URL_ACCOUNT + device_address);
            webView.getSettings().setJavaScriptEnabled(true);
            // Only the account page gets this client, so file inputs on the other pages never
            // reach showFileChooser.
            webView.setWebChromeClient(new WebChromeClient(){

                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                                 FileChooserParams fileChooserParams){
                    showFileChooser(filePathCallback, fileChooserParams);
                    // Returning true tells the WebView that the app will deliver the selection
                    // later through filePathCallback.
                    return true;
                }
            });
        } else if (mode.equals("heart_rate")) {
            String device_address = CommonUtils.getDeviceAddress(this);
            webView.loadUrl(URL_HEART_RATE + device_address);
        } else if (mode.equals("blood_pressure")) {
            String device_address = CommonUtils.getDeviceAddress(this);
            webView.loadUrl(URL_BLOOD_PRESSURE + device_address);
        } else if (mode.equals("blood_oxygen")) {
            String device_address = CommonUtils.getDeviceAddress(this);
            webView.loadUrl(URL_BLOOD_OXYGEN + device_address);
        } else if (mode.equals("body_temperature")) {
            String device_address = CommonUtils.getDeviceAddress(this);
            webView.loadUrl(URL_BODY_TEMPERATURE + device_address);
        } else if (mode.equals("breathing_rate")) {
            String device_address = CommonUtils.getDeviceAddress(this);
            webView.loadUrl(URL_BREATHING_RATE + device_address);
        } else if (mode.equals("steps")) {
            String device_address = CommonUtils.getDeviceAddress(this);
            webView.loadUrl(URL_STEPS + device_address);
        }
    }

    @Override
    public void onClick(View v) {
    }

    // オプションメニューを描画する
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_health_data, menu);
        // 閉じるメニュー項目の文字サイズを変える
        MenuItem mi_close = menu.findItem(R.id.menuitem_close);

        SpannableStringBuilder spannable;
        spannable = new SpannableStringBuilder(getString(R.string.close_activity));
        spannable.setSpan(new RelativeSizeSpan(1.4f), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mi_close.setTitle(spannable);
        return true;
    }

    // オプションメニューのタップを処理する
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret_val = false;
        int item_id = item.getItemId();

        if (item_id == R.id.menuitem_close) {
            finish();
        }
        return ret_val;
    }

    private static final int REQUEST_SELECT_FILE_CODE = 1000;
    private ValueCallback<Uri[]> filePathCallback;
    private Uri mImageUri;

    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, and any delivery after the callback has been cleared,
        // are ignored.
        if (requestCode != REQUEST_SELECT_FILE_CODE || filePathCallback == null) {
            return;
        }

        // A cancelled chooser still answers the callback with null, because the WebView expects
        // every file chooser request to be answered.
        if (resultCode != RESULT_OK){
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            return;
        }

        // parseResult returns null when the returned Intent has no data, for instance when the
        // camera app saved its image to EXTRA_OUTPUT.
        Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);

        // ファイル選択の結果がなければカメラで撮影した画像を返す
        if (result == null) {
            result = new Uri[]{mImageUri};
        }

        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }

    private void showFileChooser(
            ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams
    ) {
        // A callback still pending from an earlier request is answered with null first, because
        // the field can hold only one callback.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }

        this.filePathCallback = filePathCallback;

        // createIntent builds a picker from the page's accept types and options, and the camera
        // intent below is added to it as an extra choice.
        Intent chooserIntent = Intent.createChooser(fileChooserParams.createIntent(), "写真の選択");

        try {
            // createImageFile only builds a Uri; the camera app writes the photo to that location.
            mImageUri = createImageFile();
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
        } catch (IOException e) {
            mImageUri = null;
        }
        startActivityForResult(chooserIntent, REQUEST_SELECT_FILE_CODE);
    }

    private Uri createImageFile() throws IOException {
        Context context = getApplicationContext();
        // Produces names of the form photo_yyyyMMdd_HHmmss.jpg, so two photos taken within the
        // same second get the same name.
        String timeStamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                        .format(new Date());
        String imageFileName = String.format("photo_%s.jpg", timeStamp);
        // Uses the app-specific DCIM folder on external storage, which needs no storage permission
        // and is deleted together with the app.
        File imagePath = new File(context.getExternalFilesDir(Environment.DIRECTORY_DCIM), imageFileName);
        // getUriForFile needs a FileProvider registered under this authority whose paths cover the
        // file; otherwise it throws IllegalArgumentException.
        return FileProvider.getUriForFile(this,
                context.getPackageName() + ".fileprovider",
                imagePath);
    }
}
