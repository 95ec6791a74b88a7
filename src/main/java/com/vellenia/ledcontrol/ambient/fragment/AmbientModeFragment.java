/*
 * Drives the ambient-light mode screen. It turns colour-wheel moves, mode-label taps, the
 * brightness and speed bars and the power button into calls on an AmbientCarLightDevice, then asks
 * the device for its state after a short delay. The shared AmbientCarLightDeviceState singleton
 * decides what a tap does: the current scanMode chooses between starting a mode and falling back
 * to a single colour. State flows the other way through updateUiState, updateSpeedAndBrightState
 * and updateChannelState, which set the bars, the power button and the highlighted mode label. The
 * device reference arrives through setCarLightDevice, and while it is null the send paths do
 * nothing or show a toast.
 */
package com.vellenia.ledcontrol.ambient.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.ambient.activity.AmbientSettingActivity;
import com.vellenia.ledcontrol.ambient.activity.MainAmbientActivity;
import com.vellenia.ledcontrol.ambient.ble.AmbientCarLightDevice;
import com.vellenia.ledcontrol.ambient.model.AmbientCarLightDeviceState;
import com.vellenia.ledcontrol.fragment.BaseFragment;
import com.vellenia.ledcontrol.model.ChannelState;
import com.vellenia.ledcontrol.view.channel.ChannelView;
import com.vellenia.ledcontrol.widget.ModeSuperCircleView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be attached to a MainAmbientActivity, because onAttach casts to it. The fragment is also
 * its own click listener for the mode labels and speed buttons, and its own listener for releases
 * on the colour wheel.
 */
public class AmbientModeFragment extends BaseFragment implements View.OnClickListener, ModeSuperCircleView.OnColorUpChangedListener {

  public static final String TAG = "AmbientModeFragment:";

  public Button settingBtn;
  public Button onOffBtn;

  /**
   * The plus and minus buttons keep this bar between 1 and 5, and initView starts it at 3.
   */
  public SeekBar mSbSpeed; // 速度调节条
  /**
   * Holds a percent. User drags below 20 are pushed back to 20, and values are scaled to 0–255
   * before they are sent.
   */
  public SeekBar mSbBrightness; // 亮度调节条
  private WheelScrollListener wheelScrollListener;
  private ImageView reduceBrightIV;
  private ImageView addBrightIV;
  private ImageView reduceSpeedIV;
  private ImageView addSpeedIV;
  private TextView brightProgressTV; // 亮度进度
  private TextView speedProgressTV; // 速度进度

  private TextView breatheMode; // 呼吸
  private TextView strobeMode; // 频闪
  private TextView slowFlashingMode; // 慢闪
  private TextView colorful1; // 七彩1
  private TextView colorful2; // 七彩2
  private TextView colorful3; // 七彩3
  private TextView colorful4; // 七彩4
  private TextView colorful5; // 七彩5
  private TextView colorful6; // 七彩6
  private TextView colorful7; // 七彩7
  private TextView colorful8; // 七彩8

  private ScrollView mSvView;

  private TextView mShowTextView;
  /**
   * The order matches the mode mapping in updateUiState: the three custom modes first, then
   * colorful1 to colorful8.
   */
  private List<TextView> mTextViewList = new ArrayList<>(); // 集合存所有模式TextView组件，修改选中状态时全部重置
  /**
   * Shared by both seek bars. It is true only between the start and stop of a drag, so progress
   * set from code, for example by updateSpeedAndBrightState, sends no command.
   */
  private boolean isOnTouch = false;
  private List<ChannelView> channelViewList = new ArrayList<>(); // 设置彩带View

  /**
   * LinkedHashMap keeps the insertion order from onCreate. Keys are localized label strings, so
   * two labels that translate to the same text would collapse into one entry.
   */
  private Map<String, String[]> colorCmdMap = new LinkedHashMap<>(); // 设置指令Map
  private boolean flag = false;
  /**
   * The last brightness percent applied from a user drag while a device was set. It starts at the
   * bar's initial 50.
   */
  private int brightness; // 亮度
  private ModeSuperCircleView mSuperCircleView; // 颜色盘
  private LinearLayout mLlSuperCircleView;
  /**
   * Null until setCarLightDevice supplies a device. Every use of it in this class sits behind a
   * null check.
   */
  private AmbientCarLightDevice carLightDevice;
  /**
   * A colour buffer reused for setScanMode calls. Each user path clears it and adds exactly one
   * wheel colour before sending, so the device always receives a one-element list.
   */
  private List<Integer> mColorList = new ArrayList<>();

