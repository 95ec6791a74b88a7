/*
 * Drives the colour tab of the ambient-light screen. A colour wheel, six fixed colour tiles and a
 * 16-slot custom colour grid each send one colour to the AmbientCarLightDevice given through
 * setCarLightDevice, a seek bar sends brightness, and a button toggles the main switch. Most
 * writes are followed by a delayed queryState, and the reported state comes back through
 * updateUiState, updateSpeedAndBrightState and updateChannelState, which refresh the controls.
 * Custom colours live in mColorMap: they are loaded from preferences when the view is built and
 * written back in onStop. onAttach requires the host to be MainAmbientActivity.
 */
package com.vellenia.ledcontrol.ambient.fragment;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.ambient.activity.AmbientAddTableColorActivity;
import com.vellenia.ledcontrol.ambient.activity.AmbientSettingActivity;
import com.vellenia.ledcontrol.ambient.activity.MainAmbientActivity;
import com.vellenia.ledcontrol.ambient.adapter.AmbientClassicColorRVAdapter;
import com.vellenia.ledcontrol.ambient.ble.AmbientCarLightDevice;
import com.vellenia.ledcontrol.ambient.model.AmbientCarLightDeviceState;
import com.vellenia.ledcontrol.fragment.BaseFragment;
import com.vellenia.ledcontrol.model.ChannelState;
import com.vellenia.ledcontrol.utils.SharedPreferenceUtil;
import com.vellenia.ledcontrol.view.channel.ChannelView;
import com.vellenia.ledcontrol.widget.ColorTableItemView;
import com.vellenia.ledcontrol.widget.IOriginalColor;
import com.vellenia.ledcontrol.widget.SuperCircleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * 最外层颜色选择界面
 */
public class AmbientColorFragment extends BaseFragment implements SuperCircleView.OnColorChangedListener, View.OnClickListener, AmbientClassicColorRVAdapter.ColorChangeListener, IOriginalColor, SuperCircleView.OnColorUpChangedListener {
    public static final String TAG = "AmbientColorFragment:";
    /**
     * Target of colour and brightness commands. It is null until setCarLightDevice is called, and
     * while it is null the tile, grid and wheel handlers send nothing. The on/off button and the
     * queries after a drag or a wheel release instead look the device up in DeviceConnectedBus by
     * AmbientCarLightDevice.mBleAddress.
     */
    private AmbientCarLightDevice carLightDevice;
    private LinearLayout channelView;
    private TextView brightProgressTV;
    public SeekBar mSbBrightness;
    public Button settingBtn, onOffBtn;
    private ImageView addBrightIV, reduceBrightIV, deviceMicIV;
    private ColorTableItemView mClassicItemView;
    private RecyclerView mClassicColorRV;
    private AmbientClassicColorRVAdapter mClassicAdapter;
    private SharedPreferenceUtil sharedPreferenceUtil;
    private MainAmbientActivity mCallBack;
    private SuperCircleView superCircleView;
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
    /**
     * Channel tiles read by getSelectedChannel and updateChannelState, each matched by its text
     * "1" to "4".
     */
    private List<ChannelView> channelViewList = new ArrayList<>();

