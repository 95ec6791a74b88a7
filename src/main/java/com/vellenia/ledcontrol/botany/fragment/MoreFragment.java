/*
 * Shows a page with two rows, device management and instructions. The device row first calls
 * unRegisterCallback on the host MainBotanyActivity and then starts DeviceListActivity for a
 * result with that class's request code, so the result goes to the host activity. The instructions
 * row starts HelpActivity. The lifecycle overrides only call through or log, and onClick and
 * setCarLightDevice do nothing.
 */
package com.vellenia.ledcontrol.botany.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.ble.CarLightDevice;
import com.vellenia.ledcontrol.botany.activity.DeviceListActivity;
import com.vellenia.ledcontrol.botany.activity.HelpActivity;
import com.vellenia.ledcontrol.botany.activity.MainBotanyActivity;
import com.vellenia.ledcontrol.fragment.BaseFragment;

public class MoreFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "MoreFragment:";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_botany_more, container,
                false);
        initView(view);

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onShow() {
        Log.d("MyFragment", "切换=onShow");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("MyFragment", "切换=onAttach");

    }

    /**
     * Empty: each row uses its own listener, not this one.
     */
    public void onClick(View v) {

    }

    private void initView(View view) {
        // The host must be a MainBotanyActivity or the cast throws; its callbacks are unregistered
        // before the list screen opens.
        view.findViewById(R.id.device_manager_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainBotanyActivity) getActivity()).unRegisterCallback();
                getActivity().startActivityForResult(new Intent(getActivity(), DeviceListActivity.class), DeviceListActivity.requestCode);
            }
        });

        view.findViewById(R.id.instructions_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), HelpActivity.class));
            }
        });
    }

    public void setCarLightDevice(CarLightDevice carLightDevice) {
    }
}
