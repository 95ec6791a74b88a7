/*
 * Settings screen with two rows: one opens the device list and one opens the help screen. A
 * toolbar up arrow closes the screen. The Bluetooth device list arrives in onCreate as a
 * Parcelable list extra under "deviceList" and is passed on unchanged, under the same key, to
 * DeviceListActivity. Whoever starts this screen must supply that extra for the device list screen
 * to receive any devices.
 */
package com.vellenia.ledcontrol.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.vellenia.ledcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends AppCompatActivity {
    private static final String TAG = "SettingActivity";
    private RelativeLayout mRlDeviceManage, mRlGuide;
    /**
     * Set in onCreate and only forwarded; stays null if the starting intent carried no
     * "deviceList" extra.
     */
    List<BluetoothDevice> devicesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        mRlDeviceManage = findViewById(R.id.rl_device_manager);
        mRlGuide = findViewById(R.id.rl_guide);
        setActionBar();
        Intent intent = getIntent();
        // Relies on the caller having put a list of BluetoothDevice under this key.
        devicesList = intent.getParcelableArrayListExtra("deviceList");
    }

    @Override
    protected void onResume() {
        // Listeners are set again on every resume; each setOnClickListener call replaces the
        // previous one, so repeated resumes do not stack handlers.
        mRlDeviceManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, DeviceListActivity.class);
                // The key matches the one read in onCreate, so the list travels one more screen
                // unchanged.
                intent.putParcelableArrayListExtra("deviceList", (ArrayList<BluetoothDevice>) devicesList);
                startActivity(intent);
            }
        });
        mRlGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SettingActivity.this, HelpActivity.class);
                startActivity(intent);

            }
        });
        super.onResume();
    }

    private void setActionBar() {
        Toolbar toolbar = findViewById(R.id.setting_activity_toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle("返回");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow reports android.R.id.home because setActionBar enabled it, and it simply
        // closes this screen.
        if (itemId == android.R.id.home) {
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }
}
