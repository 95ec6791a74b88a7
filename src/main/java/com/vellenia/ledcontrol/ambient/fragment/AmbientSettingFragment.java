/*
 * Drives one screen that configures an ambient car light over BLE. The screen has a 16-slot color
 * table, four direction choices, a radio group of animation modes, brightness and speed seek bars,
 * and a power button. Each user action looks up the connected device through DeviceConnectedBus
 * and sends one command, and most actions then post a delayed queryState on a Handler so the
 * device reports its state back. The color slots live in mColorMap; they are loaded from shared
 * preferences when the view is built and written back in onStop. Direction, brightness, speed and
 * color width come from the shared AmbientCarLightDeviceState singleton, and both sendMode
 * variants pass them into setScanMode.
 */
package com.vellenia.ledcontrol.ambient.fragment;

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
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.ambient.activity.AmbientAddTableColorActivity;
import com.vellenia.ledcontrol.ambient.activity.AmbientSettingActivity;
import com.vellenia.ledcontrol.ambient.activity.MainAmbientActivity;
import com.vellenia.ledcontrol.ambient.adapter.AmbientColorTableAdapter;
import com.vellenia.ledcontrol.ambient.ble.AmbientCarLightDevice;
import com.vellenia.ledcontrol.ambient.model.AmbientCarLightDeviceState;
import com.vellenia.ledcontrol.fragment.BaseFragment;
import com.vellenia.ledcontrol.utils.SharedPreferenceUtil;
import com.vellenia.ledcontrol.widget.ColorTableItemView;
import com.vellenia.ledcontrol.widget.IOriginalColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Registers itself as the tap and long-press listener of the color table adapter. It implements
 * ColorModes to reach the mode constants, such as JUMP_Mode, that the radio group assigns.
 */
public class AmbientSettingFragment extends BaseFragment implements AmbientColorTableAdapter.ChangeColorListener, IOriginalColor, AmbientCarLightDevice.ColorModes {
    private static final String TAG = "SettingFragment";

    public SeekBar brightSB;
    public SeekBar speedSB;
    public Button settingBtn;
    public Button onOffBtn;
    private ImageView reduceSpeedIV;
    private ImageView addSpeedIV;
    private TextView brightTV;
    private TextView speedTV;
    private RadioGroup modeRG;
    private RecyclerView colorTableRV;
    private AmbientColorTableAdapter colorTableAdapter;
    private SharedPreferenceUtil sharedPreferenceUtil;
    /**
     * The cell and slot of the last tap, kept so that onActivityResult knows which cell and map
     * key a picked color belongs to.
     */
    ColorTableItemView mColorTableItemView;
    int mPosition;
    /**
     * Maps slot index 0 to 15 to an ARGB color; an empty slot has no key at all. Every reader
     * walks the indices 0 to 15 directly.
     */
    private final Map<Integer, Integer> mColorMap = new TreeMap<>();
    //移动方式，默认与 set_jump 对应
    private int mode = JUMP_Mode;
    private ImageView mImgRight;
    private ImageView mImgLeft;
    private ImageView mImgRetinue;
    private ImageView mImgCenter;
    private ImageView mShowImage;
    private List<ImageView> mImageViewList = new ArrayList<ImageView>();
    private LinearLayout mOrientationRight;
    private LinearLayout mOrientationLeft;
    private LinearLayout mOrientationRetinue;
    private LinearLayout mOrientationCenter;
    private AmbientCarLightDeviceState mLightDeviceState;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch of either seek bar, and
     * shared by both. It separates user drags from setProgress calls made in code, which must not
     * send commands.
     */
    private boolean isOnTouch = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onCreateView calls recoverColor, which reads through this helper.
        sharedPreferenceUtil = new SharedPreferenceUtil(App.mApp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ambient_setting, container, false);
        // initView must run first. It creates colorTableAdapter, which recoverColor fills, and it
        // checks the default radio button before initListener attaches the listener, so that first
        // check sends nothing to the device.
        initView(rootView);
        initListener();
        recoverColor();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLightDeviceState = AmbientCarLightDeviceState.getInstance();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Persists the slots each time the screen stops, so colors picked or deleted since the
        // last load survive.
        saveColorList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 退出 后保存颜色列表
     */
    private void saveColorList() {
        Log.d(TAG, "saveColorList1231: "+mColorMap.entrySet().toString());
        // Writes all 16 slots every time, and an empty slot gets the text NaN. A deleted color
        // therefore overwrites whatever value that slot held before.
        for (int i = 0; i < 16; i++) {
            if (mColorMap.containsKey(i)) {
                sharedPreferenceUtil.saveData("color_list_setting", i + "", mColorMap.get(i) + "");
            } else {
                sharedPreferenceUtil.saveData("color_list_setting", i + "", "NaN");
            }
        }
    }

