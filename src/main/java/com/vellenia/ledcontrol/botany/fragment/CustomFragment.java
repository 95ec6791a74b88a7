/*
 * Keeps the device's custom timer schedule in a local list, shows it through TimerAdapter, and
 * lets the user add, edit or delete entries through BotanyCustomTimerDialog while the device is
 * on. Edits change only the local list, mark it unsent and enable the set button; pressing that
 * button writes the whole list to the device in sendTimerLights. setDeviceTimers replaces the list
 * with given entries without marking it unsent. calcelSetting drops the pending flag and asks the
 * host activity, after a delay, to query the timers again. The host must be a MainBotanyActivity,
 * and setBotanyLightDevice must be called before any button acts.
 */
package com.vellenia.ledcontrol.botany.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.ble.BotanyLightDevice;
import com.vellenia.ledcontrol.botany.activity.MainBotanyActivity;
import com.vellenia.ledcontrol.botany.adapter.TimerAdapter;
import com.vellenia.ledcontrol.botany.bean.TimerLight;
import com.vellenia.ledcontrol.botany.dialog.BotanyCustomTimerDialog;
import com.vellenia.ledcontrol.fragment.BaseFragment;
import com.vellenia.ledcontrol.model.BotanyDeviceState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class CustomFragment extends BaseFragment{

    public static final String TAG="CustomFragment:";

    /**
     * Working schedule, sorted by time after each add or edit; sorting replaces it with a new
     * list, and this same instance is what the adapter receives.
     */
    private List<TimerLight> timerLightList = new ArrayList<>();

    private TimerAdapter timerAdapter;
    private RecyclerView custom_timer_RV;

    private MainBotanyActivity mCallBack;

    private BotanyLightDevice botanyLightDevice;

    private Button sheding;

    /**
     * True once the local list has unsent changes; cleared by sendTimerLights and calcelSetting.
     */
    private boolean needSendDevice = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_botany_custom,container,false);
        initView(view);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Re-evaluates the set button when the fragment is shown: it is enabled whenever the list has
     * any entries.
     */
    public void onShow() {
        Log.d("MyFragment","切换=onShow");
        setSheDingAble(timerLightList.size()>0);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        mCallBack = (MainBotanyActivity) context;
        Log.d("MyFragment","切换=onAttach");
    }

    public void setBotanyLightDevice(BotanyLightDevice botanyLightDevice) {
        this.botanyLightDevice = botanyLightDevice;
    }

    private void setSheDingAble(boolean clickable){
        // Skips the update before attach, since getResources needs a host; initView must also have
        // run, because sheding is assigned there.
        if(isAdded())
            //如果当前fragment与activity有关联并且已经attach到activity上了;

        {
            this.sheding.setClickable(clickable);
            this.sheding.setBackground(clickable?getResources().getDrawable(R.drawable.blue_corner_bg):getResources().getDrawable(R.drawable.gary_corner_bg));
        }
    }

    private void initView(View view) {

        view.findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every action is ignored unless a device is set and its state reports it switched
                // on.
                if (null != botanyLightDevice && botanyLightDevice.getBotanyDeviceState().onoff) {
                    addTimerClick();
                }
            }
        });

        sheding = view.findViewById(R.id.sheding);
        setSheDingAble(timerLightList.size()>0);
        sheding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != botanyLightDevice && botanyLightDevice.getBotanyDeviceState().onoff) {
                    sendTimerLights();
                }
            }
        });


        custom_timer_RV = view.findViewById(R.id.custom_timer_RV);
        // A vertical list whose layout manager uses the application context.
        LinearLayoutManager layoutManager = new LinearLayoutManager(App.getApp());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        custom_timer_RV.setLayoutManager(layoutManager);
        timerAdapter=new TimerAdapter();
        custom_timer_RV.setAdapter(timerAdapter);
        timerAdapter.setOnModeActionListener(new TimerAdapter.OnModeActionListener() {
            @Override
            public void onModeEdit(TimerLight timerLight) {
                if (null != botanyLightDevice && botanyLightDevice.getBotanyDeviceState().onoff) {
                    // The entry is found by equals, that is by hour and minute, and then edited at
                    // that index.
                    for (int i = 0;i<timerLightList.size();i++)
                        if (timerLightList.get(i).equals(timerLight)){
                            updateTimerClick(i);
                            break;
                        }
                }
            }

            @Override
            public void onModeDelete(TimerLight timerLight) {
                if (null != botanyLightDevice && botanyLightDevice.getBotanyDeviceState().onoff) {
                    for (int i = 0; i < timerLightList.size(); i++)
                        if (timerLightList.get(i).equals(timerLight)) {
                            // Removing marks the list unsent and enables the set button through
                            // setTimerAdapter(true).
                            timerLightList.remove(i);
                            setTimerAdapter(true);
                            break;
                        }
                }
            }
        });


    }

    /**
     * Passing false disables the set button but leaves any earlier needSendDevice flag unchanged.
     */
    public void setDeviceTimers(List<TimerLight> timerLights){
        timerLightList.clear();
        timerLightList.addAll(timerLights);
        setTimerAdapter(false);
    }

    private void setTimerAdapter(boolean needSendDevice){
        if (timerAdapter==null){
            return;
        }
        // ListAdapter ignores a list identical to the one it already holds, so after in-place
        // changes such as remove, the explicit notifyDataSetChanged refreshes the rows.
        timerAdapter.submitList(timerLightList);
        timerAdapter.notifyDataSetChanged();
        // The field is only ever set here, never cleared, so a later call with false keeps a
        // pending send pending.
        if(needSendDevice){
            this.needSendDevice = needSendDevice;
        }
        // The button state follows the argument, not the field.
        setSheDingAble(needSendDevice);
    }

    public void sendTimerLights(){
        Log.e(TAG,"发送数据到设备 闹钟数量："+timerLightList.size());
        if(null!=botanyLightDevice) {
            needSendDevice = false;
            setSheDingAble(false);
            // The whole list is sent, even when it is empty.
            botanyLightDevice.sendTimerLights(timerLightList);

            // With an empty schedule, the current red and blue levels from the device state are
            // also sent again through setBrightness.
            if (timerLightList.size() == 0) {
                botanyLightDevice.setBrightness(0, botanyLightDevice.getBotanyDeviceState().red, null);
                botanyLightDevice.setBrightness(1, botanyLightDevice.getBotanyDeviceState().blue, null);
            }
            BotanyDeviceState deviceState = botanyLightDevice.getBotanyDeviceState();
            // Local state switches to custom mode with timer 0 without waiting for a reply from
            // the device.
            deviceState.mode = BotanyDeviceState.Mode.customMode;
            deviceState.timer = 0;
        }
    }

    /**
     * Reports unsent changes only while the device is set and on; otherwise it returns false even
     * if changes are pending.
     */
    public boolean needSetting(){
        if(botanyLightDevice!=null&&botanyLightDevice.getBotanyDeviceState().onoff){
            return needSendDevice;
        }else{
            return false;
        }
    }

    private void addTimerClick() {
        // The list is capped at 48 entries; at exactly 48 a toast is shown and no dialog opens.
        if (timerLightList.size()==48){
            Toast.makeText(getContext(),getString(R.string.timer_max_tips),Toast.LENGTH_LONG).show();
            return;
        }
        // Index -1 means add rather than replace.
        updateTimerClick(-1);
    }

    private void updateTimerClick(int index) {
        BotanyCustomTimerDialog timerDialog = new BotanyCustomTimerDialog(getActivity(), new BotanyCustomTimerDialog.Callback() {
            @Override
            public void callback(TimerLight light) {
                // Rejects a time already used by another entry, skipping the one being edited.
                // Example: keeping 08:00 while editing index 2 passes, but changing it to 09:30
                // while index 0 holds 09:30 is refused.
                if(include(light,index)){
                    Toast.makeText(getActivity(),getString(R.string.cannot_add_same),Toast.LENGTH_LONG).show();
                    return;
                }
                if(index>=0){
                    timerLightList.set(index,light);
                }else{
                    timerLightList.add(light);
                }
                // Sorts by hour, then by minute: 18:05, 06:30, 06:10 becomes 06:10, 06:30, 18:05,
                // and the sorted copy replaces the field.
                timerLightList=timerLightList.stream().sorted(new Comparator<TimerLight>() {
                    @Override
                    public int compare(TimerLight o1, TimerLight o2) {
                        return o1.hour==o2.hour?o1.minute-o2.minute:o1.hour-o2.hour;
                    }
                }).collect(Collectors.toList());
                setTimerAdapter(true);

            }
        });
        // Runs after construction so it overrides the dialog's starting positions; for an add,
        // null makes the dialog start at the current time.
        timerDialog.setTimerLight(index<0?null:timerLightList.get(index));
        timerDialog.show();
    }

    /**
     * Matches by equals, so only hour and minute count; with index -1 every entry is checked.
     */
    private boolean include(TimerLight light,int index) {
        for (int i=0;i<timerLightList.size();i++){
            if (index!=i){
                if (timerLightList.get(i).equals(light)){ //时分相同，就认为相同
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the pending flag without updating the button, then asks the activity after 1000 ms to
     * query the timer state. new Handler() binds to the calling thread's looper, so this must be
     * called on a thread that has one, such as the main thread.
     */
    public void calcelSetting(){
        needSendDevice = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallBack.queryTimerState();
            }
        },1000);
    }

}
