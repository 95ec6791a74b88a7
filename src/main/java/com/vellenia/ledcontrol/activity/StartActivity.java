/*
 * Launch screen that lets the user pick one of three light categories: car, plant or home. Each
 * choice opens its own main screen and closes this one. While the stored agreement status is 0, a
 * full-screen agreement dialog that cannot be cancelled is shown first. Accepting stores status 1
 * and continues to requestPermission; declining only finishes. requestPermission seeds or restores
 * the shared Base.sStatusList of three permission request states. A back press, or a finishing
 * stop while Base.isQuit is set, resets every state to 0 and saves the list, so Base.isQuit
 * decides whether leaving counts as quitting.
 */
package com.vellenia.ledcontrol.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.vellenia.ledcontrol.MainActivity;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.ambient.activity.MainAmbientActivity;
import com.vellenia.ledcontrol.base.Base;
import com.vellenia.ledcontrol.base.RequestPermissionStatus;
import com.vellenia.ledcontrol.botany.activity.MainBotanyActivity;
import com.vellenia.ledcontrol.utils.SharedPreferencesHelper;
import com.vellenia.ledcontrol.widget.PrivacyDialog;
import com.vellenia.net.util.SharedPreferencesUtil;

import java.util.List;

public class StartActivity extends AppCompatActivity {

    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_LOCATION_SETTINGS = 2;
    private static final int PERMISSION_REQUEST_CODE = 123; // 自定义的请求码
    PrivacyDialog dialog;
    /**
     * Kept so userAgreementDialog can refuse to open a second agreement dialog while this one is
     * still showing.
     */
    private Dialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws the content edge to edge behind transparent status and navigation bars; these
        // window calls need API 21 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_start);
        initView();

        /**
         * 检查用户隐私协议相关
         */
        if (SharedPreferencesHelper.getInstance(getApplicationContext()).getUserAgarmentStatus() == 0) {
            userAgreementDialog();
        } else {
            // Marks that finishing from here counts as quitting, so onStop will reset and save the
            // permission states.
            Base.isQuit = true;
            requestPermission();
        }

    }

    private void initView() {
        findViewById(R.id.car_light_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before leaving for a main screen so the onStop that follows finish()
                // keeps the permission states instead of resetting them.
                Base.isQuit = false;
                Intent intent = new Intent();
                intent.setClass(StartActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.botany_light_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.isQuit = false;
                Intent intent = new Intent();
                intent.setClass(StartActivity.this, MainBotanyActivity.class);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.home_light_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.isQuit = false;
                Intent intent = new Intent();
                intent.setClass(StartActivity.this, MainAmbientActivity.class);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.tv_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartActivity.this, WebViewActivity.class);
                intent.putExtra("title", "Privacy Policy");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    private void showPrivacy() {
        // Alternative privacy prompt: refusing ends the process with System.exit(0), and accepting
        // records "privacyed" as "TRUE" through SharedPreferencesUtil and drops the dialog
        // reference.
        dialog = new PrivacyDialog(this);
        dialog.setCallback(new PrivacyDialog.Callback() {
            @Override
            public void response(boolean responce) {
                if (!responce) {
                    System.exit(0);
                } else {
                    SharedPreferencesUtil.putString("privacyed", "TRUE");
                    dialog = null;
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void userAgreementDialog() {
        // Guard against stacking a second agreement dialog on top of one that is already visible.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.user_agament_dialog, null);
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.dialog_view);
        loadingDialog = new Dialog(this, R.style.loading_dialog);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT)
        );
        // The dialog cannot be cancelled, so back or an outside tap will not close it; only
        // notUseBt or okBt can.
        loadingDialog.setCancelable(false);
        TextView privacyBt = (TextView) view.findViewById(R.id.view7);
        privacyBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(StartActivity.this, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", getString(R.string.privacy));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        Button notUseBt = (Button) view.findViewById(R.id.notUseBt);
        notUseBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining stores nothing, so the agreement dialog returns on the next launch.
                loadingDialog.dismiss();
                finish();
            }
        });
        Button okBt = (Button) view.findViewById(R.id.okBt);
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.dismiss();
                // Same order as the accepted path in onCreate: set the quit flag, persist
                // acceptance, then set up the permission states.
                Base.isQuit = true;
                SharedPreferencesHelper.getInstance(StartActivity.this).saveUserAgarmentStatus(1);
                requestPermission();
            }
        });
        loadingDialog.show();
    }

    /**
     * 初始化或恢复权限申请状态列表
     */
    private void requestPermission() {
        // A null result means no state list has been saved yet, which is the first run.
        List<RequestPermissionStatus> requestPermissionStatus = SharedPreferencesHelper.getInstance(this).getRequestPermissionStatus();
        if (requestPermissionStatus == null) {//首次：初始化三项申请状态
            // Three fresh states at 0 are added to the shared list and saved at once, so the next
            // launch finds a saved list and takes the restore branch.
            Base.sStatusList.add(new RequestPermissionStatus(1, 0));
            Base.sStatusList.add(new RequestPermissionStatus(2, 0));
            Base.sStatusList.add(new RequestPermissionStatus(3, 0));
            SharedPreferencesHelper.getInstance(this).saveRequestPermissionStatus();
        } else {
            // Restores only into an empty in-memory list and only when exactly three entries were
            // saved. A repeated call in the same process therefore adds no duplicates, and a saved
            // list of any other length is ignored.
            if (Base.sStatusList.size() <= 0 && requestPermissionStatus.size() == 3) {
                Base.sStatusList.addAll(requestPermissionStatus);
            }
        }
    }

    private void navigation() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 如果点击了返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Every non-zero request status is set back to 0 and the list is saved, so the next
            // launch reads all three states as 0; an empty list skips the save.
            if (Base.sStatusList.size() > 0) {
                for (RequestPermissionStatus requestPermissionStatus : Base.sStatusList) {
                    if (requestPermissionStatus.getReqStatus() != 0) {
                        requestPermissionStatus.setReqStatus(0);
                    }
                }
                for (RequestPermissionStatus requestPermissionStatus : Base.sStatusList) {
                    Log.e("TAG", "===onKeyDown: " + requestPermissionStatus.getReqStatus());
                }
                SharedPreferencesHelper.getInstance(this).saveRequestPermissionStatus();
            }
            // finish() runs first and the super call still handles the key. If Base.isQuit is set,
            // onStop repeats the same reset.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs only when the activity is really finishing and the exit counts as quitting;
        // choosing a main screen cleared Base.isQuit, so the states survive that path.
        if (isFinishing() && Base.isQuit) {
            if (Base.sStatusList.size() > 0) {
                for (RequestPermissionStatus requestPermissionStatus : Base.sStatusList) {
                    if (requestPermissionStatus.getReqStatus() != 0) {
                        requestPermissionStatus.setReqStatus(0);
                    }
                }
                for (RequestPermissionStatus requestPermissionStatus : Base.sStatusList) {
                    Log.e("TAG", "===onKeyDown: " + requestPermissionStatus.getReqStatus());
                }
                SharedPreferencesHelper.getInstance(this).saveRequestPermissionStatus();
            }
        }
    }
}
