/*
 * Lets the user choose one color through two picker fragments (halo and comet) that share one
 * container, a row of preset radio buttons, or RGB seek bars in a popup, and sends each change to
 * the connected car light device. Picker callbacks, presets and seek bars all route through
 * setColorForTip or confirmColor, which keep pickedColor and the three channel tips in step and
 * call sendCmd. isSettingColor is raised while a picker drag runs and blocks mode switching and
 * presets until that picker's confirm callback. Confirm finishes with result 17; the exit control
 * and Back finish with 18; each puts pickedColor under "Picked_Color".
 */
package com.vellenia.ledcontrol.ambient.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.ambient.ble.AmbientCarLightDevice;
import com.vellenia.ledcontrol.ambient.fragment.AmbientCometColorPickerFragment;
import com.vellenia.ledcontrol.ambient.fragment.AmbientHaloColorPickerFragment;
import com.vellenia.ledcontrol.widget.IOriginalColor;

public class AmbientAddTableColorActivity extends AmbientDeviceBusActivity implements AmbientHaloColorPickerFragment.OnHaloColorChange, AmbientCometColorPickerFragment.OnCometColorChange, IOriginalColor {

    private static final String TAG = "AmbientAddTableColorA";
    /**
     * True while the halo picker is shown; it starts false, but the first tabFragment(false) call
     * in onCreate sets it true.
     */
    private boolean isHalo;
    /**
     * Color handed back in the result; it starts as white so it matches the "255" values the tips
     * show at start.
     */
    private int pickedColor = Color.WHITE;
    private Button confirmBtn;
    private ImageView pickerModeIV;
    private RadioGroup originalColorRG;

    private TextView redTipTV;
    private TextView greenTipTV;
    private TextView blueTipTV;

    private RelativeLayout exitIV;
    private FrameLayout mColorPicker;
    private LinearLayout mColorTipLL;


    // Popup window view
    private SeekBar mRedSeekBar;
    private SeekBar mGreenBar;
    private SeekBar mBlueBar;
    /**
     * Channel values, each 0 to 255, shared by the tips, the popup seek bars and setColor, so a
     * seek-bar move rebuilds the color from the other two stored channels.
     */
    private int mRed,mGreen,mBlue;
    private Button toastOKBtn;
    private Button toastCancelBtn;

    private TextView popupColorTV;


    // Popup window
    PopupWindow popupWindow;
    private View mToastView;