    /**
     * 恢复含有颜色的list
     */
    private void recoverColor() {
        List<String> colors = new ArrayList<String>();
        for (int i = 0; i < 16; i++) {
            // Each slot is read back as text. Integer.valueOf throws on NaN, and the exception is
            // swallowed, so that slot stays out of mColorMap while its raw text still goes into
            // colors for the adapter.
            String color = (String) sharedPreferenceUtil.getData("color_list_setting", i + "", 0);
            colors.add(color);
            try {
                mColorMap.put(i, Integer.valueOf(color));
            } catch (Exception e) {
            }
        }
        Log.d(TAG, "recoverColor: "+mColorMap.entrySet().toString());

        // Runs only when not one of the 16 stored slots parsed as a number, for example when
        // nothing has been saved yet; eight default colors are then seeded into both the list and
        // the map.
        if (mColorMap.size() < 1) {
            // The eight defaults replace slots 0 to 7 in place, so the list passed to the adapter
            // keeps its 16 entries and each position matches its map key.
            colors.remove(0);
            colors.add(0, String.valueOf(Color.RED));
            colors.set(1, String.valueOf(Color.GREEN));
            colors.set(2, String.valueOf(Color.BLUE));
            colors.set(3, String.valueOf(Color.YELLOW));
            colors.set(4, String.valueOf(Color.CYAN));
            colors.set(5, String.valueOf(Color.MAGENTA));
            colors.set(6, String.valueOf(Color.WHITE));
            colors.set(7, String.valueOf(Color.argb(255,255,192,0)));
            mColorMap.put(0, Color.RED);
            mColorMap.put(1, Color.GREEN);
            mColorMap.put(2, Color.BLUE);
            mColorMap.put(3, Color.YELLOW);
            mColorMap.put(4, Color.CYAN);
            mColorMap.put(5, Color.MAGENTA);
            mColorMap.put(6, Color.WHITE);
            mColorMap.put(7, Color.argb(255,255,192,0));
        }
        Log.d(TAG, "recoverColor: "+mColorMap.entrySet().toString());
        // The adapter receives all 16 entries, including the unparsed ones, and draws the grid
        // from them.
        colorTableAdapter.recoverColor(colors);
    }