  /**
   * Set in onAttach and used to report brightness changes to the hosting activity.
   */
  private MainAmbientActivity mMainActivity;

  /**
   * Fills colorCmdMap with one entry per gradient or strobe label. Each value is four strings,
   * which setDeviceModeByCmd reads in order as colorcount, mode, color1 and color2. They are a
   * two-digit field, a second two-digit field that is 01 on every gradient row and 02 on every
   * strobe row, and two space-separated groups of four six-hex-digit values. The keys come from
   * getString, so this needs the fragment's resources, which are available in onCreate.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 渐变 3色
    colorCmdMap.put(getString(R.string.tricolor_gradient), new String[]{"03", "01", "800000 008000 000080 000000", "000000 000000 000000 000000"});
    // 渐变 7色
    colorCmdMap.put(getString(R.string.seven_color_gradient), new String[]{"07", "01", "800000 804000 808000 008000", "008080 000080 500080 000000"});
    // 渐变 红
    colorCmdMap.put(getString(R.string.red_gradient), new String[]{"01", "01", "800000 000000 000000 000000", "000000 000000 000000 000000"});
    // 渐变 绿
    colorCmdMap.put(getString(R.string.green_gradient), new String[]{"01", "01", "008000 000000 000000 000000", "000000 000000 000000 000000"});
    // 渐变 蓝
    colorCmdMap.put(getString(R.string.blue_gradient), new String[]{"01", "01", "000080 000000 000000 000000", "000000 000000 000000 000000"});
    // 渐变 黄
    colorCmdMap.put(getString(R.string.yellow_gradient), new String[]{"01", "01", "808000 000000 000000 000000", "000000 000000 000000 000000"});
    // 渐变 青
    colorCmdMap.put(getString(R.string.cyan_gradient), new String[]{"01", "01", "008080 000000 000000 000000", "000000 000000 000000 000000"});
    // 渐变 紫
    colorCmdMap.put(getString(R.string.purple_gradient), new String[]{"01", "01", "500080 000000 000000 000000", "000000 000000 000000 000000"});
    // 渐变 白
    colorCmdMap.put(getString(R.string.white_gradient), new String[]{"01", "01", "808080 000000 000000 000000", "000000 000000 000000 000000"});
    // 渐变 红绿
    colorCmdMap.put(getString(R.string.red_green_gradient), new String[]{"02", "01", "800000 008000 000000 000000", "000000 000000 000000 000000"});
    // 渐变 红蓝
    colorCmdMap.put(getString(R.string.red_blue_gradient), new String[]{"02", "01", "800000 000080 000000 000000", "000000 000000 000000 000000"});
    // 渐变 绿蓝
    colorCmdMap.put(getString(R.string.green_blue_gradient), new String[]{"02", "01", "008000 000080 000000 000000", "000000 000000 000000 000000"});
    // 闪烁 3色
    colorCmdMap.put(getString(R.string.tricolor_strobe), new String[]{"03", "02", "800000 008000 000080 000000", "000000 000000 000000 000000"});
    // 闪烁 7色
    colorCmdMap.put(getString(R.string.seven_color_strobe), new String[]{"07", "02", "800000 804000 808000 008000", "008080 000080 500080 000000"});
    // 闪烁 红
    colorCmdMap.put(getString(R.string.red_strobe), new String[]{"01", "02", "800000 000000 000000 000000", "000000 000000 000000 000000"});
    // 闪烁 绿
    colorCmdMap.put(getString(R.string.green_strobe), new String[]{"01", "02", "008000 000000 000000 000000", "000000 000000 000000 000000"});
    // 闪烁 蓝
    colorCmdMap.put(getString(R.string.blue_strobe), new String[]{"01", "02", "000080 000000 000000 000000", "000000 000000 000000 000000"});
    // 闪烁 黄
    colorCmdMap.put(getString(R.string.yellow_strobe), new String[]{"01", "02", "808000 000000 000000 000000", "000000 000000 000000 000000"});
    // 闪烁 青
    colorCmdMap.put(getString(R.string.cyan_strobe), new String[]{"01", "02", "008080 000000 000000 000000", "000000 000000 000000 000000"});
    // 闪烁 紫
    colorCmdMap.put(getString(R.string.purple_strobe), new String[]{"01", "02", "500080 000000 000000 000000", "000000 000000 000000 000000"});
    // 闪烁 白
    colorCmdMap.put(getString(R.string.white_strobe), new String[]{"01", "02", "808080 000000 000000 000000", "000000 000000 000000 000000"});
    // 闪烁 红绿
    colorCmdMap.put(getString(R.string.red_green_strobe), new String[]{"02", "02", "800000 008000 000000 000000", "000000 000000 000000 000000"});
    // 闪烁 红蓝
    colorCmdMap.put(getString(R.string.red_blue_strobe), new String[]{"02", "02", "800000 000080 000000 000000", "000000 000000 000000 000000"});
    // 闪烁 绿蓝
    colorCmdMap.put(getString(R.string.green_blue_strobe), new String[]{"02", "02", "008000 000080 000000 000000", "000000 000000 000000 000000"});
  }

  /**
   * Binds the views before setting listeners. initListener attaches listeners to settingBtn,
   * onOffBtn and both bars, which are assigned only in initView, so reversing the two calls would
   * throw a NullPointerException.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_ambient_mode, container, false);
    initView(root);
    initListener();
    return root;
  }

  /**
   * The cast throws ClassCastException if any other activity hosts this fragment.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mMainActivity = (MainAmbientActivity) context;
  }

  /**
   * Binds every view, sizes the colour wheel and seeds the bars and their labels. It runs once per
   * onCreateView, and each run appends the labels to mTextViewList again.
   */
  private void initView(View root) {
    DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
    float widthSection = displayMetrics.widthPixels;// 设备的宽度(像素)
    final double CIRCULAR_PROPORTION = 0.7;// 圆形的宽高，依据屏幕宽度的0.7倍

    // 获取真实的宽度，设置为圆形的宽高
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (widthSection * CIRCULAR_PROPORTION), (int) (widthSection * CIRCULAR_PROPORTION));

