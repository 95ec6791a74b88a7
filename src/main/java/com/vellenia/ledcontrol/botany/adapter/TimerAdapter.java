/*
 * Shows a list of timer entries, each row giving a zero-padded hour and minute and the red and
 * blue levels as percentages, and forwards row taps and delete taps to one listener. Rows are
 * diffed by time: two entries are the same item when hour and minute match, and their contents
 * also compare red and blue. onBindViewHolder stores the bound TimerLight as the tag of the row
 * container and of the delete view. The shared onClick reads the entry back from the tapped view
 * and dispatches on that view's id.
 */
package com.vellenia.ledcontrol.botany.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.botany.bean.TimerLight;

import java.util.List;

public class TimerAdapter extends ListAdapter<TimerLight, TimerAdapter.ViewHolder> implements View.OnClickListener{

    public static final String TAG="列表:";

    private OnModeActionListener mOnModeActionListener;

    public TimerAdapter(){
        super(new DiffUtil.ItemCallback<TimerLight>(){
            @Override
            public boolean areItemsTheSame(@NonNull TimerLight oldItem, @NonNull TimerLight newItem) {
                // Items are identified by hour and minute alone, so an entry whose time changes is
                // handled as one row removed and another inserted.
                return oldItem.hour == newItem.hour &&oldItem.minute == newItem.minute;
            }

            @Override
            public boolean areContentsTheSame(@NonNull TimerLight oldItem, @NonNull TimerLight newItem) {
                // TimerLight.equals compares only hour and minute, so red and blue are compared
                // here too, and a change to either alone rebinds the row.
                return oldItem.equals(newItem) && oldItem.red == newItem.red && oldItem.blue == newItem.blue;
            }
        });
    }

    @Override
    public void submitList(@Nullable List<TimerLight> list) {
        super.submitList(list);
        // When a diff has to run, ListAdapter computes it off the main thread, so the count logged
        // here can still be the previous list's size.
        Log.e(TAG,"list.size()"+getItemCount());
    }

    @NonNull
    @Override
    public TimerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_item_mode, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // The adapter is the click listener for every row; the tapped entry comes from the view
        // tag set in onBindViewHolder, not from the holder.
        viewHolder.mLlItem.setOnClickListener(this);
        viewHolder.mTvDelete.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull TimerAdapter.ViewHolder holder, int position) {
        TimerLight item = getItem(position);
        // Tags are rewritten on every bind, so a recycled holder always reports the entry it
        // currently shows.
        holder.mLlItem.setTag(item);
        holder.mTvDelete.setTag(item);
        // Values 0-9 get a leading zero: hour 7 shows "07", hour 12 shows "12".
        holder.hourTv.setText((item.hour>9?"":"0")+item.hour);
        holder.minuteTv.setText((item.minute>9?"":"0")+item.minute);
        // Integer math maps 0-255 to a percentage, rounding down: 125 gives 12500/255 = 49, shown
        // as "49%", and 255 gives "100%".
        holder.redTv.setText(item.red*100/255+"%");
        holder.blueTv.setText(item.blue*100/255+"%");

    }


    @Override
    public void onClick(View v) {
        TimerLight mode = (TimerLight)v.getTag();
        switch (v.getId()) {
            case R.id.ll_item:
                if (null != mOnModeActionListener) {
                    mOnModeActionListener.onModeEdit(mode);
                }
                // All rows are rebound after an edit tap, whether or not a listener is set.
                notifyDataSetChanged();
                break;
            case R.id.tv_mode_delete:
                if (null != mOnModeActionListener) {
                    mOnModeActionListener.onModeDelete(mode);
                }
                break;
        }
    }

    /**
     * Caches the row's child views, which are looked up once for each inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout mLlItem;
        TextView hourTv;
        TextView minuteTv;
        TextView redTv;
        TextView blueTv;
        TextView mTvDelete;

        ViewHolder(View rootView) {
            super(rootView);
            this.mLlItem = rootView.findViewById(R.id.ll_item);
            this.hourTv = rootView.findViewById(R.id.hour_tv);
            this.minuteTv = rootView.findViewById(R.id.minute_tv);
            this.redTv = rootView.findViewById(R.id.red_tv);
            this.blueTv = rootView.findViewById(R.id.blue_tv);
            this.mTvDelete = rootView.findViewById(R.id.tv_mode_delete);
        }
    }

    /**
     * onModeEdit receives taps on the row body and onModeDelete receives taps on the delete view,
     * each with the entry bound to that row.
     */
    public interface OnModeActionListener {
        void onModeEdit(TimerLight timerLight);

        void onModeDelete(TimerLight timerLight);
    }

    /**
     * Replaces any earlier listener; with null, taps do nothing except the rebind after an edit
     * tap.
     */
    public void setOnModeActionListener(OnModeActionListener onModeActionListener){
        mOnModeActionListener = onModeActionListener;
    }
}