    /**
     * Custom grid colours keyed by slot 0 to 15, and the TreeMap keeps them in slot order. An
     * empty slot has no key, and saveColorList writes it out as the text "NaN".
     */
    private Map<Integer, Integer> mColorMap = new TreeMap<>();
    /**
     * Grid slot of the tile clicked last. onActivityResult stores the picked colour under it, so
     * it must be set before the picker opens.
     */
    private int mPosition;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch. Progress changes made from
     * code, such as device reports or clamping after release, therefore don't send brightness to
     * the device.
     */
    private boolean isOnTouch = false;
    private int preColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferenceUtil = new SharedPreferenceUtil(App.getApp());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ambient_color, container, false);

        initView(view);
        initListener();
        // Must run after initView, which creates the mClassicAdapter that recoverColor hands the
        // restored list to.
        recoverColor();
        return view;
    }

    @Override
    public void onStop() {
        // Persists the custom grid before the fragment stops, so recoverColor can restore it when
        // the view is built again.
        saveColorList();
        super.onStop();
    }

    private void playAnimate(View view) {
        AnimatorSet mAnimatorSet = new AnimatorSet();
        // Scales the view to 130% and back on both axes together over 360 ms.
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.3f, 1f);
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.3f, 1f);
        mAnimatorSet.playTogether(objectAnimatorX, objectAnimatorY);
        mAnimatorSet.setDuration(360);
        mAnimatorSet.start();
    }

    public void onShow() {
        Log.d("MyFragment", "切换=onShow");
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hard cast, so attaching to any other host activity throws ClassCastException. mCallBack
        // is used later for the back button and for brightness reports.
        mCallBack = (MainAmbientActivity) context;
        Log.d("MyFragment", "切换=onAttach");
    }

    private void saveColorList() {
        // Writes all 16 slots every time, so a slot cleared by a long click also overwrites its
        // old stored value.
        for(int i=0;i< 16;i++){
            if(mColorMap.containsKey(i)){
                sharedPreferenceUtil.saveData("color_list_color",""+i,""+String.valueOf(mColorMap.get(i)));
                Log.d(TAG, "saveColorList: "+i+"  "+String.valueOf(mColorMap.get(i)));
            }else{
                // An empty slot is stored as "NaN". Integer.valueOf in recoverColor rejects that
                // text, so the slot stays out of mColorMap.
                sharedPreferenceUtil.saveData("color_list_color",""+i,""+Double.NaN);
            }
        }
    }

    private void recoverColor() {
        List<String> temp = new ArrayList<>();
        for(int i=0;i< 16;i++){
            // The raw strings all go to the adapter, parsable or not, while only the numeric ones
            // enter mColorMap.
            String t = (String) sharedPreferenceUtil.getData("color_list_color",""+i,0);
            temp.add(t);
            try{
                // Non-numeric text such as "NaN" throws NumberFormatException, which is caught
                // here, so the slot stays empty.
                mColorMap.put(i,Integer.valueOf(t));
            }catch (Exception ignored){

            }
        }
        mClassicAdapter.recoverColor(temp);

    }


    private void initView(View view) {
        mSbBrightness = view.findViewById(R.id.sb_light);
        //滑动条调整范围为0-100 对应设备亮度范围：51-255
        mSbBrightness.setProgress(50);
        //原始控制模式圆
        superCircleView = view.findViewById(R.id.superCircleView);
        settingBtn = view.findViewById(R.id.setting_color);
        onOffBtn = view.findViewById(R.id.on_off_btn);
        reduceBrightIV = view.findViewById(R.id.reduce_bright_color);
        addBrightIV = view.findViewById(R.id.add_bright_color);
        brightProgressTV = view.findViewById(R.id.bright_progress_color);
        //初始化六宫格
        mClassicColorRV = view.findViewById(R.id.classic_color_rv);
        // Six columns per row for the custom colour grid.
        mClassicColorRV.setLayoutManager(new GridLayoutManager(App.getApp(), 6, GridLayoutManager.VERTICAL, false));
        mClassicAdapter = new AmbientClassicColorRVAdapter();
        mClassicColorRV.setAdapter(mClassicAdapter);

        channelView = view.findViewById(R.id.channelView);
        mCivCommon1 = view.findViewById(R.id.civ_common_1);
        mCivCommon2 = view.findViewById(R.id.civ_common_2);
        mCivCommon3 = view.findViewById(R.id.civ_common_3);
        mCivCommon4 = view.findViewById(R.id.civ_common_4);
        mCivCommon5 = view.findViewById(R.id.civ_common_5);
        mCivCommon6 = view.findViewById(R.id.civ_common_6);

        mIvCommon1Check = view.findViewById(R.id.iv_common1_check);
        mIvCommon2Check = view.findViewById(R.id.iv_common2_check);
        mIvCommon3Check = view.findViewById(R.id.iv_common3_check);
        mIvCommon4Check = view.findViewById(R.id.iv_common4_check);
        mIvCommon5Check = view.findViewById(R.id.iv_common5_check);
        mIvCommon6Check = view.findViewById(R.id.iv_common6_check);

        // All six fixed tiles share onClick, which tells them apart by view id.
        mCivCommon1.setOnClickListener(this);
        mCivCommon2.setOnClickListener(this);
        mCivCommon3.setOnClickListener(this);
        mCivCommon4.setOnClickListener(this);
        mCivCommon5.setOnClickListener(this);
        mCivCommon6.setOnClickListener(this);

        // onColorChange sends each colour the wheel reports, while onColorUpChange only schedules
        // a state query.
        superCircleView.setColorChangedListener(this);
        superCircleView.setColorUpChangedListener(this);

        // Shows the initial 50% before any device state arrives.
        setTextOfProgress(mSbBrightness.getProgress());

        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.backClick();
            }
        });
    }

    /**
     * 常用颜色选中效果
     */

    @Override
    public void onClick(View v) {
        Log.e(TAG, "===onClick: " + (carLightDevice == null));
        // With no device, a click does nothing: no colour, no animation and no query.
        if (carLightDevice != null) {
            switch (v.getId()) {
                case R.id.civ_common_1:
                    // Each tile sends its resource colour and pulses. setDeviceColorByCmd already
                    // schedules one state query, and a second is scheduled after the switch.
                    setDeviceColorByCmd(getResources().getColor(R.color.color_common_1));
                    playAnimate(mCivCommon1);
                    showOneCheckIcon(mIvCommon1Check, getResources().getColor(R.color.color_common_1));
                    break;
                case R.id.civ_common_2:
                    setDeviceColorByCmd(getResources().getColor(R.color.color_common_2));
                    playAnimate(mCivCommon2);
                    showOneCheckIcon(mIvCommon2Check, getResources().getColor(R.color.color_common_2));
                    break;
                case R.id.civ_common_3:
                    setDeviceColorByCmd(getResources().getColor(R.color.color_common_3));
                    playAnimate(mCivCommon3);
                    showOneCheckIcon(mIvCommon3Check, getResources().getColor(R.color.color_common_3));
                    break;
                case R.id.civ_common_4:
                    setDeviceColorByCmd(getResources().getColor(R.color.color_common_4));
                    playAnimate(mCivCommon4);
                    showOneCheckIcon(mIvCommon4Check, getResources().getColor(R.color.color_common_4));
                    break;
                case R.id.civ_common_5:
                    setDeviceColorByCmd(getResources().getColor(R.color.color_common_5));
                    playAnimate(mCivCommon5);
                    showOneCheckIcon(mIvCommon5Check, getResources().getColor(R.color.color_common_5));
                    break;
                case R.id.civ_common_6:
                    setDeviceColorByCmd(getResources().getColor(R.color.color_common_6));
                    playAnimate(mCivCommon6);
                    showOneCheckIcon(mIvCommon6Check, getResources().getColor(R.color.color_common_6));
                    break;

                default:
                    break;
            }
            // 延时100ms后查询设备状态
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Re-checks the field because it can be cleared during the 100 ms delay.
                    if (carLightDevice != null) {

                        carLightDevice.queryState(null);
                    }
                }
            }, 100);
        }
    }

    private void hideRVIcon() {
    }

    private void showOneCheckIcon(View checkView, int color) {
    }

    public void setCarLightDevice(AmbientCarLightDevice carLightDevice) {
        this.carLightDevice = carLightDevice;
    }

    /**
     * 通过多通道设备指令Cmd 设置的为连接设备的整体颜色
     */
    private void setDeviceColorByCmd(int color) {
        //获取选中的通道 如“1000”
        StringBuilder selChannel = getSelectedChannel();
        Log.d(TAG, "===View发送指令" + (carLightDevice == null));
        if (carLightDevice != null) {
            // The selected-channel string is only logged. The colour itself goes to the device
            // through setSingleColor with no channel argument.
            Log.d(TAG, "===View发送指令" + selChannel + "颜色" + color);

            savePreColor(color);
            carLightDevice.setSingleColor(color, null);
            // 延时100ms后查询设备状态
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (carLightDevice != null) {
                        carLightDevice.queryState(null);
                    }
                }
            }, 100);
        } else {
            // With no device the user sees a short toast, and no command or query is sent.
            Toast.makeText(App.getApp(), "设备未连接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 调节亮度
     */
    private void setDeviceBrightness(int progress) {
        // The channel string is only logged. progress is already on the device's 0-255 scale,
        // converted by the seek-bar listener.
        StringBuilder selChannel = getSelectedChannel();
        Log.d(TAG, "View发送指令" + selChannel + "亮度" + progress);
        if (carLightDevice != null) {
            carLightDevice.setBrightness(progress, null);
        } else {
            Toast.makeText(App.getApp(), "设备未连接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取选中的通道
     *
     * @return 选中的通道 如“1000”
     */
    private StringBuilder getSelectedChannel() {
        String channelOne = "0";
        String channelTwo = "0";
        String channelThree = "0";
        String channelFour = "0";
        // Each bordered tile sets its digit, so tiles "1" and "4" bordered give "1001". Text other
        // than "1" to "4" is ignored, and no bordered tile gives "0000".
        for (ChannelView channelView : channelViewList) {
            if (channelView.isBorderShow()) {
                switch (channelView.getText()) {
                    case "1":
                        channelOne = "1";
                        break;
                    case "2":
                        channelTwo = "1";
                        break;
                    case "3":
                        channelThree = "1";
                        break;
                    case "4":
                        channelFour = "1";
                        break;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(channelOne)
                .append(channelTwo)
                .append(channelThree)
                .append(channelFour);
        return sb;
    }

    private void savePreColor(int color) {
        this.preColor = color;
    }


    /**
     * Runs before a wheel colour is sent and on every channel-state report.
     */
    public void hideAllCheckIcon() {
        mIvCommon1Check.setVisibility(View.INVISIBLE);
        mIvCommon2Check.setVisibility(View.INVISIBLE);
        mIvCommon3Check.setVisibility(View.INVISIBLE);
        mIvCommon4Check.setVisibility(View.INVISIBLE);
        mIvCommon5Check.setVisibility(View.INVISIBLE);
        mIvCommon6Check.setVisibility(View.INVISIBLE);
    }

    /**
     * 监听并设置各种事件监听
     */
    private void initListener() {
        mSbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "===onProgressChanged1: " + progress);
                setTextOfProgress(progress);

                // Only a user drag sends brightness; a change made from code just updates the
                // label.
                if (isOnTouch) {

                    // A value below 20 is not sent. The bar snaps back to 20, which re-enters this
                    // callback with 20 while still touching, and 20 is sent instead.
                    if (progress >= 20) {
                        // The percent is scaled by 255/100 and rounded, so 100 becomes 255 and 20
                        // becomes 51.
                        if (carLightDevice != null) {
                            // 0-100对应0-255
                            int changed = (int) Math.round(255 / 100d * progress);
                            Log.e(TAG, "onProgressChanged:  progress: " + progress + ":" + changed + " :  " + (int) (255 / 100d * progress));
                            setDeviceBrightness(changed);
                        }
                    } else {
                        mSbBrightness.setProgress(20);
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStartTrackingTouch");
                // Set before the drag's first progress change, so that change is sent.
                isOnTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch");

                // Runs only if a drag started here; the flag is cleared afterwards either way.
                if (isOnTouch) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After 60 ms the final percent goes to the activity, or a value under
                            // 20 is clamped instead. isOnTouch is false by then, so the clamp
                            // sends nothing to the device.
                            if (seekBar.getProgress() >= 20) {
                                mCallBack.onBrightnessChange(seekBar.getProgress());
                            } else {
                                mSbBrightness.setProgress(20);
                            }
                        }
                    }, 60);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // At 120 ms, after the report above, the device fetched from the bus
                            // is asked for its state. If no device is found, no query is made.
                            final AmbientCarLightDevice device = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.getApp())
                                    .getDevice(AmbientCarLightDevice.mBleAddress);

                            if (device != null) {
                                device.queryState(null);
                            }
                        }
                    }, 120);

                }
                // Cleared at once, before either delayed task runs.
                isOnTouch = false;

            }

        });

        mClassicAdapter.setColorChangeListener(this);

        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requireNonNull throws if the fragment has no activity. The activity's filtered
                // list is cast to ArrayList as putParcelableArrayListExtra requires.
                List<BluetoothDevice> mDeviceList = Objects.requireNonNull(((MainAmbientActivity)AmbientColorFragment.this.getActivity())).filteredDeviceList;
                Intent intent = new Intent(App.getApp(), AmbientSettingActivity.class);
                intent.putParcelableArrayListExtra("deviceList", (ArrayList<BluetoothDevice>) mDeviceList);
                startActivity(intent);
            }
        });
        onOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the bus lookup, not the carLightDevice field; with no device the click does
                // nothing.
                final AmbientCarLightDevice carLightDevice = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.getApp())
                        .getDevice(AmbientCarLightDevice.mBleAddress);

                if (carLightDevice != null) {
                    // The new state inverts the last reported mainSwitch in the shared state, not
                    // the button's own selection. For example, a reported on state gives selected
                    // false and an off command.
                    onOffBtn.setSelected(!AmbientCarLightDeviceState.getInstance().mainSwitch);
                    ((MainAmbientActivity) requireActivity()).updateSwitchChange(onOffBtn.isSelected());
                    carLightDevice.setMainSwitch(onOffBtn.isSelected(), null);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            carLightDevice.queryState(null);
                        }
                    }, 100);
                }

            }
        });
    }

    /**
     * 更新显示亮度信息
     *
     * @param progress 亮度百分比
     */
    private void setTextOfProgress(int progress) {
        brightProgressTV.setText(progress + "%");
    }

    public void updateMicState(boolean mic) {
        // The colour tab's layout has no light's-mic icon, so deviceMicIV stays unset and there is
        // nothing to mark.
        if (deviceMicIV != null) {
            deviceMicIV.setSelected(mic);
        }
    }

    @Override
    public void updateSpeedAndBrightState(int speed, int bright) {
        Log.d(TAG, "===updateSpeedAndBrightState: " + bright);
        // Setting progress from code fires onProgressChanged, which updates the label but sends
        // nothing outside a drag. speed is not used here.
        mSbBrightness.setProgress(bright);
    }

    @Override
    public void updateChannelState(ArrayList<ChannelState> channelStates) {
        // Fixed-tile check marks are cleared on every report.
        hideAllCheckIcon();
        for (ChannelState channelState : channelStates) {
            String channel = channelState.getName();
            //遍历设备各个状态 如（“1001”）
            for (ChannelView view : channelViewList) {
                // States are matched to tiles by name, and a state with no matching tile is
                // ignored.
                if (channel.equals(view.getText())) {
                    if (channelState.getMode() == 0) {
                        // 静态模式
                        view.changeMode(0);
                        Log.d(TAG, channel + "~" + view.getText() + "状态中的原始颜色值--" + channelState.getColor());
                        //状态中的原始颜色值--01050f01
                        String hexString = channelState.getColor().substring(0, 6);
                        Log.d(TAG, "得到的color--" + hexString);

                        String red1 = hexString.substring(0, 2);
                        String green1 = hexString.substring(2, 4);
                        String blue1 = hexString.substring(4, 6);
                        // Each byte is doubled: "01050f" gives 1, 5, 15, then 2, 10, 30 before
                        // colorFix.
                        int red = StringHexUtils.sixteenStr2Ten(red1)*2;
                        int green = StringHexUtils.sixteenStr2Ten(green1)*2;
                        int blue = StringHexUtils.sixteenStr2Ten(blue1)*2;
                        // An all-zero color is skipped; the tile keeps its color and later channel
                        // states in the list are still applied.
                        if (red == 0 && green == 0 && blue == 0) {
                            //为全0时跳过，不更新颜色
                            continue;
                        } else {
                            view.setInnerColor(Color.rgb(colorFix(red), colorFix(green), colorFix(blue)));
                        }
                    } else {
                        // Any non-zero mode is passed to the tile unchanged, and no colour is
                        // read.
                        view.changeMode(channelState.getMode());
                    }
                }
            }
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 is the picker started by openColorSelector. Only result code 17 carries a
        // colour, which defaults to 0xffffff if the extra is missing.
        if (requestCode == 2) {
            //选完颜色之后
            if (resultCode == 17) {
                int color = data.getIntExtra("Picked_Color", 0xffffff);
                // mClassicItemView and mPosition were stored by onItemClick before the picker
                // opened.
                mClassicItemView.setColor(color);
                updateList(color);
            }
        }
    }

    private void updateList(int color) {
        mColorMap.put(mPosition,color);
    }

    @Override
    public void updateUiState(AmbientCarLightDeviceState state) {
        super.updateUiState(state);
        // Keeps the on/off button matched to the device's reported main switch.
        onOffBtn.setSelected(state.mainSwitch);
    }

    private void openColorSelector(ColorTableItemView colorTableItemView, int position) {
        Intent intent = new Intent(App.getApp(), AmbientAddTableColorActivity.class);
        // Request code 2 is matched in onActivityResult. The tile and position are not sent with
        // the intent, because onItemClick already stored them.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onItemClick(ColorTableItemView colorTableItemView, int position) {
        // Stored first, because the picker result arrives later in onActivityResult and needs this
        // tile and slot.
        mClassicItemView = colorTableItemView;
        mPosition  = position;
        // An empty tile opens the colour picker, and a filled one sends its colour straight to the
        // device.
        if (!colorTableItemView.isFillColor) {
            openColorSelector(colorTableItemView,position);
        } else {
            setDeviceColorByCmd(colorTableItemView.getCurrentColor());
        }
    }

    @Override
    public void onItemLongClick(ColorTableItemView colorTableItemView, int position) {
        // Removing the slot from mColorMap makes the next saveColorList store it as empty.
        colorTableItemView.deleteColor(position);
        mColorMap.remove(position);
    }

    @Override
    public void onColorChange(int color) {
        // Wheel colours are ignored until a device is set. Otherwise the fixed-tile check marks
        // are cleared and the colour is sent.
        if (carLightDevice != null) {
            hideAllCheckIcon();
            setDeviceColorByCmd(color);
        }

    }

    @Override
    public void onColorUpChange(boolean colorUp) {
        // Only a true flag schedules a state query, which runs 100 ms later through the device
        // found in the bus.
        if (colorUp) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    AmbientCarLightDevice ambientCarLightDevice = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.mApp).getDevice(AmbientCarLightDevice.mBleAddress);
                    if (ambientCarLightDevice != null) {
                        ambientCarLightDevice.queryState(null);
                    }
                }
            }, 100);

        }

    }
}
