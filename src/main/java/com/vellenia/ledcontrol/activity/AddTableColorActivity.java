/*
 * Screen for picking a light colour from three sources: two picker fragments (halo and comet)
 * toggled in one container, a row of preset colour buttons, or red, green and blue seek bars in a
 * popup. Every change updates the three channel tip views and is sent at once as an RGB command to
 * the connected CarLightDevice, if any. While a picker reports a drag, isSettingColor blocks mode
 * switching and preset clicks until the picker confirms. The confirm and exit buttons both finish
 * the activity with pickedColor in the "Picked_Color" extra, under result codes 17 and 18.
 */
package com.vellenia.ledcontrol.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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
import androidx.fragment.app.FragmentTransaction;

import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.ble.CarLightDevice;
import com.vellenia.ledcontrol.fragment.CometColorPickerFragment;
import com.vellenia.ledcontrol.fragment.HaloColorPickerFragment;
import com.vellenia.ledcontrol.widget.IOriginalColor;

public class AddTableColorActivity extends DeviceBusActivity implements HaloColorPickerFragment.OnHaloColorChange, CometColorPickerFragment.OnCometColorChange, IOriginalColor {

    private static final String TAG = "AddTableColorActivity";
    private Button confirmBtn;
    private ImageView pickerModeIV;
    private TextView redTipTV;
    private TextView greenTipTV;
    private TextView blueTipTV;
    private RelativeLayout exitIV;
    private RadioGroup originalColorRG;
    private FrameLayout mColorPicker;
    private LinearLayout mColorTipLL;
    private SeekBar mRedSeekBar;
    private SeekBar mGreenBar;
    private SeekBar mBlueBar;
    private Button toastOKBtn;
    private Button toastCancelBtn;
    private int mRed;
    private int mGreen;
    private int mBlue;
    private TextView popupColorTV;
    /**
     * True while the halo fragment is showing; tabFragment flips it on each switch, so it starts
     * false and onCreate's first call shows the halo picker and sets it to true.
     */
    private boolean isHalo;
    private CometColorPickerFragment cometColorPickerFragment;
    private HaloColorPickerFragment haloColorPickerFragment;
    private FragmentTransaction cometFragmentTransaction;
    private FragmentTransaction haloFragmentTransaction;
    private View mToastView;
    PopupWindow popupWindow;
    /**
     * Set by the pickers' move callbacks and cleared by their confirm callbacks; while true, the
     * mode toggle and the preset buttons do nothing, so a drag in progress is not overridden.
     */
    boolean isSettingColor;
    /**
     * Opaque white, matching the 255 shown for each channel by initView before any colour is
     * chosen.
     */
    private int pickedColor = 0xFFFFFFFF;

