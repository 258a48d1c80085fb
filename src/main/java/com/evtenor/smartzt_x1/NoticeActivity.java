/*
 * Shows a notice page for the connected device in a WebView. The page address is a fixed base URL
 * plus the address from CommonUtils, and the title combines the app name with the version string.
 * A bottom navigation bar switches to the home, help or setting screen by starting that screen and
 * finishing this one. The update_time extra received at start is passed on to help and setting but
 * not to home. An SSL error on the page brings up a dialog that cannot be cancelled, and both of
 * its buttons cancel the load.
 */
package com.evtenor.smartzt_x1;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.evtenor.smartzt_x1.util.CommonUtils;

public class NoticeActivity extends AppCompatActivity {
    private static final String URL_NOTICE = "https://health.example/notice_m.php?mac=";
    /**
     * Replaced in onCreate by the Intent extra, which is null when the extra is absent, and
     * forwarded to the next screen unchanged.
     */
    private String update_time = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        setTitle( getString(R.string.app_name) + " - " + getString(R.string.ver_number) );

        update_time = getIntent().getStringExtra("update_time");

        BottomNavigationView bottom_navi = findViewById(R.id.nav_view);
        bottom_navi.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Each branch finishes this activity after starting the next one, so screens
                // replace each other instead of stacking up; an item that matches no case still
                // returns true and is shown as selected.
                switch (item.getItemId() ){
                    case R.id.navigation_home:
                        Intent home_intent = new Intent(getApplication(), MainActivity.class);
                        startActivity(home_intent);
                        finish();
                        break;
                    case R.id.navigation_help:
                        Intent help_intent = new Intent(getApplication(), HelpActivity.class);
                        help_intent.putExtra("update_time", update_time);
                        startActivity(help_intent);
                        finish();
                        break;
                    case R.id.navigation_setting:
                        Intent setting_intent = new Intent(getApplication(), SettingActivity.class);
                        setting_intent.putExtra("update_time", update_time);
                        startActivity(setting_intent);
                        finish();
                        break;
                }
                return true;
            }
        });

        WebView webView = findViewById(R.id.web_view);

        // Both buttons call handler.cancel, so the notice page never loads past a certificate
        // error whichever button is chosen.
        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NoticeActivity.this);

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
                dialog.show();            }
        });

        // JavaScript is enabled before the notice page loads so that its scripts run.
        webView.getSettings().setJavaScriptEnabled(true);

        String device_address = CommonUtils.getDeviceAddress(this);
        webView.loadUrl(URL_NOTICE + device_address);
    }
}
