/*
 * Shows the help screen and lets its bottom bar move to the other tabs, each move starting the
 * target activity and finishing this one. The update_time extra received on start is passed on
 * unchanged to the notice and setting screens, while the home screen is started without it.
 */
package com.evtenor.smartzt_x1;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

public class HelpActivity extends AppCompatActivity {
    private String update_time = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        setTitle(getString(R.string.app_name) + " - " + getString(R.string.ver_number));

        // Kept only so the tab handler below can forward it; this screen does not display it.
        update_time = getIntent().getStringExtra("update_time");

        BottomNavigationView bottom_navi = findViewById(R.id.nav_view);
        // The help tab is marked before the listener is attached, so marking it starts no
        // navigation.
        bottom_navi.setSelectedItemId(R.id.navigation_help);
        bottom_navi.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The help tab itself has no case, so tapping it again does nothing; returning
                // true still lets the bar show the tapped item as selected.
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        Intent home_intent = new Intent(getApplication(), MainActivity.class);
                        startActivity(home_intent);
                        finish();
                        break;
                    case R.id.navigation_notice:
                        Intent notice_intent = new Intent(getApplication(), NoticeActivity.class);
                        notice_intent.putExtra("update_time", update_time);
                        startActivity(notice_intent);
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
    }
}
