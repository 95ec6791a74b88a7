/*
 * Turns a list of BluetoothDevice objects into rows showing a name, the MAC and a connected label.
 * The list is shared by reference with the owning activity, which changes it and calls
 * notifyDataSetChanged. A saved custom name from shared preferences, keyed by MAC, is shown in
 * place of the advertised name. A row is labelled connected only when its address matches the
 * static AmbientCarLightDevice.mBleAddress and DeviceConnectedBus holds a device for that address.
 * Clicks and long clicks pass the device at the holder's current position to the registered
 * listener.
 */
package com.vellenia.ledcontrol.ambient.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.ambient.ble.AmbientCarLightDevice;
import com.vellenia.ledcontrol.utils.SharedPreferenceUtil;

import java.util.List;

public class AmbientDeviceAdapter extends RecyclerView.Adapter<AmbientDeviceAdapter.ViewHolder> {
    private static final String TAG = "DeviceAdapter";
    private List<BluetoothDevice> mDeviceList;
    private OnDeviceItemClickListener mOnDeviceItemClickListener;
    private OnDeviceItemLongClickListener mOnDeviceItemLongClickListener;
    private SharedPreferenceUtil sharedPreferenceUtil;
    private Context mContext;

    public interface OnDeviceItemLongClickListener {
        void onClick(View view, BluetoothDevice bluetoothDevice);
    }

    public interface OnDeviceItemClickListener {
        void onClick(View view, BluetoothDevice bluetoothDevice);
    }


    public AmbientDeviceAdapter(List<BluetoothDevice> mDeviceList) {
        this.mDeviceList = mDeviceList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for onBindViewHolder, which needs a Context for preferences and strings. A holder
        // is always created before it is bound, so the field is set by then.
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 while a row is being removed or updated. The check
                // avoids calling get(-1) in that window.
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
                // Consumed, so the row's click (which switches the device) does not follow.
                return true;
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BluetoothDevice bluetoothDevice = mDeviceList.get(position);
        Log.d(TAG, "onBindViewHolder: " + bluetoothDevice.getAddress());
        // The preferences helper is created once, on the first bind.
        if (sharedPreferenceUtil == null) {
            sharedPreferenceUtil = new SharedPreferenceUtil(mContext);
        }

        // The stored value is cast to String. When it is null, the row falls back to the device's
        // advertised name.
        String name = (String) sharedPreferenceUtil.getData("LEDCONTROL", bluetoothDevice.getAddress(), 0);
        if (name == null) {
            holder.mTvDeviceName.setText(bluetoothDevice.getName());
        } else {
            holder.mTvDeviceName.setText(name);
        }

        holder.mTvDeviceMac.setText(bluetoothDevice.getAddress());

        // Only the row of the current address whose device the bus holds shows connected. Every
        // other row, including the current address while the bus has no device for it (still
        // connecting, or dropped), gets a blank label, so a recycled row never keeps an old one.
        if (bluetoothDevice.getAddress() != null && AmbientCarLightDevice.mBleAddress != null) {
            if (AmbientCarLightDevice.mBleAddress.trim().equals(bluetoothDevice.getAddress().trim()) && DeviceConnectedBus.getInstance(App.mApp).getDevice(AmbientCarLightDevice.mBleAddress.trim()) != null) {
                holder.mTvConnectState.setText(mContext.getString(R.string.deviceIsConnected));
            } else {
                holder.mTvConnectState.setText("");
            }
        } else {
            holder.mTvConnectState.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return mDeviceList.size();
    }

    public void setOnItemClickListener(OnDeviceItemClickListener itemClickListener) {
        mOnDeviceItemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(OnDeviceItemLongClickListener itemLongClickListener) {
        mOnDeviceItemLongClickListener = itemLongClickListener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTvDeviceName;
        TextView mTvDeviceMac;
        ImageView mIvConnectState;
        TextView mTvConnectState;
        public View container;


        public ViewHolder(View view) {
            super(view);
            this.container = view;
            mTvDeviceName = itemView.findViewById(R.id.tv_device_name);
            mTvDeviceMac = itemView.findViewById(R.id.tv_device_mac);
            mIvConnectState = itemView.findViewById(R.id.iv_connect_state);

            mTvConnectState = itemView.findViewById(R.id.tv_connect_state);
        }
    }
}
