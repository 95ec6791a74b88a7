/*
 * Drives a mode screen for a Bluetooth light device: a cycling wheel of named modes, brightness
 * and speed seek bars with step buttons, four numbered channel tiles, and settings and power
 * buttons. Each wheel label maps to a four-string command in colorCmdMap. Picking a label sends
 * that command, then the stored brightness, through CarLightDevice to the channels whose tile
 * border is shown. Seek bar values are offset into device units (brightness +13, speed +1) and
 * sent only when a device is set, isAllChannelOnOff is true and it is not braking. Tile taps and
 * finished drags are reported to MainActivity, while the public channelChange, changeModeAndColor
 * and update methods let outside code mirror device state onto the screen.
 */
package com.vellenia.ledcontrol.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.MainActivity;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.activity.SettingActivity;
import com.vellenia.ledcontrol.ble.CarLightDevice;
import com.vellenia.ledcontrol.model.ChannelState;
import com.vellenia.ledcontrol.utils.MapCompareUtil;
import com.vellenia.ledcontrol.view.channel.ChannelView;
import com.vellenia.ledcontrol.widget.ColorModeCycleWheelView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModeFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "CARLIGHT--ModeFrag:";
    /**
     * The four tiles in layout order; initView rebuilds the list. A tile counts as selected when
     * its border is shown, and its text "1" to "4" identifies the channel.
     */
    private List<ChannelView> channelViewList = new ArrayList<>();
    /**
     * Maps a wheel label to its command strings. [0] is the first setMode argument and [1] is a
     * type parsed as an int (1 or 2). [2] and [3] are two groups of four six-digit hex values.
     * LinkedHashMap keeps insertion order, which becomes the wheel's label order.
     */
    private Map<String, String[]> colorCmdMap = new LinkedHashMap<>();
    /**
     * Last brightness in device units (progress plus 13). It starts at 65 from the default
     * progress 52. It changes only when a brightness command is actually sent, and it is re-sent
     * after each wheel mode change.
     */
    private int brightness;
    /**
     * Set true by the first wheel selection, the one the wheel reports for its starting label. That
     * first selection sends nothing; only later ones send a mode.
     */
    private boolean firstSelectionDone = false;
    private ColorModeCycleWheelView mCwvModePicker;
    private ChannelView mCvLight1, mCvLight2, mCvLight3, mCvLight4;
    public SeekBar mSbSpeed, mSbBrightness;
    private ImageView reduceBrightIV, addBrightIV, reduceSpeedIV, addSpeedIV;
    private TextView brightProgressTV, speedProgressTV;
    private CarLightDevice carLightDevice;
    public Button settingBtn;
    public Button onOffBtn;
    private MainActivity mMainActivity;
    /**
     * Optional hook that fires on every wheel selection, including the first, before any device
     * checks.
     */
    private WheelScrollListener wheelScrollListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys are localized strings, and the wheel listener and updateCyclePosition match labels
        // on these exact strings.
        colorCmdMap.put(getString(R.string.tricolor_gradient), new String[]{"03", "01", "800000 008000 000080 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.seven_color_gradient), new String[]{"07", "01", "800000 804000 808000 008000", "008080 000080 500080 000000"});
        colorCmdMap.put(getString(R.string.red_gradient), new String[]{"01", "01", "800000 000000 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.green_gradient), new String[]{"01", "01", "008000 000000 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.blue_gradient), new String[]{"01", "01", "000080 000000 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.yellow_gradient), new String[]{"01", "01", "808000 000000 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.cyan_gradient), new String[]{"01", "01", "008080 000000 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.purple_gradient), new String[]{"01", "01", "500080 000000 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.white_gradient), new String[]{"01", "01", "808080 000000 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.red_green_gradient), new String[]{"02", "01", "800000 008000 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.red_blue_gradient), new String[]{"02", "01", "800000 000080 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.green_blue_gradient), new String[]{"02", "01", "008000 000080 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.tricolor_strobe), new String[]{"03", "02", "800000 008000 000080 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.seven_color_strobe), new String[]{"07", "02", "800000 804000 808000 008000", "008080 000080 500080 000000"});
        colorCmdMap.put(getString(R.string.red_strobe), new String[]{"01", "02", "800000 000000 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.green_strobe), new String[]{"01", "02", "008000 000000 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.blue_strobe), new String[]{"01", "02", "000080 000000 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.yellow_strobe), new String[]{"01", "02", "808000 000000 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.cyan_strobe), new String[]{"01", "02", "008080 000000 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.purple_strobe), new String[]{"01", "02", "500080 000000 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.white_strobe), new String[]{"01", "02", "808080 000000 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.red_green_strobe), new String[]{"02", "02", "800000 008000 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.red_blue_strobe), new String[]{"02", "02", "800000 000080 000000 000000", "000000 000000 000000 000000"});
        colorCmdMap.put(getString(R.string.green_blue_strobe), new String[]{"02", "02", "008000 000080 000000 000000", "000000 000000 000000 000000"});

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData and initListener use the fields that initView assigns, so initView must run
        // first.
        View v = inflater.inflate(R.layout.fragment_mode, container, false);
        initView(v);
        initData();
        initListener();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity; any other context throws ClassCastException here.
        mMainActivity = (MainActivity) context;
    }

    private void initView(View v) {
        mCwvModePicker = v.findViewById(R.id.cycle_wheel);
        mSbSpeed = v.findViewById(R.id.sb_speed);
        // These setProgress calls run before initListener attaches the seek bar listeners, so they
        // send nothing to the device.
        mSbSpeed.setProgress(2);
        mSbBrightness = v.findViewById(R.id.sb_light);
        // Brightness is shown as (progress + 13) / 128 percent, so the default 52 gives 65 / 128,
        // shown as 50%.
        mSbBrightness.setProgress(52);
        reduceBrightIV = v.findViewById(R.id.reduce_bright_mode);
        addBrightIV = v.findViewById(R.id.add_bright_mode);
        reduceSpeedIV = v.findViewById(R.id.reduce_speed_mode);
        addSpeedIV = v.findViewById(R.id.add_speed_mode);
        brightProgressTV = v.findViewById(R.id.bright_progress_mode);
        speedProgressTV = v.findViewById(R.id.speed_progress);
        mCvLight1 = v.findViewById(R.id.cv_1);
        mCvLight2 = v.findViewById(R.id.cv_2);
        mCvLight3 = v.findViewById(R.id.cv_3);
        mCvLight4 = v.findViewById(R.id.cv_4);
        // A view built again replaces the old tiles: the list is emptied first, and the contains
        // checks keep the same view from being listed twice.
        channelViewList.clear();
        if (!channelViewList.contains(mCvLight1)) {
            channelViewList.add(mCvLight1);
        }
        if (!channelViewList.contains(mCvLight2)) {
            channelViewList.add(mCvLight2);
        }
        if (!channelViewList.contains(mCvLight3)) {
            channelViewList.add(mCvLight3);
        }
        if (!channelViewList.contains(mCvLight4)) {
            channelViewList.add(mCvLight4);
        }
        mCvLight1.setOnClickListener(this);
        mCvLight2.setOnClickListener(this);
        mCvLight3.setOnClickListener(this);
        mCvLight4.setOnClickListener(this);
        reduceBrightIV.setOnClickListener(this);
        addBrightIV.setOnClickListener(this);
        reduceSpeedIV.setOnClickListener(this);
        addSpeedIV.setOnClickListener(this);
        setTextOfProgress(mSbBrightness.getProgress());
        // Speed progress 0 to 4 is shown as 1 to 5, so the default 2 shows 3.
        speedProgressTV.setText(String.valueOf(mSbSpeed.getProgress() + 1));
        mCvLight1.setText("1");
        mCvLight2.setText("2");
        mCvLight3.setText("3");
        mCvLight4.setText("4");

        settingBtn = v.findViewById(R.id.setting_btn);
        onOffBtn = v.findViewById(R.id.on_off_btn);
        // Uses the same +13 offset as the brightness listener, so the starting value is 65.
        brightness = mSbBrightness.getProgress() + 13;
    }

    private void initData() {
        Log.d("ColorMODE", "initData");
        List<String> colorModes = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : colorCmdMap.entrySet()) {
            colorModes.add(entry.getKey());
            Log.d(TAG, "initData: " + entry.getKey());
        }
        mCwvModePicker.setLabels(colorModes);
        mCwvModePicker.setLabelSelectColor(Color.GREEN);
        mCwvModePicker.setCycleEnable(true);
        // The wheel starts on the last label in map order.
        mCwvModePicker.setSelection(colorModes.size() - 1);
        try {
            mCwvModePicker.setWheelSize(7);
        } catch (ColorModeCycleWheelView.CycleWheelViewException e) {
            e.printStackTrace();
        }
        mCwvModePicker.setAlphaGradual(1.0f);
        mCwvModePicker.setDivider(Color.parseColor("#abcdef"), 2);
        mCwvModePicker.setSolid(Color.alpha(0), Color.alpha(0));
    }

    /**
     * Reverse lookup: MapCompareUtil finds the label whose command matches colorCmdArray, and the
     * wheel moves to it. If no label equals the returned key, the selection is left unchanged.
     */
    public void updateCyclePosition(String[] colorCmdArray) {
        for (int i = 0; i < colorCmdArray.length; i++) {
            Log.d(TAG, "setCyclePosition: " + colorCmdArray[i]);
        }
        String key = MapCompareUtil.getKey(colorCmdMap, colorCmdArray);
        List<String> labels = mCwvModePicker.getLabels();
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).equals(key)) {
                mCwvModePicker.setSelection(i);
                break;
            }
        }
    }

    public void onShow() {
        Log.d(TAG, "--切换事件--");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reduce_bright_mode:
                // Each step goes through setProgress, so the seek bar listener sends the new value
                // just as a drag would.
                if (mSbBrightness.getProgress() > 0) {
                    mSbBrightness.setProgress(mSbBrightness.getProgress() - 1);
                }
                break;
            case R.id.add_bright_mode:
                // This button stops at progress 128; at that value the label would read (128 + 13)
                // / 128, shown as 110%.
                if (mSbBrightness.getProgress() < 128) {
                    mSbBrightness.setProgress(mSbBrightness.getProgress() + 1);
                }
                break;
            case R.id.reduce_speed_mode:
                if (mSbSpeed.getProgress() > 0) {
                    mSbSpeed.setProgress(mSbSpeed.getProgress() - 1);
                }
                break;
            case R.id.add_speed_mode:
                // Stops at progress 4, which is speed 5 in device units.
                if (mSbSpeed.getProgress() < 4) {
                    mSbSpeed.setProgress(mSbSpeed.getProgress() + 1);
                }
                break;
            case R.id.cv_1:
                // Tile taps only pass the channel number to MainActivity. The tile's border is
                // changed through channelChange, not here.
                mMainActivity.onChannelChange(1);
                break;
            case R.id.cv_2:
                mMainActivity.onChannelChange(2);
                break;
            case R.id.cv_3:
                mMainActivity.onChannelChange(3);
                break;
            case R.id.cv_4:
                mMainActivity.onChannelChange(4);
                break;
            default:
                break;
        }
    }

    public interface  WheelScrollListener{
        void wheelScrollCallback();
    }

    /**
     * Changes the border state of tile no (1 to 4); other numbers are ignored. That border flag is
     * the selection that getSelectedChannel, setDeviceModeByCmd and changeModeAndColor read.
     */
    public void channelChange(int no) {
        switch (no) {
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
            default:
                break;
        }
    }

    private void initListener() {

        mCwvModePicker.setOnWheelItemSelectedListener(new ColorModeCycleWheelView.WheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, String label) {
                if (wheelScrollListener!=null){
                    wheelScrollListener.wheelScrollCallback();
                }
                // No device, channels off, or braking: nothing is sent.
                if (carLightDevice != null && carLightDevice.isAllChannelOnOff() && !carLightDevice.isBraking()) {
                    if (firstSelectionDone) {
                        // Labels are matched to map keys by string equality. Keys in a map are
                        // unique, so at most one entry sends.
                        for (Map.Entry<String, String[]> entry : colorCmdMap.entrySet()) {
                            if (label.equals(entry.getKey())) {
                                Log.d(TAG, "模式改变" + entry.getKey() + "亮度" + brightness);
                                setDeviceModeByCmd(entry.getValue());
                                // Brightness follows every mode command, using the stored value
                                // rather than reading the seek bar.
                                setDeviceBrightness(brightness);
                            }
                        }
                    }
                }
                // Set even when nothing could be sent, so the first selection is used up whether
                // or not a device was ready.
                firstSelectionDone = true;
            }
        });
        mSbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts to device units, so progress 52 becomes 65. fromUser is not checked, so
                // step buttons and updateSpeedAndBrightState also send through here.
                progress = progress + 13;
                Log.d(TAG, "亮度onProgressChanged   " + progress);
                // setTextOfProgress adds 13 itself, so it is given the raw progress.
                setTextOfProgress(progress - 13);
                if (carLightDevice != null) {
                    Log.d(TAG, "onProgressChanged: " + carLightDevice.isAllChannelOnOff());
                    Log.d(TAG, "onProgressChanged: " + carLightDevice.isBraking());
                    if (carLightDevice.isAllChannelOnOff() && !carLightDevice.isBraking()) {
                        // The stored brightness changes only here, when the value is actually
                        // sent.
                        brightness = progress;
                        setDeviceBrightness(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "亮度onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "亮度onStopTrackingTouch");
                // Reports the raw progress, without the +13 offset.
                mMainActivity.onBrightnessChange(seekBar.getProgress());
            }
        });
        mSbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label updates whether or not a device is set.
                speedProgressTV.setText(String.valueOf(progress + 1));
                if (carLightDevice != null) {
                    if (carLightDevice.isAllChannelOnOff() && !carLightDevice.isBraking()) {
                        // Device speed is progress + 1, so 0 to 4 becomes 1 to 5.
                        progress = progress + 1;
                        setDeviceSpeed(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "速度onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "速度onStopTrackingTouch");
                // When the bar is not pressed at this point, nothing is reported to MainActivity.
                if (!mSbSpeed.isPressed()) {
                    return;
                }
                ((MainActivity) requireActivity()).updateSpeedChange(seekBar.getProgress());
            }
        });
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list must be an ArrayList at runtime for this cast and extra.
                List<BluetoothDevice> deviceList = ((MainActivity) requireActivity()).filteredDeviceList;
                Intent intent = new Intent(App.getApp(), SettingActivity.class);
                intent.putParcelableArrayListExtra("deviceList", (ArrayList<BluetoothDevice>) deviceList);
                startActivity(intent);
            }
        });
        onOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the device from DeviceConnectedBus by CarLightDevice.macAddress instead
                // of using carLightDevice. When no device is found, the button does not toggle at
                // all.
                CarLightDevice device = (CarLightDevice) DeviceConnectedBus.getInstance(App.getApp()).getDevice(CarLightDevice.macAddress);
                if (device != null) {
                    // The button's selected state is the switch value. It is flipped first, so the
                    // activity and the device both get the new value.
                    onOffBtn.setSelected(!onOffBtn.isSelected());
                    ((MainActivity) requireActivity()).updateSwitchChange(onOffBtn.isSelected());
                    device.setMainSwitch(onOffBtn.isSelected(), null);
                }
            }
        });
    }

    private void setTextOfProgress(int progress) {
        // Float division, then truncation toward zero: progress 52 gives (int) (65 / 128f * 100) =
        // 50.
        brightProgressTV.setText((int) ((progress + 13) / 128f * 100) + "%");
    }

    /**
     * Until this is set, brightness, speed and wheel changes only update the screen.
     */
    public void setCarLightDevice(CarLightDevice carLightDevice) {
        this.carLightDevice = carLightDevice;
        Log.d(TAG, "setCarLightDevice: " + carLightDevice);
    }

    /**
     * colorCmd must have at least four entries, and colorCmd[1] must parse as an int, or parseInt
     * throws.
     */
    private void setDeviceModeByCmd(String[] colorCmd) {
        String number = colorCmd[0];
        String type = colorCmd[1];
        String colorA = colorCmd[2];
        String colorB = colorCmd[3];
        for (ChannelView channelView : channelViewList) {
            if (channelView.isBorderShow()) {
                // Notifies MainActivity once for each tile with a shown border, with type 1 or 2.
                // Any other type notifies nothing.
                if (Integer.parseInt(type) == 1) {
                    mMainActivity.onModeAndColorChange(1, null);
                } else if (Integer.parseInt(type) == 2) {
                    mMainActivity.onModeAndColorChange(2, null);
                }
            }
        }
        if (carLightDevice != null) {
            // The "07"/"01" pair, held by the seven_color_gradient entry, uses the int-array
            // overload of setMode with count 7 and eight values instead of the two string groups.
            if (number.equals("07") && type.equals("01")) {
                carLightDevice.setMode(getSelectedChannel(), 7, new int[]{0x800000, 0x804000, 0x808000, 0x008000, 0x008080, 0x000080, 0x500080, 0x000000}, "01", null);
            } else {
                carLightDevice.setMode(getSelectedChannel(), number, colorA, colorB, type, null);
            }
        } else {
            Toast.makeText(App.getApp(), "设备未连接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * progress is already in device units, because callers pass seek bar progress plus 13 or the
     * stored brightness.
     */
    private void setDeviceBrightness(int progress) {
        StringBuilder channel = getSelectedChannel();
        Log.d(TAG, "View发送指令" + channel + "亮度" + progress);
        if (carLightDevice != null) {
            carLightDevice.setBrightness(channel, progress, null);
        } else {
            Toast.makeText(App.getApp(), "设备未连接", Toast.LENGTH_SHORT).show();
        }
    }

    private void setDeviceSpeed(int progress) {
        StringBuilder channel = getSelectedChannel();
        Log.d(TAG, "View发送指令" + channel + "速度" + progress);
        if (carLightDevice != null) {
            carLightDevice.setSpeed(channel, progress, null);
        } else {
            Toast.makeText(App.getApp(), "设备未连接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a four-character mask, one character per channel 1 to 4, with '1' where that tile's
     * border is shown. Tiles 1 and 3 selected give "1010", and none selected gives "0000". Tiles
     * are matched by their text, not their list position.
     */
    private StringBuilder getSelectedChannel() {
        String a = "0", b = "0", c = "0", d = "0";
        for (ChannelView cv : channelViewList) {
            if (cv.isBorderShow()) {
                String channel = cv.getText();
                switch (channel) {
                    case "1":
                        a = "1";
                        break;
                    case "2":
                        b = "1";
                        break;
                    case "3":
                        c = "1";
                        break;
                    case "4":
                        d = "1";
                    default:
                        break;
                }
            }
        }
        StringBuilder channel = new StringBuilder();
        channel.append(a).append(b).append(c).append(d);
        return channel;
    }

    /**
     * Sets the mode on every tile with a shown border, and the fill color too when color is
     * non-null. Unselected tiles keep their current state.
     */
    public void changeModeAndColor(Integer mode, Integer color) {
        for (ChannelView channelView : channelViewList) {
            if (channelView.isBorderShow()) {
                channelView.changeMode(mode);
                if (color != null) {
                    channelView.setInnerColor(color);
                }
            }
        }
    }

    @Override
    public void updateSpeedAndBrightState(int speed, int brightness) {
        Log.d(TAG, "updateSpeedAndBrightState: "+brightness);
        mSbBrightness.setProgress(brightness - 13);
        mSbSpeed.setProgress(speed - 1);
    }

    @Override
    public void updateChannelState(ArrayList<ChannelState> channelList) {
        for (ChannelState channelState : channelList) {
            String channelNo = channelState.getName();
            for (ChannelView channelView : channelViewList) {
                if (channelNo.equals(channelView.getText())) {
                    if (channelState.getMode() == 0) {
                        channelView.changeMode(0);
                        String color = channelState.getColor().substring(0, 6);
                        int R = StringHexUtils.sixteenStr2Ten(color.substring(0, 2));
                        int G = StringHexUtils.sixteenStr2Ten(color.substring(2, 4));
                        int B = StringHexUtils.sixteenStr2Ten(color.substring(4, 6));
                        // Each component is doubled. For example, "402010" parses to 64, 32 and
                        // 16, which become 128, 64 and 32 before colorFix.
                        R = R * 2;
                        G = G * 2;
                        B = B * 2;
                        // An all-zero color leaves this tile as it is; later channels still update.
                        if (R == 0 && G == 0 && B == 0) {
                            continue;
                        }
                        R = colorFix(R);
                        G = colorFix(G);
                        B = colorFix(B);
                        channelView.setInnerColor(Color.rgb(R, G, B));
                    } else {
                        channelView.changeMode(channelState.getMode());
                    }
                }
            }
        }
    }

    public void invisibleChannel(boolean invisible) {
        // Uses INVISIBLE rather than GONE, so the tiles keep their space in the layout.
        if (invisible) {
            for (ChannelView cv : channelViewList) {
                cv.setVisibility(View.INVISIBLE);
            }
        } else {
            for (ChannelView cv : channelViewList) {
                cv.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Only one listener is kept: a later call replaces it, and null turns it off.
     */
    public void setWheelScrollListener(WheelScrollListener wheelScrollListener) {
        this.wheelScrollListener = wheelScrollListener;
    }
}