    private void initView(View rootView) {
        mOrientationRight = rootView.findViewById(R.id.ll_orientation_right);
        mOrientationLeft = rootView.findViewById(R.id.ll_orientation_left);
        mOrientationRetinue = rootView.findViewById(R.id.ll_orientation_retinue);
        mOrientationCenter = rootView.findViewById(R.id.ll_orientation_center);
        mImgRight = rootView.findViewById(R.id.iv_orientation_right);
        mImgLeft = rootView.findViewById(R.id.iv_orientation_left);
        mImgRetinue = rootView.findViewById(R.id.iv_orientation_retinue);
        mImgCenter = rootView.findViewById(R.id.iv_orientation_center);
        mImageViewList.add(mImgRight);
        mImageViewList.add(mImgLeft);
        mImageViewList.add(mImgRetinue);
        mImageViewList.add(mImgCenter);
        modeRG = rootView.findViewById(R.id.custom_mode_group);
        this.speedSB = rootView.findViewById(R.id.sb_speed);
        // The arrow buttons keep speed between 1 and 5; 3 is the value shown before any device
        // state arrives.
        speedSB.setProgress(3);
        this.brightSB = rootView.findViewById(R.id.sb_light);
        // Brightness is a percentage: the label adds a % sign and the commands scale it by 2.55.
        brightSB.setProgress(50);
        colorTableRV = rootView.findViewById(R.id.color_table_RV);
        // The grid has four columns, and vertical scrolling is turned off so the grid never
        // scrolls by itself.
        GridLayoutManager layoutManager = new GridLayoutManager(App.mApp, 4, RecyclerView.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        colorTableRV.setLayoutManager(layoutManager);
        // Starts with no data; recoverColor supplies the 16 entries right after initView returns.
        colorTableAdapter = new AmbientColorTableAdapter(null);
        colorTableRV.setAdapter(colorTableAdapter);
        colorTableAdapter.setChangeColorListener(this);
        speedTV = rootView.findViewById(R.id.speed_progress);

        brightTV = rootView.findViewById(R.id.bright_progress_mode);
        settingBtn = (Button) rootView.findViewById(R.id.setting_btn);
        onOffBtn = (Button) rootView.findViewById(R.id.on_off_btn);
        reduceSpeedIV = rootView.findViewById(R.id.reduce_speed_mode);
        addSpeedIV = rootView.findViewById(R.id.add_speed_mode);
        reduceSpeedIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowers speed by one but never below 1. setProgress alone sends nothing because
                // isOnTouch is false, so the command is sent here exactly once.
                if (speedSB.getProgress() > 1) {
                    speedSB.setProgress(speedSB.getProgress() - 1);
                    AmbientCarLightDevice ambientCarLightDevice = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.mApp).getDevice(AmbientCarLightDevice.mBleAddress);
                    if (ambientCarLightDevice != null) {
                        ambientCarLightDevice.setSpeed(speedSB.getProgress(), null);
                    }
                }
            }
        });
        addSpeedIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raises speed by one but never above 5. For the same reason as the minus button,
                // the command is sent here rather than from the seek bar listener.
                if (speedSB.getProgress() < 5) {
                    speedSB.setProgress(speedSB.getProgress() + 1);
                    AmbientCarLightDevice ambientCarLightDevice = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.mApp).getDevice(AmbientCarLightDevice.mBleAddress);
                    if (ambientCarLightDevice != null) {
                        ambientCarLightDevice.setSpeed(speedSB.getProgress(), null);
                    }

                }
            }
        });
        setTextOfProgress(brightSB.getProgress());
        speedTV.setText(speedSB.getProgress() + "");
        // Only highlights the right-hand image. The shared direction value is not changed here.
        orientationSelect(mImgRight);
        // The checked-change listener is attached later in initListener, so this default selection
        // does not reach the device.
        modeRG.check(R.id.set_jump);
    }

    private void initListener() {
        mOrientationRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when the shared direction differs, so tapping the active direction
                // sends nothing. Right, left, retinue and center map to direction codes 1, 2, 3
                // and 4.
                if (AmbientCarLightDeviceState.getInstance().direction != 1) {
                    orientationSelect(mImgRight);
                    sendMode(1);
                }
            }
        });
        mOrientationLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AmbientCarLightDeviceState.getInstance().direction != 2) {
                    orientationSelect(mImgLeft);
                    sendMode(2);
                }
            }
        });
        mOrientationRetinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AmbientCarLightDeviceState.getInstance().direction != 3) {
                    orientationSelect(mImgRetinue);
                    sendMode(3);
                }
            }
        });
        mOrientationCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AmbientCarLightDeviceState.getInstance().direction != 4) {
                    orientationSelect(mImgCenter);
                    sendMode(4);
                }
            }
        });
        speedSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedTV.setText(progress + "");
                // Only drags send live speed commands; updates from updateSpeedAndBrightState or
                // the arrow buttons only refresh the label.
                if (isOnTouch) {
                    sendSpeedCmd(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isOnTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the activity is told the speed first. The final value is then sent
                // again after 60 ms and the state queried after 120 ms, so the query follows the
                // last speed command.
                if (isOnTouch) {
                    ((MainAmbientActivity) getActivity()).updateSpeedChange(seekBar.getProgress());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendSpeedCmd(seekBar.getProgress());
                        }
                    }, 60);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AmbientCarLightDevice ambientCarLightDevice = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.mApp).getDevice(AmbientCarLightDevice.mBleAddress);
                            if (ambientCarLightDevice != null) {
                                ambientCarLightDevice.queryState(null);
                            }
                        }
                    }, 120);

                }
                // Reset on every release so that later programmatic progress changes stay silent.
                isOnTouch = false;
            }
        });
        brightSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTextOfProgress(progress);
                if (isOnTouch) {
                    // During a drag, a value below 20 snaps the bar back to 20. That call
                    // re-enters this method with 20 and sends it. A value of 20 or more is scaled
                    // to 0 to 255: 50 gives Math.round(127.5) = 128, and 20 gives 51.
                    if (progress >= 20) {
                        int target = (int) Math.round(progress * 2.55);
                        sendBrightCmd(target);
                    } else {
                        brightSB.setProgress(20);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isOnTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isOnTouch) {
                    // The activity hears about the new brightness only at 20 or above, which
                    // matches the floor enforced while dragging.
                    if (seekBar.getProgress() >= 20) {
                        ((MainAmbientActivity) requireActivity()).onBrightnessChange(seekBar.getProgress());
                    }
                    // The state is queried 60 ms after release, once the last brightness command
                    // has gone out.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AmbientCarLightDevice ambientCarLightDevice = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.getApp()).getDevice(AmbientCarLightDevice.mBleAddress);
                            if (ambientCarLightDevice != null) {
                                ambientCarLightDevice.queryState(null);
                            }
                        }
                    }, 60);
                }
                isOnTouch = false;
            }
        });
        modeRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // An id outside the four cases leaves mode unchanged, but sendMode still runs and
                // resends the current setup.
                switch (checkedId) {
                    case R.id.set_flash: {
                        mode = FLASH_Mode;
                        break;
                    }
                    case R.id.set_jump: {
                        mode = JUMP_Mode;
                        break;
                    }
                    case R.id.set_gradient: {
                        mode = GRADIENT_Mode;
                        break;
                    }
                    case R.id.set_breath: {
                        mode = BREATH_MODE;
                        break;
                    }
                    default:
                        break;
                }
                sendMode();
            }
        });
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainAmbientActivity mainAmbientActivity = (MainAmbientActivity) requireActivity();
                // The activity's filtered device list is passed as the deviceList extra. The cast
                // requires that list to be an ArrayList.
                List<BluetoothDevice> filteredDeviceList = mainAmbientActivity.filteredDeviceList;
                Intent intent = new Intent(App.mApp, AmbientSettingActivity.class);
                intent.putParcelableArrayListExtra("deviceList", (ArrayList<BluetoothDevice>) filteredDeviceList);
                startActivity(intent);
            }
        });
        onOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AmbientCarLightDevice ambientCarLightDevice = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.mApp).getDevice(AmbientCarLightDevice.mBleAddress);
                if (ambientCarLightDevice != null) {
                    // The new state is the inverse of the shared mainSwitch, not of the button's
                    // own selection, so the button follows the device state that updateUiState
                    // last applied.
                    onOffBtn.setSelected(!AmbientCarLightDeviceState.getInstance().mainSwitch);
                    ((MainAmbientActivity) requireActivity()).updateSwitchChange(onOffBtn.isSelected());
                    ambientCarLightDevice.setMainSwitch(onOffBtn.isSelected(), null);
                    // The state is queried 100 ms after the switch command so the shared state
                    // reflects the change.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ambientCarLightDevice.queryState(null);
                        }
                    }, 100);

                }
            }
        });

    }

    /**
     * Sends the full scan setup with a new direction. The direction is stored in the shared state
     * first so later sendMode() calls reuse it. Colors come from getColors in slot order,
     * brightness is scaled from percent to 0 to 255, and speed and color width come from the
     * shared state. Nothing is sent or stored without a connected device.
     */
    private void sendMode(int direction) {
        AmbientCarLightDevice ambientCarLightDevice = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.mApp).getDevice(AmbientCarLightDevice.mBleAddress);
        if (ambientCarLightDevice != null) {
            List<Integer> colors = new ArrayList<Integer>(getColors().length);
            for (int color : getColors()) {
                colors.add(color);
            }
            AmbientCarLightDeviceState.getInstance().direction = direction;
            Log.e(TAG, "===sendMode: " + mode + " colors: " + colors.size() + " direction: " + direction + " brightness: " + AmbientCarLightDeviceState.getInstance().brightness + " speed: " + AmbientCarLightDeviceState.getInstance().speed);
            ambientCarLightDevice.setScanMode(mode, colors, direction, AmbientCarLightDeviceState.getInstance().colorWidth, (int) Math.round(AmbientCarLightDeviceState.getInstance().brightness * 2.55), AmbientCarLightDeviceState.getInstance().speed, null);
            // The state is queried 240 ms after setScanMode.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ambientCarLightDevice != null) {
                        ambientCarLightDevice.queryState(null);
                    }
                }
            }, 240);
        }
    }

    /**
     * Highlights exactly one of the four direction images. Passing the image already shown
     * recurses with null, which clears all four and leaves none shown.
     */
    private void orientationSelect(ImageView select) {
        if (select != null) {
            if (mShowImage != null && mShowImage == select) {
                orientationSelect(null);
            } else {
                mShowImage = select;
                for (ImageView image : mImageViewList) {
                    image.setSelected(image == select);
                }
            }
        } else {
            if (mShowImage != null) {
                mShowImage = null;
            }
            for (ImageView image : mImageViewList) {
                image.setSelected(false);
            }
        }
    }

    private void setTextOfProgress(int progress) {
        this.brightTV.setText(progress + "%");
    }

    private void sendColorArray() {
        AmbientCarLightDevice ambientCarLightDevice = ((MainAmbientActivity) requireActivity()).mAmbientCarLightDevice;
    }

    /**
     * Resends the scan setup with the direction already held in the shared state. It runs after a
     * mode change and after the color picker returns.
     */
    private void sendMode() {
        AmbientCarLightDevice ambientCarLightDevice = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.mApp).getDevice(AmbientCarLightDevice.mBleAddress);
        List<Integer> colorList = getColorList();
        if (ambientCarLightDevice != null) {
            Log.e(TAG, "===sendMode:modeStr " + mode + " colorList: " + colorList.size() + " direction: " + AmbientCarLightDeviceState.getInstance().direction + " brightness: " + AmbientCarLightDeviceState.getInstance().brightness + " speed: " + AmbientCarLightDeviceState.getInstance().speed);
            ambientCarLightDevice.setScanMode(mode, colorList, AmbientCarLightDeviceState.getInstance().direction, AmbientCarLightDeviceState.getInstance().colorWidth, (int) Math.round(AmbientCarLightDeviceState.getInstance().brightness * 2.55), AmbientCarLightDeviceState.getInstance().speed, null);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ambientCarLightDevice.queryState(null);
                }
            }, 240);
        }
    }

    /**
     * Compacts the 16 slots into an array in slot order, skipping empty ones: slots 0, 2 and 5
     * filled give three colors in that order.
     */
    public int[] getColors() {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            if (mColorMap.get(i) != null)
                l.add(mColorMap.get(i));
        }
        int[] colots = new int[l.size()];
        for (int j = 0; j < l.size(); j++) {
            colots[j] = l.get(j);
        }
        return colots;
    }

    /**
     * Same compaction as getColors, returned as a list for the sendMode() path.
     */
    public List<Integer> getColorList() {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            if (mColorMap.get(i) != null)
                l.add(mColorMap.get(i));
        }
        return l;
    }


    /**
     * Expects brightness already scaled to 0 to 255 by the caller.
     */
    private void sendBrightCmd(int brightness) {
        AmbientCarLightDevice ambientCarLightDevice = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.mApp).getDevice(AmbientCarLightDevice.mBleAddress);
        if (ambientCarLightDevice != null) {
            ambientCarLightDevice.setBrightness(brightness, null);
        }
    }

    private void sendSpeedCmd(int speed) {
        AmbientCarLightDevice ambientCarLightDevice = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.mApp).getDevice(AmbientCarLightDevice.mBleAddress);
        if (ambientCarLightDevice != null) {
            ambientCarLightDevice.setSpeed(speed, null);
        }
    }

    /**
     * Only the power button reflects pushed device state here; the seek bars are updated through
     * updateSpeedAndBrightState.
     */
    @Override
    public void updateUiState(AmbientCarLightDeviceState state) {
        super.updateUiState(state);
        onOffBtn.setSelected(state.mainSwitch);
    }

    @Override
    public void onColorItemClick(ColorTableItemView view, int position) {
        mColorTableItemView = view;
        mPosition = position;
        Log.e(TAG, "===onColorItemClick:isFillColor " + view.isFillColor);

        // Only an empty cell opens the picker; tapping a filled cell just records the cell and
        // position.
        if (!view.isFillColor)
            skipToColorPickerActivity(view, position);
    }

    private void skipToColorPickerActivity(ColorTableItemView view, int position) {
        Intent intent = new Intent(App.mApp, AmbientAddTableColorActivity.class);
        // Request code 1 is the one onActivityResult matches on.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 17 carries the picked color under Picked_Color, with 0xFFFFFF if the extra is
        // absent. The remembered cell is repainted, its slot is updated and the mode is resent.
        // Result 18 only resends the mode with the current colors.
        if(requestCode == 1 && resultCode ==17){
            int color = data.getIntExtra("Picked_Color", 0xFFFFFF);
            mColorTableItemView.setColor(color);
            updateList(color);

            sendMode();
        }else if(requestCode ==1 && resultCode == 18){

            sendMode();
        }
    }

    private void updateList(int color) {
        // Fills or replaces the slot of the last tapped cell. A newly filled slot adds one color
        // to what getColorList returns.
        mColorMap.put(mPosition, color);
        Log.d(TAG, "updateList: "+mColorMap.entrySet().toString());
    }


    @Override
    public void onColorItemLongClick(ColorTableItemView view, int position) {
        deleteColor(view, position);
    }

    private void deleteColor(ColorTableItemView view, int position) {
        // A long press on an empty cell does nothing. When only one color is left it cannot be
        // removed, so the table keeps at least one color for setScanMode.
        if (!view.isFillColor) {
            return;
        } else if (mColorMap.size() == 1) {
            Toast.makeText(App.mApp, "请至少保留一个颜色", Toast.LENGTH_SHORT).show();
            return;
        }
        view.deleteColor(position);
        // Removal is by slot key, so the other slots keep their positions; getColors and
        // getColorList close the gap when building commands.
        mColorMap.remove(position);
    }

    @Override
    public void updateSpeedAndBrightState(int speed, int brightness) {
        Log.d(TAG, "updateSpeedAndBrightState: " + brightness);
        // These setProgress calls only refresh the bars and labels, because isOnTouch is false
        // outside a drag; a value below 20 is not clamped on this path.
        this.brightSB.setProgress(brightness);
        this.speedSB.setProgress(speed);
    }
}
