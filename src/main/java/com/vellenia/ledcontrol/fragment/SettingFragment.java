/*
 * Drives a custom lighting screen: a four-column grid of up to 16 colour slots, speed and
 * brightness sliders, a mode selector, and on/off and settings buttons. Colours live in mColorMap,
 * keyed by slot; recoverColor fills it from shared preferences when the view is built, and
 * saveColorList writes it back in onStop. Slider, mode, switch and colour changes become commands
 * on the CarLightDevice found through DeviceConnectedBus, and nothing is sent when no device is
 * found. A colour is chosen in AddTableColorActivity and comes back through onActivityResult,
 * after which the colour list and mode are sent again.
 */
package com.vellenia.ledcontrol.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.MainActivity;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.activity.AddTableColorActivity;
import com.vellenia.ledcontrol.activity.SettingActivity;
import com.vellenia.ledcontrol.adapter.ColorTableAdapter;
import com.vellenia.ledcontrol.ble.CarLightDevice;
import com.vellenia.ledcontrol.model.BuldDeviceState;
import com.vellenia.ledcontrol.utils.SharedPreferenceUtil;
import com.vellenia.ledcontrol.widget.ColorTableItemView;
import com.vellenia.ledcontrol.widget.IOriginalColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SettingFragment extends BaseFragment implements ColorTableAdapter.ChangeColorListener, IOriginalColor, BuldDeviceState.Mode {
    private static final String TAG = "SettingFragment";

    /**
     * The grid cell last tapped, kept so that onActivityResult can paint the picked colour into
     * it.
     */
    ColorTableItemView mColorTableItemView;

    private RecyclerView colorTableRV;
    private ColorTableAdapter colorTableAdapter;
    private RadioGroup modeRG;
    public SeekBar brightSB;
    public SeekBar speedSB;
    private TextView speedTV;
    private TextView brightTV;
    /**
     * Slot index of the last tapped cell, used by updateList as the map key for the picked colour.
     */
    int mPosition;
    public Button settingBtn;
    public Button onOffBtn;
    /**
     * Slot index (0..15) to ARGB colour. The TreeMap keeps keys sorted, and empty slots have no
     * key, so the map size is the number of filled slots.
     */
    private final Map<Integer, Integer> mColorMap = new TreeMap<>();
    private SharedPreferenceUtil sharedPreferenceUtil;
    /**
     * Mode code sent with the colours. It stays "00" until a radio button is checked.
     */
    private String mode = "00";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView, because recoverColor reads it while the view is
        // built.
        sharedPreferenceUtil = new SharedPreferenceUtil(App.getApp());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initView creates the adapter that recoverColor fills, and initListener
        // must run before any later progress change so it is reported.
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        initView(rootView);
        initListener();
        recoverColor();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Saved on every stop, so colour edits survive the fragment being recreated.
        saveColorList();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void saveColorList() {
        Log.d(TAG, "saveColorList1231: " + mColorMap.entrySet().toString());
        // All 16 keys are written each time, so a deleted slot overwrites its old stored colour
        // instead of leaving it behind.
        for (int i = 0; i < 16; i++) {
            if (mColorMap.containsKey(i)) {
                sharedPreferenceUtil.saveData("color_list_setting", "" + i, String.valueOf(mColorMap.get(i)));
            } else {
                // "NaN" marks an empty slot. Integer.valueOf fails on it in recoverColor, so that
                // slot gets no map entry.
                sharedPreferenceUtil.saveData("color_list_setting", "" + i, "NaN");

            }
        }
    }



    private void recoverColor() {
        List<String> colorList = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            // Reads the value saved for slot i; the list keeps every raw string, including
            // unparseable ones, so the adapter still gets 16 entries.
            String colorString = (String) sharedPreferenceUtil.getData("color_list_setting", i + "", 0);
            colorList.add(colorString);
            try {
                // A parse failure is ignored on purpose: that slot stays empty in mColorMap.
                mColorMap.put(i, Integer.valueOf(colorString));
            } catch (Exception ignored) {

            }
        }
        Log.d(TAG, "recoverColor: " + mColorMap.entrySet().toString());
        // With no stored colour at all, eight defaults are used. They take the places of entries
        // 0..7, so the adapter list keeps its 16 entries, with the old entries 8..15 after the
        // defaults.
        if (mColorMap.size() < 1) {
            colorList.remove(0);
            colorList.add(0, String.valueOf(0xFFFF0000));
            colorList.set(1, String.valueOf(0xFF00FF00));
            colorList.set(2, String.valueOf(0xFF0000FF));
            colorList.set(3, String.valueOf(0xFFFFFF00));
            colorList.set(4, String.valueOf(0xFF00FFFF));
            colorList.set(5, String.valueOf(0xFFFF00FF));
            colorList.set(6, String.valueOf(0xFFFFFFFF));
            colorList.set(7, String.valueOf(0xFFFFC000));
            mColorMap.put(0, 0xFFFF0000);
            mColorMap.put(1, 0xFF00FF00);
            mColorMap.put(2, 0xFF0000FF);
            mColorMap.put(3, 0xFFFFFF00);
            mColorMap.put(4, 0xFF00FFFF);
            mColorMap.put(5, 0xFFFF00FF);
            mColorMap.put(6, 0xFFFFFFFF);
            mColorMap.put(7, 0xFFFFC000);
        }
        Log.d(TAG, "recoverColor: " + mColorMap.entrySet().toString());
        // The adapter gets the raw strings, not the map, and shows each slot from them.
        colorTableAdapter.recoverColor(colorList);
    }

    private void initView(View rootView) {
        modeRG = rootView.findViewById(R.id.custom_mode_group);
        speedSB = rootView.findViewById(R.id.sb_speed);
        // Speed progress 2 is shown as speed 3, since the displayed and sent speed is progress +
        // 1.
        speedSB.setProgress(2);
        brightSB = rootView.findViewById(R.id.sb_light);
        // Progress 52 maps to device brightness 65 and is shown as 50% (65 / 128 * 100 = 50.78,
        // cut to 50).
        brightSB.setProgress(52);
        colorTableRV = rootView.findViewById(R.id.color_table_RV);
        // Vertical scrolling is disabled, so the grid lays out all cells at once inside the page.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(App.getApp(), 4, GridLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        colorTableRV.setLayoutManager(gridLayoutManager);
        // Created without data; recoverColor supplies the colour list afterwards.
        colorTableAdapter = new ColorTableAdapter(null);
        colorTableRV.setAdapter(colorTableAdapter);
        colorTableAdapter.setChangeColorListener(this);
        speedTV = rootView.findViewById(R.id.speed_progress);
        brightTV = rootView.findViewById(R.id.bright_progress_mode);
        settingBtn = rootView.findViewById(R.id.setting_btn);
        onOffBtn = rootView.findViewById(R.id.on_off_btn);
        setTextOfProgress(brightSB.getProgress());
        speedTV.setText("" + (speedSB.getProgress() + 1));

    }

    private void initListener() {
        speedSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int speed = progress + 1;
                // isPressed is true only while the user is touching the bar, so progress set from
                // code, for example by updateSpeedAndBrightState, updates the label but sends
                // nothing.
                if (seekBar.isPressed()) {
                    sendSpeedCmd(speed);
                }
                speedTV.setText("" + speed);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stops the activity notification and resend when tracking ends without the bar
                // being pressed.
                if (!speedSB.isPressed()) return;
                ((MainActivity) requireActivity()).updateSpeedChange(seekBar.getProgress());

                // The final speed is sent again after 100 ms, after the activity has been told
                // about the change.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendSpeedCmd(seekBar.getProgress() + 1);
                    }
                }, 100);
            }
        });
        brightSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTextOfProgress(progress);
                // Unlike speed, brightness is sent on every progress change, including changes set
                // from code; the device value runs 13 above the progress.
                sendBrightCmd(progress + 13);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Only the final progress is reported to the activity, once the user lets go.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                ((MainActivity) requireActivity()).onBrightnessChange(seekBar.getProgress());
            }
        });
        modeRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.set_breath:
                        mode = "01";
                        break;
                    case R.id.set_flash:
                        mode = "02";
                        break;
                    case R.id.set_gradient:
                        mode = "06";
                        break;
                    case R.id.set_jump:
                        mode = "05";
                        break;
                    // An unknown id leaves the previous mode in place, and sendMode below still
                    // runs with it.
                    default:
                        break;
                }
                sendMode(mode);
            }
        });

        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device list is passed as a Parcelable list, so the list the activity holds
                // must be an ArrayList.
                List<BluetoothDevice> deviceList=((MainActivity) requireActivity()).filteredDeviceList;

                Intent intent = new Intent(App.getApp(), SettingActivity.class);
                intent.putParcelableArrayListExtra("deviceList", (ArrayList<BluetoothDevice>) deviceList);
                startActivity(intent);
            }
        });

        // The button state flips only when a device is found, so the shown state stays unchanged
        // while disconnected.
        onOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CarLightDevice carLightDevice = (CarLightDevice) DeviceConnectedBus.getInstance(App.getApp()).getDevice(CarLightDevice.macAddress);
                if (carLightDevice != null) {
                    onOffBtn.setSelected(!onOffBtn.isSelected());
                    ((MainActivity) requireActivity()).updateSwitchChange(onOffBtn.isSelected());
                    carLightDevice.setMainSwitch(onOffBtn.isSelected(), null);
                }
            }
        });
    }

    private void setTextOfProgress(int progress) {
        // Same offset as sendBrightCmd: progress 0 gives 13 / 128 * 100 = 10.15, shown as 10%.
        float val = ((float) (progress + 13) / 128) * 100;
        brightTV.setText((int) val + "%");
    }

    private void sendColorArray() {
        CarLightDevice carLightDevice = ((MainActivity) requireActivity()).carLightDevice;
    }

    /**
     * Sends the filled colours, their count, the channel string and the current mode in a single
     * setMode call.
     */
    private void sendMode(String mode) {
        CarLightDevice carLightDevice = (CarLightDevice) DeviceConnectedBus.getInstance(App.getApp()).getDevice(CarLightDevice.macAddress);

        // "1111" is passed as the channel selection in every mode command.
        StringBuilder allChannels = new StringBuilder("1111");

        int[] allColor = getColors();

        if (carLightDevice != null) {

            carLightDevice.setMode(allChannels, allColor.length, allColor, this.mode, null);


        }
    }

    /**
     * Collects filled slots in slot order, skipping gaps. For example, slots 0, 2 and 5 filled
     * give an array of three colours, in that order.
     */
    public int[] getColors() {
        List<Integer> colorList = new ArrayList<>();

        for (int i = 0; i < 16; i++) {
            if (mColorMap.get(i) == null) continue;
            colorList.add(mColorMap.get(i));
        }

        int[] allColor = new int[colorList.size()];
        for (int i = 0; i < colorList.size(); i++) {
            allColor[i] = colorList.get(i);
        }
        return allColor;

    }

    /**
     * The argument is already the device value, that is, progress + 13.
     */
    private void sendBrightCmd(int progress) {
        CarLightDevice carLightDevice = (CarLightDevice) DeviceConnectedBus.getInstance(App.getApp()).getDevice(CarLightDevice.macAddress);
        if (carLightDevice != null) {
            carLightDevice.setBrightness(progress, null);
        }
    }

    /**
     * The argument is already the one-based speed, that is, progress + 1.
     */
    private void sendSpeedCmd(int progress) {
        CarLightDevice carLightDevice = (CarLightDevice) DeviceConnectedBus.getInstance(App.getApp()).getDevice(CarLightDevice.macAddress);
        if (carLightDevice != null) {
            carLightDevice.setSpeed(progress, null);
        }
    }


    /**
     * A tap on an empty cell opens the colour picker; a tap on a filled cell only records the cell
     * and position.
     */
    @Override
    public void onColorItemClick(ColorTableItemView colorTableItem, int pos) {
        mColorTableItemView = colorTableItem;
        mPosition = pos;
        if (!mColorTableItemView.isFillColor) {
            skipToColorPickerActivity(colorTableItem, pos);
        }
    }


    private void skipToColorPickerActivity(ColorTableItemView colorTableItem, int pos) {

        Intent addColorIntent = new Intent(App.getApp(), AddTableColorActivity.class);
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(addColorIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: 1231");
        // Result 17 carries a picked colour; result 18 resends the current colours and mode
        // without changing them.
        if (requestCode == 1 && resultCode == 17) {
            // Without the extra, 0xFFFFFF is used; it has no alpha byte, unlike the defaults set
            // in recoverColor.
            int color = data.getIntExtra("Picked_Color", 0xFFFFFF);
            mColorTableItemView.setColor(color);
            updateList(color);
            sendMode(mode);
        } else if (requestCode == 1 && resultCode == 18) {
            sendMode(mode);
        }
    }

    /**
     * Stores the colour at the slot saved by onColorItemClick; an existing colour at that slot is
     * replaced.
     */
    private void updateList(int color) {

        mColorMap.put(mPosition, color);
        Log.d(TAG, "updateList: " + mColorMap.entrySet().toString());
    }

    /**
     * A long press is the delete gesture.
     */
    @Override
    public void onColorItemLongClick(ColorTableItemView colorTableItem, int pos) {
        deleteColor(colorTableItem, pos);

    }

    private void deleteColor(ColorTableItemView colorTableItem, int pos) {
        // An empty cell has nothing to delete.
        if (!colorTableItem.isFillColor) return;
        // At least one colour must remain; with a single filled slot, a toast is shown and nothing
        // changes.
        if (mColorMap.size() == 1) {
            Toast.makeText(App.getApp(), "请至少保留一个颜色", Toast.LENGTH_SHORT).show();
            return;
        }
        colorTableItem.deleteColor(pos);
        // Boxed, so the call removes the key pos, the same slot that getColors and saveColorList
        // read.
        mColorMap.remove(Integer.valueOf(pos));

    }

    /**
     * Called with device values; they are turned back into progress, so bright 65 becomes progress
     * 52 and speed 3 becomes progress 2.
     */
    @Override
    public void updateSpeedAndBrightState(int speed, int bright) {
        Log.d(TAG, "updateSpeedAndBrightState: " + bright);
        // Setting this progress also fires the brightness listener, which sends the brightness to
        // the device again.
        brightSB.setProgress(bright - 13);
        speedSB.setProgress(speed - 1);
    }
}
