/*
 * RecyclerView adapter listing Bluetooth devices, each row showing a name, a MAC address and a
 * connection label. The name is a saved alias read from the "LEDCONTROL" preferences under the MAC
 * address, falling back to the name the device reports. The label reads connected only for the
 * device whose address equals CarLightDevice.macAddress and that DeviceConnectedBus currently
 * holds. Taps and long taps pass the BluetoothDevice at the holder's position to the owner's
 * listeners. The constructor keeps the given list by reference, so the owner's later edits show
 * after a notify call.
 */
package com.vellenia.ledcontrol.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.ble.CarLightDevice;
import com.vellenia.ledcontrol.utils.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    private static final String TAG = "DeviceAdapter";
    private List<BluetoothDevice> mDeviceList = new ArrayList<>();
    private OnDeviceItemClickListener mOnDeviceItemClickListener;
    private OnDeviceItemLongClickListener mOnDeviceItemLongClickListener;
    /**
     * Taken from the parent in onCreateViewHolder and used during binding for preferences, strings
     * and the connection lookup.
     */
    private Context mContext;
    private SharedPreferenceUtil sharedPreferenceUtil;

    public DeviceAdapter(List<BluetoothDevice> deviceList) {
        this.mDeviceList = deviceList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 while a holder is being removed or is not yet laid
                // out; this check avoids calling get(-1) on the list.
                if (mOnDeviceItemClickListener != null && viewHolder.getAdapterPosition() > -1) {
                    mOnDeviceItemClickListener.onClick(v, mDeviceList.get(viewHolder.getAdapterPosition()));
                }
            }
        });
        viewHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnDeviceItemLongClickListener != null && viewHolder.getAdapterPosition() > -1) {
                    mOnDeviceItemLongClickListener.onClick(v, mDeviceList.get(viewHolder.getAdapterPosition()));
                }
                // Consumed, so the row's click (switch device) does not follow on release.
                return true;
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BluetoothDevice bluetoothDevice = mDeviceList.get(position);

        Log.d(TAG, "onBindViewHolder: " + bluetoothDevice.getAddress());
        // Created lazily on the first bind because mContext is only known once a holder has been
        // created.
        if (sharedPreferenceUtil == null) {
            sharedPreferenceUtil = new SharedPreferenceUtil(mContext);
        }
        // Looks up a user-given name stored under the device address; a null result falls back to
        // the Bluetooth name below.
        String devName = (String) sharedPreferenceUtil.getData("LEDCONTROL", bluetoothDevice.getAddress(), 0);
        if (devName == null) {
            holder.mTvDeviceName.setText(bluetoothDevice.getName());
        } else {
            holder.mTvDeviceName.setText(devName);
        }
        holder.mTvDeviceMac.setText(bluetoothDevice.getAddress());
        // Both addresses are trimmed before comparing, and the device must also be registered with
        // DeviceConnectedBus; a matching address alone does not show connected, and every other
        // row, a recycled one too, has its label cleared.
        if (CarLightDevice.macAddress.trim().equals(bluetoothDevice.getAddress().trim()) && DeviceConnectedBus.getInstance(mContext).getDevice(CarLightDevice.macAddress.trim()) != null) {
            holder.mTvConnectState.setText(mContext.getString(R.string.deviceIsConnected));
        } else {
            holder.mTvConnectState.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return mDeviceList.size();
    }


    public void setOnItemClickListener(OnDeviceItemClickListener onDeviceItemClickListener) {
        this.mOnDeviceItemClickListener = onDeviceItemClickListener;
    }

    public void setOnItemLongClickListener(OnDeviceItemLongClickListener listener) {
        this.mOnDeviceItemLongClickListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTvDeviceName;
        TextView mTvDeviceMac;
        ImageView mIvConnectState;
        TextView mTvConnectState;
        public View container;

        public ViewHolder(View itemView) {
            super(itemView);
            this.container = itemView;
            mTvDeviceName = itemView.findViewById(R.id.tv_device_name);
            mTvDeviceMac = itemView.findViewById(R.id.tv_device_mac);
            mIvConnectState = itemView.findViewById(R.id.iv_connect_state);
            mTvConnectState=itemView.findViewById(R.id.tv_connect_state);
        }
    }

    public interface OnDeviceItemClickListener {
        void onClick(View view, BluetoothDevice device);
    }

    public interface OnDeviceItemLongClickListener {
        void onClick(View view, BluetoothDevice device);
    }
}