    private FragmentTransaction haloFragmentTransaction;
    private AmbientHaloColorPickerFragment haloColorPickerFragment;
    private FragmentTransaction cometFragmentTransaction;
    private AmbientCometColorPickerFragment cometColorPickerFragment;
    /**
     * Set by the move callbacks and cleared by the confirm callbacks, so mode toggles and presets
     * are ignored in the middle of a drag.
     */
    boolean isSettingColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_ambient_add_table_color);
        // Order matters: initListener registers on the fragments that initFragment creates, and
        // tabFragment needs pickerModeIV from initView.
        initView();
        initFragment();
        initListener();
        tabFragment(isHalo);
    }

    /**
     * Pulses the view to 1.3 times its size on both axes and back over 360 ms, as feedback for a
     * pressed preset.
     */
    private void playAnimate(View v) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "scaleX", 1f, 1.3f, 1f);
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(v, "scaleY", 1f, 1.3f, 1f);

        animatorSet.playTogether(objectAnimator, objectAnimator2);
        animatorSet.setDuration(360);
        animatorSet.start();
    }

    /**
     * 初始化 Fragment
     */
    private void initFragment() {
        // After a rotation the fragment manager has already restored both pickers; reuse them.
        haloColorPickerFragment = (AmbientHaloColorPickerFragment) getSupportFragmentManager().findFragmentByTag("halo");
        cometColorPickerFragment = (AmbientCometColorPickerFragment) getSupportFragmentManager().findFragmentByTag("comet");
        //halo
        if (haloColorPickerFragment == null) {
            haloColorPickerFragment = new AmbientHaloColorPickerFragment();
            haloFragmentTransaction = this.getSupportFragmentManager().beginTransaction();
            haloFragmentTransaction.add(R.id.add_table_color_picker, haloColorPickerFragment, "halo");
            haloFragmentTransaction.commit();
        }
        //comet
        if (cometColorPickerFragment == null) {
            cometColorPickerFragment = new AmbientCometColorPickerFragment();
            cometFragmentTransaction = this.getSupportFragmentManager().beginTransaction();
            cometFragmentTransaction.add(R.id.add_table_color_picker, cometColorPickerFragment, "comet");
            cometFragmentTransaction.commit();
        }
    }

    // tab Fragment
    private void tabFragment(boolean isComet) {
        // Called with the current isHalo, so each call flips the mode: halo showing (isHalo true)
        // switches to comet, and the other way round.
        if (isComet) {  // comet
            pickerModeIV.setSelected(true);
            isHalo = false;
            showFragment(cometColorPickerFragment);
        } else {        // halo
            pickerModeIV.setSelected(false);
            isHalo = true;
            showFragment(haloColorPickerFragment);
        }
    }

    /**
     * Hiding both pickers and showing one in a single transaction leaves exactly one visible;
     * commitAllowingStateLoss lets a toggle go through even after the state has been saved.
     */
    private void showFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            hideAllFragment(transaction);
            transaction.show(fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private void hideAllFragment(FragmentTransaction transaction) {
        if (cometColorPickerFragment != null) {
            transaction.hide(cometColorPickerFragment);
        }
        if (haloColorPickerFragment != null) {
            transaction.hide(haloColorPickerFragment);
        }
    }

    private void initView() {
        confirmBtn = (Button) findViewById(R.id.confirm_btn);
        originalColorRG = (RadioGroup) findViewById(R.id.original_color_rg);
        redTipTV = (TextView) findViewById(R.id.red_tip);
        greenTipTV = (TextView) findViewById(R.id.green_tip);
        blueTipTV = (TextView) findViewById(R.id.blue_tip);
        exitIV = findViewById(R.id.exit_ll);
        pickerModeIV = findViewById(R.id.picker_mode_IV);
        mColorPicker = findViewById(R.id.add_table_color_picker);
        mColorTipLL = findViewById(R.id.color_tip_ll);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the view becomes the popup's content rather than part of
        // this layout.
        mToastView = inflater.inflate(R.layout.dialog_tip_color_popup, null, false);

        mRedSeekBar = (SeekBar) mToastView.findViewById(R.id.tip_red_sb);
        mGreenBar = mToastView.findViewById(R.id.tip_green_sb);
        mBlueBar = mToastView.findViewById(R.id.tip_blue_sb);

        toastOKBtn = mToastView.findViewById(R.id.tip_ok_btn);
        toastCancelBtn = mToastView.findViewById(R.id.tip_cancel_btn);

        popupColorTV = mToastView.findViewById(R.id.color_tip_tv);

        popupWindow = new PopupWindow(mToastView);

        // Matches the starting white pickedColor, so the popup seek bars and tips begin at full
        // intensity.
        mRed = mGreen = mBlue = 255;

        redTipTV.setText("255");
        greenTipTV.setText("255");
        blueTipTV.setText("255");
        redTipTV.getBackground().setTint(Color.RED);
        greenTipTV.getBackground().setTint(Color.GREEN);
        blueTipTV.getBackground().setTint(Color.BLUE);

    }

    private void initListener() {
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentObj = new Intent();
                Bundle bundleObj = new Bundle();
                bundleObj.putInt("Picked_Color", pickedColor);
                intentObj.putExtras(bundleObj);
                // Code 17 marks a confirmed pick; the exit path below returns 18 with the same
                // extra.
                setResult(17, intentObj);
                finish();
            }
        });
        exitIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentObj = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("Picked_Color", pickedColor);
                intentObj.putExtras(bundle);
                setResult(18, intentObj);
                finish();
            }
        });
        pickerModeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored mid-drag, so the picker being dragged is not hidden under the user's
                // finger.
                if (!isSettingColor) {
                    tabFragment(isHalo);
                }
            }
        });
        // The listeners attach to the instances found or created in initFragment, so both are
        // non-null here.
        cometColorPickerFragment.setOnCometColorChange(this);
        haloColorPickerFragment.setOnHaloColorChange(this);
        originalColorRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View rb = group.findViewById(checkedId);
                // Requiring a found, pressed button means only a user tap applies a preset;
                // programmatic changes such as clearCheck in confirmColor fall through.
                if (rb != null && !isSettingColor && rb.isPressed()) {
                    playAnimate(rb);
                    switch (checkedId) {
                        case R.id.color_list_red:
                            setColorForTip(Color.RED);
                            break;
                        case R.id.color_list_green:
                            setColorForTip(Color.GREEN);
                            break;
                        case R.id.color_list_blue:
                            setColorForTip(Color.BLUE);
                            break;
                        case R.id.color_list_purple:
                            setColorForTip(Color.MAGENTA);
                            break;
                        case R.id.color_list_yellow:
                            setColorForTip(Color.YELLOW);
                            break;
                        case R.id.color_list_white:
                            setColorForTip(Color.WHITE);
                            break;
                        default:
                            // Any other id reapplies the current pickedColor, pushing it to the
                            // tips, the halo picker and the device again.
                            setColorForTip(pickedColor);
                            break;
                    }
                }
            }
        });
        mRedSeekBar.setOnSeekBarChangeListener(popupWindowSBListener);
        mGreenBar.setOnSeekBarChangeListener(popupWindowSBListener);
        mBlueBar.setOnSeekBarChangeListener(popupWindowSBListener);

        toastOKBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        toastCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }
    /**
     * Shared by all three popup seek bars; the view id picks which channel the new progress
     * replaces.
     */
    private SeekBar.OnSeekBarChangeListener popupWindowSBListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.tip_red_sb:
                    mRed = progress;
                    break;
                case R.id.tip_green_sb:
                    mGreen = progress;
                    break;
                case R.id.tip_blue_sb:
                    mBlue = progress;
                    break;
            }
            // Runs on every progress change, programmatic ones included, so each step is sent to
            // the device.
            setColor(mRed,mGreen,mBlue);

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Reads the final progress again when the drag ends, so the last value is applied even
            // if no further progress event arrives.
            switch (seekBar.getId()) {
                case R.id.tip_red_sb:
                    mRed = seekBar.getProgress();
                    break;
                case R.id.tip_green_sb:
                    mGreen = seekBar.getProgress();
                    break;
                case R.id.tip_blue_sb:
                    mBlue = seekBar.getProgress();
                    break;
            }
            setColor(mRed,mGreen,mBlue);
        }
    };
    /**
     * Pushes the stored channels into the popup seek bars so they show the current color.
     */
    private void synsPopupWeight() {
        mRedSeekBar.setProgress(mRed);
        mGreenBar.setProgress(mGreen);
        mBlueBar.setProgress(mBlue);
    }

    private void setColor(int red, int green, int blue) {
        int alpha = 0xff;
        // Sets the top byte to 0xFF and packs the channels into the bytes below it; red 255, green
        // 128, blue 0 gives 0xFFFF8000.
        int color = alpha << 24 | red << 16 | alpha << 24 | green << 8 | alpha << 24 | blue;
        pickedColor = color;
        setColorForTip(color);
        popupColorTV.getBackground().setTint(color);
        sendCmd(color);
    }

    private void sendCmd(int color) {
        // Looks up the connected device by its stored Bluetooth address and skips the write when
        // none is registered.
        AmbientCarLightDevice device = (AmbientCarLightDevice)DeviceConnectedBus.getInstance(this).getDevice(AmbientCarLightDevice.mBleAddress);
        if (device != null) {
            device.setSingleColor(color,null);
        }
    }

    /**
     * 实现 AmbientHaloColorPickerFragment.OnHaloColorChange和本页面的AmbientHaloColorPickerFragment联通
     * 感应 移动颜色的回调
     *
     * @param color
     */
    @Override
    public void onHaloColorMove(int color, int red, int green, int blue) {
        // Drag updates only refresh the tips and send the color; pickedColor is set in the confirm
        // callback.
        isSettingColor = true;
        setColorForTip(color, red, green, blue);
    }

    /**
     * 实现 AmbientHaloColorPickerFragment.OnHaloColorChange和本页面的AmbientHaloColorPickerFragment联通
     * 感应 松手或者点击颜色的回调
     *
     * @param red
     * @param green
     * @param blue
     * @param color
     */
    @Override
    public void onHaloColorConfirm(int color, int red, int green, int blue) {
        // Clears the drag flag first, so the mode toggle works again once the color is applied.
        isSettingColor = false;
        confirmColor(color, red, green, blue);
    }

    /**
     * 实现 AmbientCometColorPickerFragment.OnCometColorChange和本页面的 AmbientCometColorPickerFragment联通
     * 感应 移动颜色的回调
     *
     * @param color
     * @param red
     * @param green
     * @param blue
     */
    @Override
    public void onCometMove(int color, int red, int green, int blue) {
        isSettingColor = true;
        setColorForTip(color, red, green, blue);
    }

    /**
     * 实现 AmbientCometColorPickerFragment.OnCometColorChange和本页面的 AmbientCometColorPickerFragment联通
     * 感应 松手或者点击颜色的回调
     *
     * @param color
     * @param red
     * @param green
     * @param blue
     */
    @Override
    public void onCometConfirm(int color, int red, int green, int blue) {
        // Applies the color before clearing the drag flag; either order leaves the flag false when
        // the callback returns.
        confirmColor(color, red, green, blue);
        isSettingColor = false;
    }

    /**
     * 清楚RadioGroup选中
     */
    void clearColorRG() {
        // Drops the preset selection because the color now comes from a picker, not a preset.
        originalColorRG.clearCheck();
    }

    /**
     * 根据rgb颜色值改变UI显示
     *
     * @param red
     * @param green
     * @param blue
     */
    private void setColorForTip(int pickedColor, int red, int green, int blue) {
        Log.d(TAG, "setColorForTip: ");
        mRed = red;
        mGreen = green;
        mBlue = blue;
        redTipTV.setText(red + "");
        // Each tip is tinted with an opaque color holding only its own channel; red 200 gives
        // 0xFFC80000.
        redTipTV.getBackground().setTint(red << 16 | 0xff << 24);
        greenTipTV.setText(green + "");
        greenTipTV.getBackground().setTint(green << 8 | 0xff << 24);
        blueTipTV.setText(blue + "");
        blueTipTV.getBackground().setTint(blue | 0xff << 24);
        // Sends the full color, not the channels, to the device on every call, so a drag streams
        // each intermediate color.
        sendCmd(pickedColor);
    }

    /**
     * 根据原色属性改变UI显示
     */
    private void setColorForTip(int color) {
        pickedColor = color;
        // Splits a packed color into channels; magenta 0xFFFF00FF gives red 255, green 0, blue
        // 255.
        int red = (color & 0x00ff0000) >> 16;
        int green = (color & 0x0000ff00) >> 8;
        int blue = color & 0x000000ff;
        setColorForTip(color, red, green, blue);
        // Moves the halo picker to the new color, even while the comet picker is the one shown.
        setHalo(color);


    }

    /**
     * 设置完颜色之后，Halo改变
     *
     * @param color
     */
    private void setHalo(int color) {
        if (haloColorPickerFragment != null)
            haloColorPickerFragment.setHaloColor(color);
    }

    /**
     * 确认颜色
     *
     * @param pickedColor
     * @param red
     * @param green
     * @param blue
     */
    private void confirmColor(int pickedColor, int red, int green, int blue) {
        // Updates only pickedColor and the tip texts; the tip tints were already set by the move
        // callbacks during the drag.
        this.pickedColor = pickedColor;
        redTipTV.setText(red + "");
        greenTipTV.setText(green + "");
        blueTipTV.setText(blue + "");

        clearColorRG();
        sendCmd(pickedColor);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back returns code 18 with the current color, the same as the exit control.
            case KeyEvent.KEYCODE_BACK: {
                Intent intentObj = new Intent();
                Bundle bundleObj = new Bundle();
                bundleObj.putInt("Picked_Color", pickedColor);
                intentObj.putExtras(bundleObj);
                setResult(18, intentObj);
                finish();
            }
            break;
            default:
                break;
        }
        // The event is still passed to the base class after finish has been called.
        return super.onKeyDown(keyCode, event);
    }
}
