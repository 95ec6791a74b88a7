/*
 * Drives the color screen for a connected light device: it turns color-wheel picks, preset
 * swatches, custom color-table taps, brightness changes and switch toggles into commands on the
 * held CarLightDevice, and reports each change to the hosting MainActivity. Channel selection
 * lives in the four ChannelView borders, which getSelectedChannel reads into a four-character flag
 * string before every color or brightness command. State reported by the device comes back through
 * the update methods, which redraw the wheel's surroundings without sending commands. Up to 16
 * custom table colors are kept in mColorMap, restored from preferences when the view is built and
 * written back on every onStop.
 */
package com.vellenia.ledcontrol.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.MainActivity;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.activity.AddTableColorActivity;
import com.vellenia.ledcontrol.activity.SettingActivity;
import com.vellenia.ledcontrol.adapter.ClassicColorRVAdapter;
import com.vellenia.ledcontrol.ble.CarLightDevice;
import com.vellenia.ledcontrol.model.ChannelState;
import com.vellenia.ledcontrol.utils.SharedPreferenceUtil;
import com.vellenia.ledcontrol.view.channel.ChannelView;
import com.vellenia.ledcontrol.widget.ColorTableItemView;
import com.vellenia.ledcontrol.widget.IOriginalColor;
import com.vellenia.ledcontrol.widget.SuperCircleView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 颜色模式--Fragment
 */
