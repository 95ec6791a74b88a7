/*
 * Runs the plant-light control screen. It mirrors a BotanyLightDevice's state into buttons, a
 * circular seek bar and percentage labels, and turns user taps and drags into device commands.
 * updateBotanyState and updateModeUI read the device state object to set selections. The click
 * listeners and sendRGB write to the device, and mode changes and power-on also ask for fresh
 * state. The red and blue buttons pick which channel the seek bar edits, and the bar's progress is
 * inverted, so progress 0 means brightness 255. A Handler loop refreshes a countdown text each
 * second while the view exists.
 */
package com.vellenia.ledcontrol.botany.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.base.Base;
import com.vellenia.ledcontrol.ble.BotanyLightDevice;
import com.vellenia.ledcontrol.botany.activity.MainBotanyActivity;
import com.vellenia.ledcontrol.fragment.BaseFragment;
import com.vellenia.ledcontrol.model.BotanyDeviceState;
import com.vellenia.ledcontrol.utils.SharedPreferenceUtil;
import com.vellenia.ledcontrol.view.CircularSeekBar;

import java.text.DecimalFormat;

public class LightFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "LightFragment:";
    public Button blue_btn;
    public Button red_btn;
    public Button ble_btn;
    public Button onOffBtn;
    public Button timer_h_3;
    public Button timer_h_12;
    public Button timer_h_9;
    public LinearLayout mode_sun;
    public LinearLayout mode_leaf;
    public LinearLayout mode_stem;
    public LinearLayout mode_fruit;
    private TextView redTV;
    private TextView blueTV;
    private TextView testTimerTv;


    private BotanyLightDevice botanyLightDevice;
    private CircularSeekBar circularSeekBar;
    /**
     * Host activity, set by a cast in onAttach, so attaching this fragment to any other kind of
     * context throws ClassCastException; used for back, switch-change and state-query calls.
     */
    private MainBotanyActivity mCallBack;
    /**
     * Pattern "#0" prints percentages as whole numbers, e.g. 78.43 becomes "78".
     */
    private DecimalFormat df = new DecimalFormat("#0");
    /**
     * Created lazily on the first countdown refresh that has a device, since it needs the
     * fragment's context.
     */
    private SharedPreferenceUtil sharedPreferenceUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_botany_light, container,
                false);
        initView(view);
        testTimerTv = view.findViewById(R.id.test_timer);
        // Starts the once-per-second countdown refresh; onDestroyView removes the pending message.
        handler.sendEmptyMessage(0);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeMessages(0);
    }

    public void onShow() {
        Log.d("MyFragment", "切换=onShow");
        // Re-reads the device state each time the tab is shown, so the controls match changes made
        // while it was hidden.
        if (botanyLightDevice != null) {
            updateBotanyState(botanyLightDevice.getBotanyDeviceState());
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallBack = (MainBotanyActivity) context;
        Log.d("MyFragment", "切换=onAttach");

    }

    private void initView(View view) {
        circularSeekBar = view.findViewById(R.id.circularSeekBar);
        circularSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar,
                                          int progress, boolean fromUser) {
                // Only changes flagged fromUser are sent, and nothing is sent while no device is
                // set or the device state is off.
                if (botanyLightDevice == null) {
                    return;
                }
                if (!botanyLightDevice.getBotanyDeviceState().onoff) {
                    return;
                }
                if (fromUser) {
                    sendRGB();
                }
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }
        });
        ble_btn = view.findViewById(R.id.ble_btn);
        onOffBtn = view.findViewById(R.id.on_off_btn);
        red_btn = view.findViewById(R.id.red_btn);
        blue_btn = view.findViewById(R.id.blue_btn);
        timer_h_3 = view.findViewById(R.id.timer_h_3);
        timer_h_12 = view.findViewById(R.id.timer_h_12);
        timer_h_9 = view.findViewById(R.id.timer_h_9);
        mode_sun = view.findViewById(R.id.mode_sun);
        mode_leaf = view.findViewById(R.id.mode_leaf);
        mode_stem = view.findViewById(R.id.mode_stem);
        mode_fruit = view.findViewById(R.id.mode_fruit);

        ble_btn.setOnClickListener(this);
        onOffBtn.setOnClickListener(this);
        red_btn.setOnClickListener(colorListener);
        blue_btn.setOnClickListener(colorListener);
        timer_h_3.setOnClickListener(timerListener);
        timer_h_12.setOnClickListener(timerListener);
        timer_h_9.setOnClickListener(timerListener);

        mode_sun.setOnClickListener(modeListener);
        mode_leaf.setOnClickListener(modeListener);
        mode_stem.setOnClickListener(modeListener);
        mode_fruit.setOnClickListener(modeListener);
        redTV = view.findViewById(R.id.red_tv);
        blueTV = view.findViewById(R.id.blue_tv);
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the Base.isQuit flag before asking the host activity to handle back.
                Base.isQuit = false;
                mCallBack.backClick();
            }
        });

    }

    // 每秒刷新倒计时显示
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 reschedules itself every 1000 ms while the fragment's view exists;
            // onCreateView starts the loop and onDestroyView ends it.
            if (msg.what == 0) {
                try {
                    // Without a device or device state, the placeholder string is shown instead of
                    // countdowns.
                    if (botanyLightDevice != null && botanyLightDevice.getBotanyDeviceState() != null) {
                        if (sharedPreferenceUtil == null) {
                            sharedPreferenceUtil = new SharedPreferenceUtil(LightFragment.this.getContext());
                        }
                        // Starts from the stored text for the current device address in the
                        // LEDCONTROL preferences and appends the two countdown values on new
                        // lines.
                        String body = (String) sharedPreferenceUtil.getData("LEDCONTROL", BotanyLightDevice.macAddress, 0);
                        if (body == null) {
                            body = "";
                        }
                        body = body + "\n" + getString(R.string.count_down) + "：" + botanyLightDevice.getBotanyDeviceState().daojishi + "\n" + getString(R.string.next_light_countdown) + "：" + botanyLightDevice.getBotanyDeviceState().nextLightDaojishi;
                        testTimerTv.setText(body);
                    } else {
                        testTimerTv.setText(getString(R.string.daojs_not));
                    }
                } catch (Exception e) {
                }
                // The reschedule sits after the try block, so an exception in one refresh does not
                // stop the next; onDestroyView removes the pending message.
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    // 定时按键监听事件
    private View.OnClickListener timerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (botanyLightDevice == null) {
                return;
            }
            // Timer taps are ignored while the state disallows hour timers or the light is off.
            if (!botanyLightDevice.getBotanyDeviceState().isCanTimerHMode()) {
                return;
            }
            if (!botanyLightDevice.getBotanyDeviceState().onoff) {
                return;
            }

            // Tapping the selected hour deselects it, and tapping another first clears all three,
            // so at most one stays selected.
            if (v.isSelected()) {
                v.setSelected(false);
            } else {
                cleanHour();
                v.setSelected(true);
            }
            // The selected button maps to 3, 9 or 12 hours, and 0 is sent when none is selected;
            // e.g. deselecting the 9-hour button sends 0.
            botanyLightDevice.setTimer(timer_h_3.isSelected() ? 3 : timer_h_9.isSelected() ? 9 : timer_h_12.isSelected() ? 12 : 0, null);

        }
    };

    // 模式按键监听事件
    private View.OnClickListener modeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (botanyLightDevice == null) {
                return;
            }
            if (!botanyLightDevice.getBotanyDeviceState().onoff) {
                return;
            }
            // Re-tapping the active mode sends nothing, so a mode cannot be toggled off here.
            if (v.isSelected()) {
                return;
            } else {
                cleanMode4();
                v.setSelected(true);
                if (mode_sun.isSelected()) {
                    botanyLightDevice.setSunMode(null);
                } else {
                    // Any mode button other than sun, leaf and stem falls through to fruitMode.
                    botanyLightDevice.setMode(mode_leaf.isSelected() ? BotanyDeviceState.Mode.leafMode : (mode_stem.isSelected() ? BotanyDeviceState.Mode.stemMode : BotanyDeviceState.Mode.fruitMode), null);
                    // Requests device state through the activity 100 ms after a non-sun mode is
                    // sent.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mCallBack.queryState();
                        }
                    }, 100);
                }
            }
        }
    };
    // 颜色按键监听事件
    private View.OnClickListener colorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (botanyLightDevice == null) {
                return;
            }
            if (!botanyLightDevice.getBotanyDeviceState().onoff) {
                return;
            }
            // Red and blue toggle independently, so both, one or neither can be selected.
            v.setSelected(!v.isSelected());

            if (!red_btn.isSelected() && !blue_btn.isSelected()) {
                // With neither channel selected the seek bar cannot be dragged.
                circularSeekBar.setIsTouchEnabled(false);
            } else {
                circularSeekBar.setIsTouchEnabled(true);
            }
            // The bar jumps to a channel's level only when exactly one channel is selected; with
            // both selected it keeps its position and a drag sets both to the same value.
            if ((red_btn.isSelected() && blue_btn.isSelected()) || !(red_btn.isSelected() || blue_btn.isSelected())) {
                return;
            } else {
                if (red_btn.isSelected()) {
                    // Progress is stored inverted: red 200 gives progress 55.
                    circularSeekBar.setProgress(255 - botanyLightDevice.getBotanyDeviceState().red);
                } else {
                    circularSeekBar.setProgress(255 - botanyLightDevice.getBotanyDeviceState().blue);
                }
            }
        }
    };

    /**
     * Sends the seek bar's inverted value as brightness to every selected channel, index 0 for red
     * and 1 for blue, and updates that channel's label.
     */
    private void sendRGB() {
        if (!red_btn.isSelected() && !blue_btn.isSelected()) {
            return;
        }
        if (botanyLightDevice == null) {
            return;
        }
        if (!botanyLightDevice.getBotanyDeviceState().onoff) {
            return;
        }
        // Example: progress 55 gives brightness 200, shown as 200*100/255.0 = 78.43 and formatted
        // "78%".
        int brightness = 255 - circularSeekBar.getProgress();

        Log.e(TAG, "circularSeekBar.getProgress():" + brightness + ",botanyLightDevice.getBotanyDeviceState().mode:" + botanyLightDevice.getBotanyDeviceState().mode);
        // A manual brightness change leaves any preset mode: the local state becomes normalMode
        // and the mode and timer buttons are redrawn from it.
        if (botanyLightDevice.getBotanyDeviceState().mode != BotanyDeviceState.Mode.normalMode) {
            botanyLightDevice.getBotanyDeviceState().mode = BotanyDeviceState.Mode.normalMode;

            updateModeUI(botanyLightDevice.getBotanyDeviceState());
        }
        if (red_btn.isSelected()) {
            redTV.setText((df.format(brightness * 100 / 255.0)) + "%");
            botanyLightDevice.setBrightness(0, brightness, null);
        }
        if (blue_btn.isSelected()) {
            blueTV.setText((df.format(brightness * 100 / 255.0)) + "%");
            botanyLightDevice.setBrightness(1, brightness, null);
        }


        // Clears the mode highlights last, after the brightness commands have been sent.
        cleanMode4();

    }


    public void cleanMode4() {
        mode_sun.setSelected(false);
        mode_leaf.setSelected(false);
        mode_stem.setSelected(false);
        mode_fruit.setSelected(false);
    }

    /**
     * Also re-enables the hour buttons that unableHoure disables.
     */
    public void cleanHour() {
        timer_h_3.setEnabled(true);
        timer_h_12.setEnabled(true);
        timer_h_9.setEnabled(true);
        timer_h_3.setSelected(false);
        timer_h_12.setSelected(false);
        timer_h_9.setSelected(false);
    }

    public void unableHoure() {
        timer_h_3.setEnabled(false);
        timer_h_12.setEnabled(false);
        timer_h_9.setEnabled(false);

    }

    @Override
    public void onClick(View v) {
        if (botanyLightDevice == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.on_off_btn: {
                if (botanyLightDevice != null) {
                    // Flips the button first and uses its new selection as the on/off value sent
                    // to both the activity and the device.
                    onOffBtn.setSelected(!onOffBtn.isSelected());
                    mCallBack.updateSwitchChange(onOffBtn.isSelected());
                    botanyLightDevice.setOnoff(onOffBtn.isSelected(), null);
                    // Redraws from the device's state object, showing whatever values that object
                    // holds at this point.
                    updateBotanyState(botanyLightDevice.getBotanyDeviceState());
                    if (onOffBtn.isSelected()) {
                        // Only turning the light on triggers a state query.
                        botanyLightDevice.queryState(null);
                    }
                }

            }
            break;

        }
    }

    public void setBotanyLightDevice(BotanyLightDevice botanyLightDevice) {
        this.botanyLightDevice = botanyLightDevice;
        // With no device, a new BotanyDeviceState is drawn so the controls show its defaults.
        if (botanyLightDevice == null) {
            updateBotanyState(new BotanyDeviceState());
        }
    }

    public void setBleConnStats(boolean isConn) {
        // Can be called before the view exists, while the button is still null.
        if (ble_btn != null) {
            ble_btn.setSelected(isConn);
        }

    }

    @Override
    public void updateBotanyState(BotanyDeviceState botanyDeviceState) {
        super.updateBotanyState(botanyDeviceState);
        Log.e(TAG, "Light fragmet updateBotanyState " + botanyDeviceState.mode);
        onOffBtn.setSelected(botanyDeviceState.onoff);


        // Keeps the current channel choice; if none is selected, red is picked so the seek bar
        // always edits a channel.
        if (red_btn.isSelected()) {
            circularSeekBar.setProgress(255 - botanyDeviceState.red);
        } else if (blue_btn.isSelected()) {
            circularSeekBar.setProgress(255 - botanyDeviceState.blue);
        } else {
            red_btn.setSelected(true);
            circularSeekBar.setProgress(255 - botanyDeviceState.red);
        }
        // Both labels are updated whatever the selection, e.g. red 255 shows "100%".
        redTV.setText((df.format((botanyDeviceState.red) * 100 / 255.0)) + "%");
        blueTV.setText((df.format(botanyDeviceState.blue * 100 / 255.0)) + "%");

        updateModeUI(botanyDeviceState);

    }

    private void updateModeUI(BotanyDeviceState botanyDeviceState) {
        Log.e(TAG, "updateModeUI mode : " + botanyDeviceState.mode);
        // The seek bar is draggable only while the state is on, and this overrides the per-channel
        // rule in colorListener.
        circularSeekBar.setIsTouchEnabled(botanyDeviceState != null && botanyDeviceState.onoff);
        // cleanHour re-enables and deselects the hour buttons before the state's timer of 3, 9 or
        // 12 is reselected; any other timer value selects none.
        cleanHour();
        if (botanyDeviceState.timer == 3) {
            timer_h_3.setSelected(true);
        } else if (botanyDeviceState.timer == 9) {
            timer_h_9.setSelected(true);
        } else if (botanyDeviceState.timer == 12) {
            timer_h_12.setSelected(true);
        }

        cleanMode4();
        if (botanyDeviceState.mode == BotanyDeviceState.Mode.sumMode) {
            mode_sun.setSelected(true);
        } else if (botanyDeviceState.mode == BotanyDeviceState.Mode.leafMode) {
            mode_leaf.setSelected(true);
        } else if (botanyDeviceState.mode == BotanyDeviceState.Mode.stemMode) {
            mode_stem.setSelected(true);
        } else if (botanyDeviceState.mode == BotanyDeviceState.Mode.fruitMode) {
            mode_fruit.setSelected(true);
        } else if (botanyDeviceState.mode != BotanyDeviceState.Mode.normalMode) {
            // A mode other than the four presets and normalMode disables the hour buttons.
            unableHoure();
        }
    }
}