    // The wheel is made square, with a side of the screen width times 0.7 truncated to int. For
    // example, a 1080 px wide screen gives 756 px.
    mSuperCircleView = root.findViewById(R.id.superCircleView);
    mSuperCircleView.setLayoutParams(layoutParams);
    mSvView = root.findViewById(R.id.sv_view);
    // 手动输出RGB支持
    mSuperCircleView.setColorChangedListener(new ModeSuperCircleView.OnColorChangedListener() {
      // When the device is in a custom mode below 4 (modes 1 to 3 in updateUiState), a new wheel
      // colour re-sends that same scan mode. The colour is the only list entry, direction is 0,
      // and colour width, brightness and speed come from the stored state. In every other case the
      // colour is sent as a single colour. With no device set, nothing is sent.
      @Override
      public void onColorChange(int color) {
        if (carLightDevice != null) {
          if (AmbientCarLightDeviceState.getInstance().customMode &&
              AmbientCarLightDeviceState.getInstance().scanMode < 4) {
            if (mColorList.size() > 0) mColorList.clear();
            mColorList.add(color);
            Log.e(TAG, "===sendMode:modeStr " + AmbientCarLightDeviceState.getInstance().scanMode + " colorList: " + mColorList.size() + " direction: " + AmbientCarLightDeviceState.getInstance().direction + " brightness: " + AmbientCarLightDeviceState.getInstance().brightness + " speed: " + AmbientCarLightDeviceState.getInstance().speed);
            // The stored brightness is a percent and is scaled with rounding: 50 becomes 127.5,
            // which rounds to 128, and 100 becomes 255.
            carLightDevice.setScanMode(AmbientCarLightDeviceState.getInstance().scanMode, mColorList, 0, AmbientCarLightDeviceState.getInstance().colorWidth, (int) Math.round(AmbientCarLightDeviceState.getInstance().brightness * 2.55), AmbientCarLightDeviceState.getInstance().speed, null);
          } else {
            carLightDevice.setSingleColor(color, null);
          }
        }
      }
    });
    mSuperCircleView.setColorUpChangedListener(this);
    // Stops the surrounding ScrollView from taking over a drag on the wheel by blocking
    // interception for every event except the lift. Returning false lets the wheel still handle
    // the touch itself.
    mSuperCircleView.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) { // 抬起事件发生后，通知父布局，允许拦截
          mSvView.requestDisallowInterceptTouchEvent(false);
        } else { // 其他事件发生时，通知父布局不允许拦截
          mSvView.requestDisallowInterceptTouchEvent(true);
        }
        return false;
      }
    });
    mSbSpeed = root.findViewById(R.id.sb_speed);
    // These are the starting values. The speed label, the brightness label and the brightness
    // field are all read from the bars further down.
    mSbSpeed.setProgress(3);
    mSbBrightness = root.findViewById(R.id.sb_light);
    mSbBrightness.setProgress(50);
    reduceBrightIV = root.findViewById(R.id.reduce_bright_mode);
    addBrightIV = root.findViewById(R.id.add_bright_mode);
    reduceSpeedIV = root.findViewById(R.id.reduce_speed_mode);
    addSpeedIV = root.findViewById(R.id.add_speed_mode);
    brightProgressTV = root.findViewById(R.id.bright_progress_mode);
    speedProgressTV = root.findViewById(R.id.speed_progress);

    // 呼吸
    breatheMode = root.findViewById(R.id.tv_breathe);
    // 频闪
    strobeMode = root.findViewById(R.id.tv_strobe);
    // 慢闪
    slowFlashingMode = root.findViewById(R.id.tv_slow_flashing);

    breatheMode.setOnClickListener(this);
    strobeMode.setOnClickListener(this);
    slowFlashingMode.setOnClickListener(this);

    // 七彩1
    colorful1 = root.findViewById(R.id.tv_colorful_1);
    // 七彩2
    colorful2 = root.findViewById(R.id.tv_colorful_2);
    // 七彩3
    colorful3 = root.findViewById(R.id.tv_colorful_3);
    // 七彩4
    colorful4 = root.findViewById(R.id.tv_colorful_4);
    // 七彩5
    colorful5 = root.findViewById(R.id.tv_colorful_5);
    // 七彩6
    colorful6 = root.findViewById(R.id.tv_colorful_6);
    // 七彩7
    colorful7 = root.findViewById(R.id.tv_colorful_7);
    // 七彩8
    colorful8 = root.findViewById(R.id.tv_colorful_8);
    // textView 存入集合中
    mTextViewList.add(breatheMode);
    mTextViewList.add(strobeMode);
    mTextViewList.add(slowFlashingMode);
    mTextViewList.add(colorful1);
    mTextViewList.add(colorful2);
    mTextViewList.add(colorful3);
    mTextViewList.add(colorful4);
    mTextViewList.add(colorful5);
    mTextViewList.add(colorful6);
    mTextViewList.add(colorful7);
    mTextViewList.add(colorful8);

    colorful1.setOnClickListener(this);
    colorful2.setOnClickListener(this);
    colorful3.setOnClickListener(this);
    colorful4.setOnClickListener(this);
    colorful5.setOnClickListener(this);
    colorful6.setOnClickListener(this);
    colorful7.setOnClickListener(this);
    colorful8.setOnClickListener(this);
    // The speed buttons share onClick with the mode labels, where their cases step the speed bar
    // by one.
    reduceSpeedIV.setOnClickListener(this);
    addSpeedIV.setOnClickListener(this);

    setTextOfProgress(mSbBrightness.getProgress());
    speedProgressTV.setText(mSbSpeed.getProgress() + "");
    settingBtn = root.findViewById(R.id.setting_btn);
    onOffBtn = root.findViewById(R.id.on_off_btn);

    // Seeds the field from the bar's starting progress, so it reads 50 before any drag.
    brightness = mSbBrightness.getProgress();
  }

  /**
   * Only logs. No state is refreshed when the fragment is shown.
   */
  public void onShow() {
    Log.d(TAG, "--切换事件--");

  }

  /**
   * Every tap ends by posting a state query 240 ms later on a Handler for the calling thread's
   * looper, whatever view was tapped. This also happens when the tapped case sent nothing, such as
   * a speed tap at a limit.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.add_speed_mode:// 速度 ++
        // The upper bound is 5: at 5 a tap does nothing, and at 3 it moves to 4 and sends 4.
        // isOnTouch is false here, so the bar listener does not send again, and this case sends
        // explicitly.
        if (mSbSpeed.getProgress() < 5) {
          mSbSpeed.setProgress(mSbSpeed.getProgress() + 1);
          if (carLightDevice != null) {
            carLightDevice.setSpeed(mSbSpeed.getProgress(), null);
          }
        }
        break;
      case R.id.reduce_speed_mode:// 速度 --
        // The lower bound is 1. At 1 the tap changes nothing and sends nothing.
        if (mSbSpeed.getProgress() > 1) {
          mSbSpeed.setProgress(mSbSpeed.getProgress() - 1);
          if (carLightDevice != null) {
            carLightDevice.setSpeed(mSbSpeed.getProgress(), null);
          }
        }
        break;
      // When another mode is active, tapping breathe starts scan mode 1 with the wheel colour.
      // When mode 1 is already active, the wheel colour is sent as a single colour instead, so a
      // second tap leaves the mode.
      case R.id.tv_breathe:
        if (carLightDevice != null) {
          if (AmbientCarLightDeviceState.getInstance().scanMode != 1) {
            if (mColorList.size() > 0) mColorList.clear();
            mColorList.add(mSuperCircleView.getColor());
            Log.e(TAG, "===sendMode:modeStr 1 colorList: " + mColorList.size() + " direction: " + AmbientCarLightDeviceState.getInstance().direction + " brightness: " + AmbientCarLightDeviceState.getInstance().brightness + " speed: " + AmbientCarLightDeviceState.getInstance().speed);
            carLightDevice.setScanMode(1, mColorList, 0, AmbientCarLightDeviceState.getInstance().colorWidth, (int) Math.round(AmbientCarLightDeviceState.getInstance().brightness * 2.55), AmbientCarLightDeviceState.getInstance().speed, null);
          } else {
            carLightDevice.setSingleColor(mSuperCircleView.getColor(), null);
          }
        }
        break;
      // Works the same way as breathe, with scan mode 3. Both branches of the inner if leave
      // exactly one colour in the list.
      case R.id.tv_slow_flashing:
        if (AmbientCarLightDeviceState.getInstance().scanMode != 3) {
          if (carLightDevice != null) {
            if (mColorList.size() > 0) {
              mColorList.clear();
              mColorList.add(mSuperCircleView.getColor());
            } else {
              Log.e(TAG, "===onClick:color " + mSuperCircleView.getColor());
              mColorList.add(mSuperCircleView.getColor());
            }
            Log.e(TAG, "===sendMode:modeStr 3 colorList: " + mColorList.size() + " direction: " + AmbientCarLightDeviceState.getInstance().direction + " brightness: " + AmbientCarLightDeviceState.getInstance().brightness + " speed: " + AmbientCarLightDeviceState.getInstance().speed);
            carLightDevice.setScanMode(3, mColorList, 0, AmbientCarLightDeviceState.getInstance().colorWidth, (int) Math.round(AmbientCarLightDeviceState.getInstance().brightness * 2.55), AmbientCarLightDeviceState.getInstance().speed, null);
          }
        } else if (carLightDevice != null) {
          carLightDevice.setSingleColor(mSuperCircleView.getColor(), null);
        }
        break;
      // Works the same way as breathe, with scan mode 2. The list is cleared when non-empty and
      // then gets the wheel colour.
      case R.id.tv_strobe:
        if (AmbientCarLightDeviceState.getInstance().scanMode != 2) {
          if (carLightDevice != null) {
            if (mColorList.size() > 0)
              mColorList.clear();
            else {
              Log.e(TAG, "===onClick:color " + mSuperCircleView.getColor());
            }
            mColorList.add(mSuperCircleView.getColor());
            Log.e(TAG, "===sendMode:modeStr 2 colorList: " + mColorList.size() + " direction: " + AmbientCarLightDeviceState.getInstance().direction + " brightness: " + AmbientCarLightDeviceState.getInstance().brightness + " speed: " + AmbientCarLightDeviceState.getInstance().speed);
            carLightDevice.setScanMode(2, mColorList, 0, AmbientCarLightDeviceState.getInstance().colorWidth, (int) Math.round(AmbientCarLightDeviceState.getInstance().brightness * 2.55), AmbientCarLightDeviceState.getInstance().speed, null);
          }
        } else if (carLightDevice != null) {
          carLightDevice.setSingleColor(mSuperCircleView.getColor(), null);
        }
        break;
      // The eight preset labels map to modes 4 to 11, each the label number plus 3 (colorful1
      // gives 4, colorful5 gives 8). Unlike the custom modes, they send only the mode number. With
      // no device they show a toast, and tapping the active preset again sends the wheel colour as
      // a single colour.
      case R.id.tv_colorful_1:
        if (carLightDevice != null) {
          if (AmbientCarLightDeviceState.getInstance().scanMode != 4) {
            carLightDevice.setMode(4, null);
          } else {
            carLightDevice.setSingleColor(mSuperCircleView.getColor(), null);
          }
        } else {
          Toast.makeText(getActivity(), "设备未连接", Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.tv_colorful_2:
        if (carLightDevice != null) {
          if (AmbientCarLightDeviceState.getInstance().scanMode != 5) {
            carLightDevice.setMode(5, null);
          } else {
            carLightDevice.setSingleColor(mSuperCircleView.getColor(), null);
          }
        } else {
          Toast.makeText(getActivity(), "设备未连接", Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.tv_colorful_3:
        if (carLightDevice != null) {
          if (AmbientCarLightDeviceState.getInstance().scanMode != 6) {
            carLightDevice.setMode(6, null);
          } else {
            carLightDevice.setSingleColor(mSuperCircleView.getColor(), null);
          }
        } else {
          Toast.makeText(getActivity(), "设备未连接", Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.tv_colorful_4:
        if (carLightDevice != null) {
          if (AmbientCarLightDeviceState.getInstance().scanMode != 7) {
            carLightDevice.setMode(7, null);
          } else {
            carLightDevice.setSingleColor(mSuperCircleView.getColor(), null);
          }
        } else {
          Toast.makeText(getActivity(), "设备未连接", Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.tv_colorful_5:
        if (carLightDevice != null) {
          if (AmbientCarLightDeviceState.getInstance().scanMode != 8) {
            carLightDevice.setMode(8, null);
          } else {
            carLightDevice.setSingleColor(mSuperCircleView.getColor(), null);
          }
        } else {
          Toast.makeText(getActivity(), "设备未连接", Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.tv_colorful_6:
        if (carLightDevice != null) {
          if (AmbientCarLightDeviceState.getInstance().scanMode != 9) {
            carLightDevice.setMode(9, null);
          } else {
            carLightDevice.setSingleColor(mSuperCircleView.getColor(), null);
          }
        } else {
          Toast.makeText(getActivity(), "设备未连接", Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.tv_colorful_7:
        if (carLightDevice != null) {
          if (AmbientCarLightDeviceState.getInstance().scanMode != 10) {
            carLightDevice.setMode(10, null);
          } else {
            carLightDevice.setSingleColor(mSuperCircleView.getColor(), null);
          }
        } else {
          Toast.makeText(getActivity(), "设备未连接", Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.tv_colorful_8:
        if (carLightDevice != null) {
          if (AmbientCarLightDeviceState.getInstance().scanMode != 11) {
            carLightDevice.setMode(11, null);
          } else {
            carLightDevice.setSingleColor(mSuperCircleView.getColor(), null);
          }
        } else {
          Toast.makeText(getActivity(), "设备未连接", Toast.LENGTH_SHORT).show();
        }
        break;
    }
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // The device reference is read when the runnable runs, not when it is posted, so a device
        // set or cleared within the 240 ms is the one used.
        if (carLightDevice != null) {
          carLightDevice.queryState(null);
        }
      }
    }, 240);
  }

  /**
   * 字体选中后颜色由黑色变为白色
   *
   * @param selectTextView
   */
  private void orientationSelect(TextView selectTextView) {
    // A non-null view selects that label and deselects the rest. Null deselects every label, but
    // only while the fragment is added, because getResources needs an attached context.
    try {
      if (selectTextView != null && mTextViewList != null && mTextViewList.size() > 0) {
        for (TextView textView : mTextViewList) {
          if (textView == selectTextView) {
            textView.setSelected(true);
            textView.setTextColor(getResources().getColor(R.color.color_white));
          } else {
            textView.setSelected(false);
            textView.setTextColor(getResources().getColor(R.color.black));
          }

        }
      } else {
        if (isAdded() && (mTextViewList != null && mTextViewList.size() > 0)) {
          for (TextView textView : mTextViewList) {
            textView.setSelected(false);
            textView.setTextColor(getResources().getColor(R.color.black));
          }
        }
      }
    } catch (Exception e) {
    }

  }

  private void initListener() {
    // Both bars send commands only during a user drag. At the end of the drag they report to the
    // activity and schedule a state query.
    mSbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.d(TAG, "===亮度onProgressChanged   " + progress);
        setTextOfProgress(progress);
        // Only user drags send. Below 20 the bar is set back to 20, which calls this method again
        // with 20 and sends round(20 × 2.55) = 51. The brightness field changes only when a device
        // is set.
        if (isOnTouch) {
          if (progress >= 20) {
            if (carLightDevice != null) {
              brightness = progress;
              int brightValue = (int) Math.round(progress * 2.55);
              setDeviceBrightness(brightValue);
            }
          } else {
            mSbBrightness.setProgress(20);
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d(TAG, "亮度onStartTrackingTouch");
        isOnTouch = true;
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d(TAG, "亮度onStopTrackingTouch");
        // On release, the activity gets the final percent raised to at least 20. About 60 ms
        // later, the device that DeviceConnectedBus holds for mBleAddress is queried, and this
        // lookup does not use the carLightDevice field.
        if (isOnTouch) {
          if (seekBar.getProgress() >= 20) {
            mMainActivity.onBrightnessChange(seekBar.getProgress());
          } else {
            mMainActivity.onBrightnessChange(20);
          }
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
        // Cleared in every case, so bar changes made from code afterwards stay silent.
        isOnTouch = false;
      }
    });
    mSbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The speed label follows every change. Only user drags are sent, one setSpeed call per
        // progress step.
        speedProgressTV.setText(progress + "");
        if (isOnTouch) {
          if (carLightDevice != null) {
            setDeviceSpeed(progress);
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d(TAG, "速度onStartTrackingTouch");
        isOnTouch = true;
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d(TAG, "速度onStopTrackingTouch");
        // Works like the brightness release: the activity gets the final speed with no lower
        // clamp, then the bus device is queried about 60 ms later.
        if (isOnTouch) {
          ((MainAmbientActivity) getActivity()).updateSpeedChange(seekBar.getProgress());
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              AmbientCarLightDevice ambientCarLightDevice = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.mApp).getDevice(AmbientCarLightDevice.mBleAddress);
              if (ambientCarLightDevice != null) {
                ambientCarLightDevice.queryState(null);
              }
            }
          }, 60);
        }
        isOnTouch = false;
      }
    });
    settingBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the settings screen with the activity's filtered Bluetooth device list, passed
        // under the key deviceList.
        List<BluetoothDevice> filteredDeviceList = ((MainAmbientActivity) requireActivity()).filteredDeviceList;
        Intent intent = new Intent(App.getApp(), AmbientSettingActivity.class);
        intent.putParcelableArrayListExtra("deviceList", (ArrayList<BluetoothDevice>) filteredDeviceList);
        startActivity(intent);

      }
    });
    onOffBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The new state is the opposite of mainSwitch in the shared state, not of the button's
        // current look. The activity is told, the device is commanded, and it is queried 100 ms
        // later. If the bus holds no device for the address, the tap does nothing, not even a
        // toast.
        AmbientCarLightDevice ambientCarLightDevice = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.getApp()).getDevice(AmbientCarLightDevice.mBleAddress);
        if (ambientCarLightDevice != null) {
          onOffBtn.setSelected(!AmbientCarLightDeviceState.getInstance().mainSwitch);
          MainAmbientActivity ambientActivity = (MainAmbientActivity) requireActivity();
          ambientActivity.updateSwitchChange(onOffBtn.isSelected());
          ambientCarLightDevice.setMainSwitch(onOffBtn.isSelected(), null);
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
   * 设置进度文字显示
   *
   * @param progress
   */
  private void setTextOfProgress(int progress) {
    // Appends a percent sign, so 50 shows as "50%".
    brightProgressTV.setText(progress + "%");
  }

  /**
   * Passing null puts the fragment back into its not-connected behaviour, where sends are skipped
   * or show a toast.
   */
  public void setCarLightDevice(AmbientCarLightDevice carLightDevice) {
    this.carLightDevice = carLightDevice;
    Log.d(TAG, "setCarLightDevice: " + carLightDevice);
  }

  /**
   * 设置指令
   *
   * @param str
   */
  private void setDeviceModeByCmd(String[] str) {
    // The array needs at least four elements, or reading index 3 throws
    // ArrayIndexOutOfBoundsException. The values are read before the device check, so even a
    // not-connected call must pass a full array.
    final String colorcount = str[0];
    final String mode = str[1];
    final String color1 = str[2];
    final String color2 = str[3];
    if (carLightDevice != null) {


    } else {
      Toast.makeText(App.getApp(), "设备未连接", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 设置亮度
   *
   * @param progress
   */
  private void setDeviceBrightness(int progress) {
    // The log includes the 0/1 channel flags from getSelectedChannel. The value logged is already
    // on the 0–255 scale.
    Log.d(TAG, "View发送指令" + getSelectedChannel() + "亮度" + progress);
    if (carLightDevice != null) {
      carLightDevice.setBrightness(progress, null);
    } else {
      Toast.makeText(App.getApp(), "设备未连接", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 设置速度
   *
   * @param progress
   */
  private void setDeviceSpeed(int progress) {
    // Receives the raw bar progress, which is not rescaled the way brightness is.
    Log.d(TAG, "View发送指令" + getSelectedChannel() + "速度" + progress);
    if (carLightDevice != null) {
      carLightDevice.setSpeed(progress, null);
    } else {
      Toast.makeText(App.getApp(), "设备未连接", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 获取选中的通道位置
   */
  private StringBuilder getSelectedChannel() {
    // Builds four 0/1 flags, in channel order "1" to "4", from the views whose border shows. For
    // example, bordered channels 1 and 3 give "1010", and no bordered channel gives "0000". Other
    // labels are ignored, and a label that appears twice still sets one flag.
    String one = "0";
    String two = "0";
    String three = "0";
    String four = "0";
    for (ChannelView channelView : channelViewList) {
      if (channelView.isBorderShow()) {
        switch (channelView.getText()) {
          case "1":
            one = "1";
            break;
          case "2":
            two = "1";
            break;
          case "3":
            three = "1";
            break;
          case "4":
            four = "1";
            break;
        }
      }
    }
    StringBuilder selectCmd = new StringBuilder();
    selectCmd.append(one);
    selectCmd.append(two);
    selectCmd.append(three);
    selectCmd.append(four);
    return selectCmd;
  }

  /**
   * Applies the speed and brightness the device reports. Outside a user drag isOnTouch is false,
   * so the bar listeners only update the labels and send nothing back.
   */
  @Override
  public void updateSpeedAndBrightState(int speed, int bright) {
    Log.d(TAG, "updateSpeedAndBrightState: " + bright);

    mSbBrightness.setProgress(bright);
    mSbSpeed.setProgress(speed);
  }

  @Override
  public void updateChannelState(ArrayList<ChannelState> stateList) {
    // Every ChannelView whose label text equals the reported name is updated. Mode 0 gets an inner
    // colour from the report, and other modes only change the view's mode.
    for (ChannelState state : stateList) {
      String stateName = state.getName();
      for (ChannelView channelView : channelViewList) {
        if (stateName.equals(channelView.getText())) {
          if (state.getMode() == 0) {
            channelView.changeMode(0);
            // Reads the first six hex characters as red, green and blue pairs and doubles each.
            // For example, "402010" gives 64, 32, 16, which become 128, 64, 32 before colorFix.
            // The colour string needs at least six characters, or substring throws.
            String rgb = state.getColor().substring(0, 6);
            int r = StringHexUtils.sixteenStr2Ten(rgb.substring(0, 2));
            int g = StringHexUtils.sixteenStr2Ten(rgb.substring(2, 4));
            int b = StringHexUtils.sixteenStr2Ten(rgb.substring(4, 6));
            // 通道颜色值放大2倍
            r = r * 2;
            g = g * 2;
            b = b * 2;
            // An all-black channel is skipped; later channels in stateList are still updated.
            if (r == 0 && g == 0 && b == 0) continue;
            channelView.setInnerColor(Color.rgb(colorFix(r), colorFix(g), colorFix(b)));
          } else {
            channelView.changeMode(state.getMode());
          }
        }
      }
    }
  }

  /**
   * With customMode true, scanModes 1 to 3 highlight breathe, strobe and slow flashing. With it
   * false, 4 to 11 highlight colorful1 to colorful8. Any other value clears all highlights, and
   * the power button follows mainSwitch on every call.
   */
  @Override
  public void updateUiState(AmbientCarLightDeviceState state) {
    super.updateUiState(state);
    Log.e(TAG, "===updateUiState: " + state.scanMode);
    onOffBtn.setSelected(state.mainSwitch);
    if (state.customMode) {
      switch (state.scanMode) {
        case 1:
          orientationSelect(breatheMode);
          break;
        case 2:
          orientationSelect(strobeMode);
          break;
        case 3:
          orientationSelect(slowFlashingMode);
          break;
        default:
          orientationSelect(null);
          break;
      }
    } else {
      switch (state.scanMode) {
        case 4:
          orientationSelect(colorful1);
          break;
        case 5:
          orientationSelect(colorful2);
          break;
        case 6:
          orientationSelect(colorful3);
          break;
        case 7:
          orientationSelect(colorful4);
          break;
        case 8:
          orientationSelect(colorful5);
          break;
        case 9:
          orientationSelect(colorful6);
          break;
        case 10:
          orientationSelect(colorful7);
          break;
        case 11:
          orientationSelect(colorful8);
          break;
        default:
          orientationSelect(null);
          break;
      }
    }
  }

  /**
   * Stores the listener for later use. Passing null replaces any listener set before.
   */
  public void setWheelScrollListener(WheelScrollListener wheelScrollListener) {
    this.wheelScrollListener = wheelScrollListener;
  }

  /**
   * A single-method callback that owners set through setWheelScrollListener.
   */
  public interface WheelScrollListener {
    void wheelScrollCallback();
  }

  @Override
  public void onUpColorChange(boolean isUp) {
    if (isUp) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if (carLightDevice != null) {
            carLightDevice.queryState(null);
          }
        }
      }, 240);
    }
  }
}
