/*
 * A settings menu screen. It reads a device list from the deviceList extra and forwards that same
 * list to AmbientDeviceListActivity when the device management row is tapped. The guide row opens
 * AmbientHelpActivity, and the toolbar home button closes this screen.
 */
package com.vellenia.ledcontrol.ambient.activity;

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

public class AmbientSettingActivity extends AppCompatActivity {
    private static final String TAG = "SettingActivity";
    private RelativeLayout mRlDeviceManage;
    private RelativeLayout mRlGuide;

    List<BluetoothDevice> devicesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ambient_setting);
        mRlDeviceManage = findViewById(R.id.rl_device_manager);
        mRlGuide = findViewById(R.id.rl_guide);
        setActionBar();
        Intent intent = getIntent();
        // Null when the caller sent no extra. It is forwarded as is, and the list screen checks
        // for null.
        devicesList = intent.getParcelableArrayListExtra("deviceList");
    }

    @Override
    protected void onResume() {
        // The listeners are set on every resume, and each new listener replaces the one before.
        // They do not depend on devicesList being non-null.
        mRlDeviceManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AmbientSettingActivity.this, AmbientDeviceListActivity.class);
                // The list read in onCreate is an ArrayList, or null when the extra was missing.
                intent.putParcelableArrayListExtra("deviceList", (ArrayList<BluetoothDevice>) devicesList);
                startActivity(intent);
            }
        });

        mRlGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AmbientSettingActivity.this, AmbientHelpActivity.class);
                startActivity(intent);
            }
        });
        super.onResume();
    }

    private void setActionBar() {
        Toolbar toolbar = findViewById(R.id.setting_activity_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("返回");

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen. Every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }
}