public class ColorFragment extends BaseFragment implements SuperCircleView.OnColorChangedListener, View.OnClickListener, ClassicColorRVAdapter.ColorChangeListener, IOriginalColor {
    /**
     * Log tag shared by every Log call in this class except the attach and show traces.
     */
    public static final String TAG = "CARLIGHT--ColorFrag:";
    public Button settingBtn;
    public SeekBar mSbBrightness;
    private TextView brightProgressTV;
    private ImageView deviceMicIV;
    private Switch mSwitchOnOff;
    private ImageView reduceBrightIV;
    private ImageView addBrightIV;
    public Button onOffBtn;
    private SuperCircleView superCircleView;
    /**
     * Written by savePreColor only after a color command is handed to a non-null device.
     */
    private int preColor;
    private CircleImageView mCivClassic1;
    private CircleImageView mCivClassic2;
    private CircleImageView mCivClassic3;
    private CircleImageView mCivClassic4;
    private CircleImageView mCivClassic5;
    private CircleImageView mCivClassic6;
    private ImageView mCivCommon1;
    private ImageView mCivCommon2;
    private ImageView mCivCommon3;
    private ImageView mCivCommon4;
    private ImageView mCivCommon5;
    private ImageView mCivCommon6;
    private ImageView mIvCommon1Check;
    private ImageView mIvCommon2Check;
    private ImageView mIvCommon3Check;
    private ImageView mIvCommon4Check;
    private ImageView mIvCommon5Check;
    private ImageView mIvCommon6Check;
    private ImageView mIvClassic1Check;
    private ImageView mIvClassic2Check;
    private ImageView mIvClassic3Check;
    private ImageView mIvClassic4Check;
    private ImageView mIvClassic5Check;
    private ImageView mIvClassic6Check;
    private ChannelView mCvLight1;
    private ChannelView mCvLight2;
    private ChannelView mCvLight3;
    private ChannelView mCvLight4;
    private RecyclerView mClassicColorRV;
    private ClassicColorRVAdapter mClassicAdapter;
    /**
     * Table cell and position captured in onItemClick so onActivityResult knows which cell
     * receives the color returned by the picker.
     */
    private ColorTableItemView mClassicItemView;
    private int mPosition;
    /**
     * Custom table colors keyed by slot index 0 to 15; a TreeMap keeps the keys ordered, and a
     * missing key means an empty slot.
     */
    private Map<Integer, Integer> mColorMap = new TreeMap<>();
    private LinearLayout channelView;
    private CarLightDevice carLightDevice;
    /**
     * The four channel views in order; getSelectedChannel, changeModeAndColor and
     * updateChannelState all walk this list and match items by their text "1" to "4".
     */
    private List<ChannelView> channelViewList = new ArrayList<>();
    /**
     * Set in onAttach; every user action is reported through it, so the fragment must be attached
     * before any listener fires.
     */
    private MainActivity mCallBack;
    private SharedPreferenceUtil sharedPreferenceUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView, because recoverColor reads from it while the view is
        // being built.
        sharedPreferenceUtil = new SharedPreferenceUtil(App.getApp());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_color, container, false);
        // Order matters: initView creates mClassicAdapter and the seek bar, initListener attaches
        // to them, and recoverColor then feeds saved colors into the adapter.
        initView(view);
        initListener();
        recoverColor();
        return view;
    }

    @Override
    public void onStop() {
        //保存一次颜色列表
        saveColorList();
        super.onStop();
    }

    private void playAnimate(View view) {
        // Scales the view up by 30 percent and back on both axes at once over 360 ms, as feedback
        // for a swatch tap.
        AnimatorSet animSet = new AnimatorSet();
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(view, "scaleX", new float[]{1.0f, 1.3f, 1.0f});
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(view, "scaleY", new float[]{1.0f, 1.3f, 1.0f});
        animSet.playTogether(scaleXAnim, scaleYAnim);
        animSet.setDuration(360);
        animSet.start();
    }

    public void onShow() {
        Log.d("MyFragment", "切换=onShow");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a MainActivity.
        mCallBack = (MainActivity) context;
        Log.d("MyFragment", "切换=onAttach");
    }

    private void saveColorList() {
        // Always writes all 16 slots, so an entry removed by a long click overwrites its stale
        // stored value with the "NaN" marker.
        for (int i = 0; i < 16; i++) {
            if (mColorMap.containsKey(i)) {
                sharedPreferenceUtil.saveData("color_list_color", "" + i, "" + mColorMap.get(i));
                Log.d(TAG, "saveColorList: " + i + "  " + mColorMap.get(i));
            } else {
                sharedPreferenceUtil.saveData("color_list_color", "" + i, "NaN");
            }
        }
    }

    private void recoverColor() {
        // Raw strings for all 16 slots, "NaN" markers included, are passed to the adapter; only
        // the parseable ones also go into mColorMap.
        List<String> colors = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            String temp = (String) sharedPreferenceUtil.getData("color_list_color", "" + i, 0);
            colors.add(temp);
            try {
                // Integer.valueOf throws NumberFormatException on "NaN", so empty slots are
                // skipped and leave no map entry.
                mColorMap.put(i, Integer.valueOf(temp));
            } catch (Exception e) {
                // 未保存颜色的位置为 "NaN"，忽略
            }
        }
        mClassicAdapter.recoverColor(colors);
    }

    private void initView(View view) {
        mSbBrightness = view.findViewById(R.id.sb_light);
        // Set before initListener attaches the seek bar listener, so this starting value sends no
        // brightness command; it shows as 50% because (52 + 13) / 128 is about 0.51.
        mSbBrightness.setProgress(52);
        mSwitchOnOff = view.findViewById(R.id.switch_on_off);
        superCircleView = view.findViewById(R.id.superCircleView);
        settingBtn = view.findViewById(R.id.setting_color);
        onOffBtn = view.findViewById(R.id.on_off_btn);
        reduceBrightIV = view.findViewById(R.id.reduce_bright_color);
        addBrightIV = view.findViewById(R.id.add_bright_color);

        mCvLight1 = view.findViewById(R.id.cv_1);
        mCvLight2 = view.findViewById(R.id.cv_2);
        mCvLight3 = view.findViewById(R.id.cv_3);
        mCvLight4 = view.findViewById(R.id.cv_4);
        brightProgressTV = view.findViewById(R.id.bright_progress_color);

        mClassicColorRV = view.findViewById(R.id.classic_color_rv);
        // Six columns, so the 16 table slots lay out as two full rows plus a row of four.
        mClassicColorRV.setLayoutManager(new GridLayoutManager(App.getApp(), 6, GridLayoutManager.VERTICAL, false));
        mClassicAdapter = new ClassicColorRVAdapter();
        mClassicColorRV.setAdapter(mClassicAdapter);
        // A view built again replaces the old tiles: the list is emptied first, and the contains
        // checks keep the same view object from being listed twice.
        channelViewList.clear();
        if (!channelViewList.contains(mCvLight1))
            channelViewList.add(mCvLight1);
        if (!channelViewList.contains(mCvLight2))
            channelViewList.add(mCvLight2);
        if (!channelViewList.contains(mCvLight3))
            channelViewList.add(mCvLight3);
        if (!channelViewList.contains(mCvLight4))
            channelViewList.add(mCvLight4);

        channelView = view.findViewById(R.id.channelView);

        mCivCommon1 = view.findViewById(R.id.civ_common_1);
        mCivCommon2 = view.findViewById(R.id.civ_common_2);
        mCivCommon3 = view.findViewById(R.id.civ_common_3);
        mCivCommon4 = view.findViewById(R.id.civ_common_4);
        mCivCommon5 = view.findViewById(R.id.civ_common_5);
        mCivCommon6 = view.findViewById(R.id.civ_common_6);

        mCivClassic1 = view.findViewById(R.id.civ_classic_1);
        mCivClassic2 = view.findViewById(R.id.civ_classic_2);
        mCivClassic3 = view.findViewById(R.id.civ_classic_3);
        mCivClassic4 = view.findViewById(R.id.civ_classic_4);
        mCivClassic5 = view.findViewById(R.id.civ_classic_5);
        mCivClassic6 = view.findViewById(R.id.civ_classic_6);

        mIvCommon1Check = view.findViewById(R.id.iv_common1_check);
        mIvCommon2Check = view.findViewById(R.id.iv_common2_check);
        mIvCommon3Check = view.findViewById(R.id.iv_common3_check);
        mIvCommon4Check = view.findViewById(R.id.iv_common4_check);
        mIvCommon5Check = view.findViewById(R.id.iv_common5_check);
        mIvCommon6Check = view.findViewById(R.id.iv_common6_check);

        mIvClassic1Check = view.findViewById(R.id.iv_classic1_check);
        mIvClassic2Check = view.findViewById(R.id.iv_classic2_check);
        mIvClassic3Check = view.findViewById(R.id.iv_classic3_check);
        mIvClassic4Check = view.findViewById(R.id.iv_classic4_check);
        mIvClassic5Check = view.findViewById(R.id.iv_classic5_check);
        mIvClassic6Check = view.findViewById(R.id.iv_classic6_check);

        mCivCommon1.setOnClickListener(this);
        mCivCommon2.setOnClickListener(this);
        mCivCommon3.setOnClickListener(this);
        mCivCommon4.setOnClickListener(this);
        mCivCommon5.setOnClickListener(this);
        mCivCommon6.setOnClickListener(this);
        mCivClassic1.setOnClickListener(this);
        mCivClassic2.setOnClickListener(this);
        mCivClassic3.setOnClickListener(this);
        mCivClassic4.setOnClickListener(this);
        mCivClassic5.setOnClickListener(this);
        mCivClassic6.setOnClickListener(this);
        mCvLight1.setOnClickListener(this);
        mCvLight2.setOnClickListener(this);
        mCvLight3.setOnClickListener(this);
        mCvLight4.setOnClickListener(this);
        addBrightIV.setOnClickListener(this);
        reduceBrightIV.setOnClickListener(this);
        superCircleView.setColorChangedListener(this);

        setTextOfProgress(mSbBrightness.getProgress());

        // These texts are the channel names that getSelectedChannel and updateChannelState compare
        // against, so they must stay "1" to "4".
        mCvLight1.setText("1");
        mCvLight2.setText("2");
        mCvLight3.setText("3");
        mCvLight4.setText("4");
        // Called before the switch listener exists, so no command is sent; the listener also skips
        // changes that are not user presses.
        mSwitchOnOff.setChecked(true);

        /**
         * 返回键
         */
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.backClick();
            }
        });
    }

    /**
     * 颜色改变时的回调函数
     */
    @Override
    public void onColorChange(int color) {
        // A wheel change is dropped with no feedback while no device is set, the channels are
        // switched off, or the device reports braking.
        if (carLightDevice == null || !carLightDevice.isAllChannelOnOff() || carLightDevice.isBraking())
            return;
        hideAllCheckIcon();
        // Check icons are cleared even when the switch is off and no command is sent.
        if (!mSwitchOnOff.isChecked())
            return;
        // Mode 0 is the color mode; updateChannelState reads a stored color only for channels
        // reported in mode 0.
        mCallBack.onModeAndColorChange(0, color);
        setDeviceColorByCmd(color);
    }

    @Override
    public void onClick(View v) {
        // The same guard covers every button handled here, so channel selection and the brightness
        // steps are also ignored while the lights are off or braking.
        if (carLightDevice == null || !carLightDevice.isAllChannelOnOff() || carLightDevice.isBraking())
            return;
        switch (v.getId()) {
            case R.id.civ_common_1:
                // Each swatch resolves its color resource and sends it to the selected channels,
                // animates the swatch, then reports mode 0 with that color to the activity.
                setDeviceColorByCmd(getResources().getColor(R.color.color_common_1));
                playAnimate(mCivCommon1);
                showOneCheckIcon(mIvCommon1Check, getResources().getColor(R.color.color_common_1));
                mCallBack.onModeAndColorChange(0, getResources().getColor(R.color.color_common_1));
                break;
            case R.id.civ_common_2:
                setDeviceColorByCmd(getResources().getColor(R.color.color_common_2));
                playAnimate(mCivCommon2);
                showOneCheckIcon(mIvCommon2Check, getResources().getColor(R.color.color_common_2));
                mCallBack.onModeAndColorChange(0, getResources().getColor(R.color.color_common_2));
                break;
            case R.id.civ_common_3:
                setDeviceColorByCmd(getResources().getColor(R.color.color_common_3));
                playAnimate(mCivCommon3);
                showOneCheckIcon(mIvCommon3Check, getResources().getColor(R.color.color_common_3));
                mCallBack.onModeAndColorChange(0, getResources().getColor(R.color.color_common_3));
                break;
            case R.id.civ_common_4:
                setDeviceColorByCmd(getResources().getColor(R.color.color_common_4));
                playAnimate(mCivCommon4);
                showOneCheckIcon(mIvCommon4Check, getResources().getColor(R.color.color_common_4));
                mCallBack.onModeAndColorChange(0, getResources().getColor(R.color.color_common_4));
                break;
            case R.id.civ_common_5:
                setDeviceColorByCmd(getResources().getColor(R.color.color_common_5));
                playAnimate(mCivCommon5);
                showOneCheckIcon(mIvCommon5Check, getResources().getColor(R.color.color_common_5));
                mCallBack.onModeAndColorChange(0, getResources().getColor(R.color.color_common_5));
                break;
            case R.id.civ_common_6:
                setDeviceColorByCmd(getResources().getColor(R.color.color_common_6));
                playAnimate(mCivCommon6);
                showOneCheckIcon(mIvCommon6Check, getResources().getColor(R.color.color_common_6));
                mCallBack.onModeAndColorChange(0, getResources().getColor(R.color.color_common_6));
                break;
            case R.id.cv_1:
                // Channel taps only notify the activity; the border change comes back through
                // channelChange.
                mCallBack.onChannelChange(1);
                break;
            case R.id.cv_2:
                mCallBack.onChannelChange(2);
                break;
            case R.id.cv_3:
                mCallBack.onChannelChange(3);
                break;
            case R.id.cv_4:
                mCallBack.onChannelChange(4);
                break;

            case R.id.add_bright_color:
                // Steps progress by one up to 128; with the +13 offset that is a device value of
                // 141 and a label of 110%.
                if (mSbBrightness.getProgress() < 128)
                    mSbBrightness.setProgress(mSbBrightness.getProgress() + 1);
                break;
            case R.id.reduce_bright_color:
                // Stops at 0, which still sends 13 to the device and shows 10%.
                if (mSbBrightness.getProgress() > 0)
                    mSbBrightness.setProgress(mSbBrightness.getProgress() - 1);
                break;
        }
    }

    /**
     * Injected from outside; while it is null every guarded handler returns early and the command
     * helpers show a not-connected toast.
     */
    public void setCarLightDevice(CarLightDevice carLightDevice) {
        this.carLightDevice = carLightDevice;
    }

    /***
     * 向设备发送颜色改变的指令
     * @param rgb
     */
    private void setDeviceColorByCmd(int rgb) {
        StringBuilder channelArr = getSelectedChannel();
        Log.d(TAG, "View发送指令" + channelArr + "颜色" + rgb);
        if (carLightDevice != null) {
            savePreColor(rgb);
            // Sends to whichever channels are bordered; with none bordered the flag string is
            // "0000".
            carLightDevice.setRGB(channelArr, rgb,null);
        } else {
            Toast.makeText(App.getApp(), "设备未连接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 调节设备的亮度
     * @param brightness
     */
    private void setDeviceBrightness(int brightness) {
        StringBuilder channelArr = getSelectedChannel();
        Log.d(TAG, "View发送指令" + channelArr + "亮度" + brightness);
        if (carLightDevice != null) {
            // Checks the on and braking state again because the seek bar listener calls this
            // without the guard used in onClick.
            if (carLightDevice.isAllChannelOnOff() && !carLightDevice.isBraking())
                carLightDevice.setBrightness(channelArr, brightness,null);
        } else {
            Toast.makeText(App.getApp(), "设备未连接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获得所有被选中的通道的通道数组
     */
    private StringBuilder getSelectedChannel() {
        // One flag per channel in fixed order 1 to 4; for example, with channels 1 and 3 bordered
        // the result is "1010".
        String c1 = "0";
        String c2 = "0";
        String c3 = "0";
        String c4 = "0";
        for (ChannelView item : channelViewList) {
            if (item.isBorderShow()) {
                switch (item.getText()) {
                    case "1":
                        c1 = "1";
                        break;
                    case "2":
                        c2 = "1";
                        break;
                    case "3":
                        c3 = "1";
                        break;
                    case "4":
                        c4 = "1";
                        break;

                }
            }
        }
        return new StringBuilder().append(c1).append(c2).append(c3).append(c4);
    }

    /**
     * 保存最后的颜色
     */
    private void savePreColor(int color) {
        preColor = color;
    }

    /**
     * 隐藏所有的常用颜色和经典颜色的选中icon
     */
    public void hideAllCheckIcon() {
        // Every check icon is hidden here; no code in this class makes one visible.
        mIvCommon1Check.setVisibility(View.INVISIBLE);
        mIvCommon2Check.setVisibility(View.INVISIBLE);
        mIvCommon3Check.setVisibility(View.INVISIBLE);
        mIvCommon4Check.setVisibility(View.INVISIBLE);
        mIvCommon5Check.setVisibility(View.INVISIBLE);
        mIvCommon6Check.setVisibility(View.INVISIBLE);
        mIvClassic1Check.setVisibility(View.INVISIBLE);
        mIvClassic2Check.setVisibility(View.INVISIBLE);
        mIvClassic3Check.setVisibility(View.INVISIBLE);
        mIvClassic4Check.setVisibility(View.INVISIBLE);
        mIvClassic5Check.setVisibility(View.INVISIBLE);
        mIvClassic6Check.setVisibility(View.INVISIBLE);
    }

    private void initListener() {
        mSbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "onProgressChanged1" + progress);
                setTextOfProgress(progress);
                // setDeviceBrightness also checks for null, but checking here as well skips its
                // not-connected toast.
                if (carLightDevice != null) {
                    // fromUser is not checked, so programmatic progress changes, such as those
                    // from updateSpeedAndBrightState, also send a brightness command.
                    setDeviceBrightness(progress + 13);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch");
                // Reports the raw progress to the activity 60 ms after the drag ends, without the
                // +13 offset used for the device command.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCallBack.onBrightnessChange(seekBar.getProgress());
                    }
                }, 60);
            }
        });

        /**
         * 点击开关状态发生改变
         */
        mSwitchOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "View开关改变为" + isChecked);
                hideAllCheckIcon();
                if (carLightDevice == null)
                    return;
                // isPressed is true only for a user touch, so setChecked calls from
                // updateSwitchState refresh the switch without sending a command.
                if (!mSwitchOnOff.isPressed())
                    return;
                // Updates the device's on flag first, since onClick and onColorChange read it
                // through isAllChannelOnOff, then sends the main switch command.
                carLightDevice.setAllChannelOnOff(isChecked);
                carLightDevice.setMainSwitch(isChecked,null);
            }
        });

        mClassicAdapter.setColorChangeListener(this);

        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the activity's filtered device list to the settings screen through a
                // Parcelable list extra.
                List<BluetoothDevice> deviceList = ((MainActivity) (requireActivity())).filteredDeviceList;
                Intent intent = new Intent(App.getApp(), SettingActivity.class);
                intent.putParcelableArrayListExtra("deviceList", (ArrayList<BluetoothDevice>) deviceList);
                startActivity(intent);
            }
        });

        onOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the device up from the connection bus by CarLightDevice.macAddress instead
                // of using the injected field, so this button works even before setCarLightDevice
                // is called.
                CarLightDevice carLightDevice = ((CarLightDevice) DeviceConnectedBus.getInstance(App.getApp()).getDevice(CarLightDevice.macAddress));
                if (carLightDevice == null)
                    return;
                // The button's selected state holds the on/off value; it is flipped first and then
                // used both for the activity update and the command.
                onOffBtn.setSelected(!onOffBtn.isSelected());
                ((MainActivity) (requireActivity())).updateSwitchChange(onOffBtn.isSelected());

                carLightDevice.setMainSwitch(onOffBtn.isSelected(),null);
            }
        });
    }

    /**
     * 将progress的进度转为百分比形式
     * @param progress
     */
    private void setTextOfProgress(int progress) {
        // Shows the device value (progress + 13) as a percentage of 128, truncated; for example
        // progress 115 gives 128 / 128, so 100%.
        brightProgressTV.setText((int) (((progress + 13) / 128f) * 100) + "%");
    }

    /**
     * 改变当前所选中通道的属性 --省略其中的某些属性
     * @param mode
     * @param color
     */
    public void changeModeAndColor(Integer mode, Integer color) {
        // Applies the mode to every bordered channel; color is optional, so a null color changes
        // only the mode and keeps the current inner color.
        for (ChannelView item : channelViewList) {
            if (item.isBorderShow()) {
                item.changeMode(mode);
                if (color != null) {
                    item.setInnerColor(color);
                }
            }
        }
    }

    /**
     * 改变当前所选中的通道
     * @param channel
     */
    public void channelChange(int channel) {
        // Calls changeBorderState on the matching channel view; values other than 1 to 4 are
        // ignored.
        switch (channel) {
            case 1:
                mCvLight1.changeBorderState();
                break;
            case 2:
                mCvLight2.changeBorderState();
                break;
            case 3:
                mCvLight3.changeBorderState();
                break;
            case 4:
                mCvLight4.changeBorderState();
                break;
        }
    }

    @Override
    public void updateSwitchState(boolean isOn) {
        // Does not trigger a device command, because the switch listener ignores changes without a
        // press.
        mSwitchOnOff.setChecked(isOn);
    }

    public void updateMicState(boolean isMicOn) {
        // The colour tab's layout has no light's-mic icon, so deviceMicIV stays unset and there is
        // nothing to mark.
        if (deviceMicIV != null) {
            deviceMicIV.setSelected(isMicOn);
        }
    }

    @Override
    public void updateSpeedAndBrightState(int speed, int brightness) {
        Log.d(TAG, "updateSpeedAndBrightState: "+brightness);
        // Reverses the +13 offset used when sending, so a device brightness of 65 puts the bar at
        // 52.
        mSbBrightness.setProgress(brightness - 13);
    }

    @Override
    public void updateChannelState(ArrayList<ChannelState> channels) {
        hideAllCheckIcon();
        // Matches each reported state to a channel view by name; reported names with no matching
        // view are skipped.
        for (ChannelState channelState : channels) {
            String stateName = channelState.getName();
            for (ChannelView item : channelViewList) {

                if (stateName.equals(item.getText())) {
                    if (channelState.getMode() == 0) {
                        item.changeMode(0);
                        Log.d(TAG, stateName + "~" + item.getText() + "状态中的原始颜色值--" + channelState.getColor());
                        // Only the first six characters are used, read as three two-character
                        // pairs for red, green and blue.
                        String colorFromDevice = channelState.getColor().substring(0, 6);
                        Log.d(TAG, "得到的color--" + colorFromDevice);
                        // Each pair is converted with sixteenStr2Ten and the result is doubled
                        // before colorFix is applied.
                        int r = (StringHexUtils.sixteenStr2Ten(colorFromDevice.substring(0, 2))) * 2;
                        int g = (StringHexUtils.sixteenStr2Ten(colorFromDevice.substring(2, 4))) * 2;
                        int b = (StringHexUtils.sixteenStr2Ten(colorFromDevice.substring(4, 6))) * 2;
                        // An all-zero color leaves this tile as it is; later channels still update.
                        if (r == 0 && g == 0 && b == 0)
                            continue;
                        item.setInnerColor(Color.rgb(colorFix(r), colorFix(g), colorFix(b)));
                    } else {
                        // Non-color modes are only passed on; no color is read for them.
                        item.changeMode(channelState.getMode());
                    }
                }
            }
        }
    }

    public void invisibleChannel(boolean invisible) {
        // A true argument hides the channel row and false shows it.
        if (invisible) {
            channelView.setVisibility(View.GONE);
        } else {
            channelView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 matches openColorSelector, and 17 is the result code this handler accepts
        // from the picker.
        if (requestCode == 2 && resultCode == 17) {
            // If the picker returns no color extra, 0xFFFFFF is used; it has a zero alpha byte.
            int selectedColor = data.getIntExtra("Picked_Color", 0xFFFFFF);
            // Relies on mClassicItemView and mPosition still holding the cell recorded in
            // onItemClick when the picker was opened.
            mClassicItemView.setColor(selectedColor);
            updateList(selectedColor);
        }
    }

    private void updateList(int color) {
        // Changes only memory; the color reaches preferences on the next onStop.
        mColorMap.put(mPosition, color);
    }

    @Override
    public void onItemClick(ColorTableItemView item, int position) {
        mClassicItemView = item;
        mPosition = position;
        // An empty cell opens the picker, and a filled cell sends its color to the selected
        // channels right away.
        if (!item.isFillColor) {
            openColorSelector(item, position);
        } else {
            setDeviceColorByCmd(item.getCurrentColor());
        }

    }

    private void openColorSelector(ColorTableItemView item, int position) {
        Intent intent = new Intent(App.getApp(), AddTableColorActivity.class);
        // Started from the fragment, so the result comes back to this class's onActivityResult
        // with request code 2.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onItemLongClick(ColorTableItemView item, int position) {
        item.deleteColor(position);
        // Removing the key makes the next saveColorList write "NaN" for this slot.
        mColorMap.remove(position);
    }

    private void hideRVIcon() {

    }

    private void showOneCheckIcon(View view, int color) {

    }
}