    /**
     * Pulses the view to 1.3 times its size and back over 360 ms, as feedback on a preset button.
     */
    private void playAnimate(View view) {
        AnimatorSet mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.3f, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.3f, 1f)
        );
        mAnimatorSet.setDuration(360);
        mAnimatorSet.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_table_color);
        initView();
        initFragment();
        initListener();
        // Must follow initView and initFragment, since it needs pickerModeIV and both fragments.
        tabFragment(isHalo);
    }

    /**
     * Both fragments are added to the same container and then switched with show/hide, so each
     * keeps its state between mode changes. Fragments restored with a recreated activity are found
     * by tag and kept instead of being added again.
     */
    private void initFragment() {
        haloColorPickerFragment = (HaloColorPickerFragment) getSupportFragmentManager().findFragmentByTag("halo");
        cometColorPickerFragment = (CometColorPickerFragment) getSupportFragmentManager().findFragmentByTag("comet");
        if (haloColorPickerFragment == null) {
            haloColorPickerFragment = new HaloColorPickerFragment();
            haloFragmentTransaction = getSupportFragmentManager().beginTransaction();
            haloFragmentTransaction.add(R.id.add_table_color_picker, haloColorPickerFragment, "halo");
            haloFragmentTransaction.commit();
        }
        if (cometColorPickerFragment == null) {
            cometColorPickerFragment = new CometColorPickerFragment();
            cometFragmentTransaction = getSupportFragmentManager().beginTransaction();
            cometFragmentTransaction.add(R.id.add_table_color_picker, cometColorPickerFragment, "comet");
            cometFragmentTransaction.commit();
        }

    }


    /**
     * The argument is the current mode, not the target: true (halo showing) switches to comet and
     * marks pickerModeIV selected; false switches to halo and unselects it.
     */
    private void tabFragment(boolean isHalo) {
        if (isHalo) {
            pickerModeIV.setSelected(true);
            this.isHalo = false;
            showFragment(cometColorPickerFragment);
        } else {
            pickerModeIV.setSelected(false);
            this.isHalo = true;
            showFragment(haloColorPickerFragment);
        }

    }

    private void showFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            hideAllFragment(fragmentTransaction);
            fragmentTransaction.show(fragment);
            // commitAllowingStateLoss lets a switch go through even after the activity state has
            // been saved, where commit would throw.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void hideAllFragment(FragmentTransaction fragmentTransaction) {
        if (cometColorPickerFragment != null) {
            fragmentTransaction.hide(cometColorPickerFragment);
        }
        if (haloColorPickerFragment != null) {
            fragmentTransaction.hide(haloColorPickerFragment);
        }
    }

    private void initView() {
        confirmBtn = findViewById(R.id.confirm_btn);
        originalColorRG = findViewById(R.id.original_color_rg);
        redTipTV = findViewById(R.id.red_tip);
        greenTipTV = findViewById(R.id.green_tip);
        blueTipTV = findViewById(R.id.blue_tip);
        exitIV = findViewById(R.id.exit_ll);
        pickerModeIV = findViewById(R.id.picker_mode_IV);
        mColorPicker = findViewById(R.id.add_table_color_picker);
        mColorTipLL = findViewById(R.id.color_tip_ll);

        mToastView = getLayoutInflater().inflate(R.layout.dialog_tip_color_popup, null, false);
        mRedSeekBar = mToastView.findViewById(R.id.tip_red_sb);
        mGreenBar = mToastView.findViewById(R.id.tip_green_sb);
        mBlueBar = mToastView.findViewById(R.id.tip_blue_sb);
        toastOKBtn = mToastView.findViewById(R.id.tip_ok_btn);
        toastCancelBtn = mToastView.findViewById(R.id.tip_cancel_btn);
        popupColorTV = mToastView.findViewById(R.id.color_tip_tv);
        // The popup's seek bars and buttons live in the separately inflated tip view, so they are
        // found through mToastView rather than the activity layout.
        popupWindow = new PopupWindow(mToastView);

        mRed = 255;
        mGreen = 255;
        mBlue = 255;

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
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Confirm and exit pass the same extra and differ only in result code, 17 here and
                // 18 below.
                bundle.putInt("Picked_Color", pickedColor);
                intent.putExtras(bundle);
                setResult(17, intent);
                finish();
            }
        });
        exitIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("Picked_Color", pickedColor);
                intent.putExtras(bundle);
                setResult(18, intent);
                finish();
            }
        });
        pickerModeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSettingColor) {
                    tabFragment(isHalo);
                }
            }
        });

        // Listeners are set after initFragment, which finds or creates both fragments, so neither
        // reference is null here.
        cometColorPickerFragment.setOnCometColorChange(this);
        haloColorPickerFragment.setOnHaloColorChange(this);

        originalColorRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View checkedView = group.findViewById(checkedId);
                if (checkedView != null && !isSettingColor) {
                    // Only a check change made while the button is pressed by touch is acted on;
                    // programmatic changes such as clearColorRG's clearCheck are ignored.
                    if (!checkedView.isPressed()) {
                        return;
                    }
                    playAnimate(checkedView);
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
                        case R.id.color_list_yellow:
                            setColorForTip(Color.YELLOW);
                            break;
                        case R.id.color_list_purple:
                            setColorForTip(Color.MAGENTA);
                            break;
                        case R.id.color_list_white:
                            setColorForTip(Color.WHITE);
                            break;
                        default:
                            // Any other checked id reapplies the current pickedColor.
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
     * Moves the popup seek bars to the current mRed, mGreen and mBlue values.
     */
    private void synsPopupWeight() {
        mRedSeekBar.setProgress(mRed);
        mGreenBar.setProgress(mGreen);
        mBlueBar.setProgress(mBlue);
    }

    /**
     * Each seek bar overwrites only its own channel, then setColor rebuilds the full colour from
     * all three, so moving one bar keeps the other two channels as they were.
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
                default:
                    break;
            }
            setColor(mRed, mGreen, mBlue);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Repeats the update with the bar's final progress, so the last position is applied
            // and sent once more when the drag ends.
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
                default:
                    break;
            }
            setColor(mRed, mGreen, mBlue);
        }
    };


    private void setColor(int mRed, int mGreen, int mBlue) {
        int rgba = 0;
        // Packs the channels into an opaque ARGB int: alpha 0xFF, red in bits 16 to 23, green in
        // bits 8 to 15, blue in bits 0 to 7. Example: 255, 128, 0 gives 0xFFFF8000. The repeated
        // 0xFF000000 terms only set the alpha already set here.
        rgba |= (0xFF000000);
        rgba |= (mRed << 16 | 0xFF000000);
        rgba |= (mGreen << 8 | 0xFF000000);
        rgba |= (mBlue | 0xFF000000);
        this.pickedColor = rgba;
        // Goes through the one-argument setColorForTip, which stores pickedColor and the channels,
        // updates the tips, sends the command and pushes the colour to the halo picker.
        setColorForTip(rgba);
        popupColorTV.getBackground().setTint(rgba);
        sendCmd(rgba);
    }

    private void sendCmd(int rgba) {
        // The device is looked up by CarLightDevice.macAddress on each call; when none is
        // connected under that address the colour is dropped without error.
        CarLightDevice carLightDevice = (CarLightDevice) DeviceConnectedBus.getInstance(this).getDevice(CarLightDevice.macAddress);
        if (carLightDevice != null) {
            carLightDevice.setRGB(rgba, null);
        }
    }

    @Override
    public void onHaloColorMove(int color, int red, int green, int blue) {
        // Marks a drag in progress and mirrors the colour to the tips and the device on every
        // move, without touching pickedColor.
        isSettingColor = true;
        setColorForTip(color, red, green, blue);
    }

    @Override
    public void onHaloColorConfirm(int color, int red, int green, int blue) {
        // Only the confirm callbacks set pickedColor from the pickers; moves change the channels
        // and the light but not the value returned on confirm or exit.
        isSettingColor = false;
        confirmColor(color, red, green, blue);
    }

    @Override
    public void onCometMove(int color, int red, int green, int blue) {
        isSettingColor = true;
        setColorForTip(color, red, green, blue);
    }

    @Override
    public void onCometConfirm(int color, int red, int green, int blue) {
        confirmColor(color, red, green, blue);
        isSettingColor = false;
    }

    void clearColorRG(){
        // Unchecks every preset so none appears selected after a picker colour is confirmed.
        originalColorRG.clearCheck();
    }

    /***
     * 设置color
     * @param color
     * @param mRed
     * @param mGreen
     * @param mBlue
     */
    private void setColorForTip(int color, int mRed, int mGreen, int mBlue) {
        Log.d(TAG, "setColorForTip: ");
        this.mRed = mRed;
        this.mGreen = mGreen;
        this.mBlue = mBlue;
        redTipTV.setText("" + mRed);
        // Each tip is tinted with its own channel alone at full opacity; for example red 200 tints
        // the red tip 0xFFC80000.
        redTipTV.getBackground().setTint(0xFF000000 | (mRed << 16));
        greenTipTV.setText("" + mGreen);
        greenTipTV.getBackground().setTint(0xFF000000 | (mGreen << 8));
        blueTipTV.setText("" + mBlue);
        blueTipTV.getBackground().setTint(0xFF000000 | mBlue);

        // Sends the full colour passed in, not one rebuilt from the channel arguments.
        sendCmd(color);
    }

    private void setColorForTip(int color) {
        this.pickedColor = color;
        // Alpha is dropped and each channel shifted down to the range 0 to 255; Color.YELLOW
        // (0xFFFFFF00) gives red 255, green 255, blue 0.
        int mRed = (color & 0x00FF0000) >> 16;
        int mGreen = (color & 0x0000FF00) >> 8;
        int mBlue = (color & 0x000000FF);
        setColorForTip(color, mRed, mGreen, mBlue);

        // Only this entry point updates the halo picker, so presets and popup changes move its
        // display, while the pickers' move callbacks, which call the four-argument form, do not
        // feed back into it.
        setHalo(color);
    }

    private void setHalo(int color) {
        if (haloColorPickerFragment != null) {
            haloColorPickerFragment.setHaloColor(color);
        }
    }


    /**
     * Stores the confirmed colour as the result and sends it; it updates the tip numbers but not
     * their tints or mRed, mGreen and mBlue, and clears the preset selection.
     */
    private void confirmColor(int color, int red, int green, int blue) {
        this.pickedColor = color;
        redTipTV.setText("" + red);
        greenTipTV.setText("" + green);
        blueTipTV.setText("" + blue);
        clearColorRG();
        sendCmd(pickedColor);
    }
}
