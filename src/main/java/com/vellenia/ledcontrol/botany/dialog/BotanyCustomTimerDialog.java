/*
 * A full-screen dialog for picking a timer time on hour and minute wheels and the red and blue
 * levels on two seek bars, all wired up in the constructor. After construction, setTimerLight
 * preloads the controls, either from an existing entry or from the current time with both levels
 * at 125. show then stretches the window to the whole screen. OK builds a new TimerLight from the
 * wheels' current indices and the seek bars' progress, hands it to the callback and dismisses;
 * cancel only dismisses.
 */
package com.vellenia.ledcontrol.botany.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.bigkoo.pickerview.adapter.NumericWheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.botany.bean.TimerLight;

import java.util.Date;

public class BotanyCustomTimerDialog extends Dialog {

    private Context context;
    private Callback mCallback;

    private WheelView wheelViewHour;
    private WheelView wheelViewMin;
    private SeekBar red_value_sb;
    private SeekBar blue_value_sb;


    public BotanyCustomTimerDialog(Context context, Callback callback) {
        super(context, R.style.BotanyCustomTimerDialog);
        this.context = context;
        this.mCallback = callback;
        // Touches outside the content don't dismiss it, so it closes through its buttons or the
        // system back action.
        setCanceledOnTouchOutside(false);
        getWindow().setGravity(Gravity.CENTER);
        // The content view must be set before the findViewById calls below, which would otherwise
        // find nothing.
        setContentView(R.layout.dialog_custom_timer);
        wheelViewMin=findViewById(R.id.min);
        wheelViewHour = findViewById(R.id.hour);
        red_value_sb = findViewById(R.id.red_value_sb);
        blue_value_sb = findViewById(R.id.blue_value_sb);
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback!=null) {
                    TimerLight light = new TimerLight();
                    // The wheel index equals the value because both adapters start at 0: index 9
                    // on the hour wheel is 9 o'clock.
                    light.hour = wheelViewHour.getCurrentItem();
                    light.minute = wheelViewMin.getCurrentItem();
                    // Progress is taken as is; the list later shows it as a share of 255.
                    light.red = red_value_sb.getProgress();
                    light.blue = blue_value_sb.getProgress();
                    mCallback.callback(light);
                }
                // Dismisses whether or not a callback was given.
                dismiss();
            }
        });
        initTimePickerView();
    }

    private void initTimePickerView() {
        // The range 0..23 is inclusive, so indices 0-23 map straight to hours, and 0..59 below
        // does the same for minutes.
        wheelViewHour.setAdapter(new NumericWheelAdapter(0,23));
        wheelViewHour.setLabel(context.getString(R.string.hour));
        // These starting positions show until setTimerLight overrides them.
        wheelViewHour.setCurrentItem(15);
        wheelViewHour.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                Log.e("onItemSelected","wheelViewHour:"+index);
            }
        });

        wheelViewMin.setAdapter(new NumericWheelAdapter(0,59));
        wheelViewMin.setLabel(context.getString(R.string.min));
        wheelViewMin.setCurrentItem(30);
        wheelViewMin.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                Log.e("onItemSelected","wheelViewMin:"+index);
            }
        });

        setWheelViewStyle(wheelViewHour);
        setWheelViewStyle(wheelViewMin);
    }

    private void setWheelViewStyle(WheelView wheelView){
        // The selected item is drawn in blue and the others in grey.
        wheelView.setTextColorCenter(Color.parseColor("#1592F0"));
        wheelView.setTextColorOut(Color.parseColor("#3D3D3D"));
    }

    public void setTimerLight(TimerLight light){
        // With no entry, as when adding a timer, the controls start at the device's local hour and
        // minute and both levels at 125, which the list shows as 49%.
        if (light==null){
            light = new TimerLight();
            light.hour = new Date().getHours();
            light.minute = new Date().getMinutes();
            light.red=125;
            light.blue=125;
        }
        // The values are used directly as wheel indices, so hour must lie in 0-23 and minute in
        // 0-59.
        wheelViewHour.setCurrentItem(light.hour);
        wheelViewMin.setCurrentItem(light.minute);
        red_value_sb.setProgress(light.red);
        blue_value_sb.setProgress(light.blue);
    }

    @Override
    public void show() {
        super.show();
        // Width and height MATCH_PARENT plus zero decor padding make the dialog window fill the
        // screen edge to edge.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().getDecorView().setPadding(0,0,0, 0);
        getWindow().setAttributes(layoutParams);
    }



    /**
     * Receives the newly built entry when OK is pressed.
     */
    public interface Callback {
        void callback(TimerLight light);
    }
}
