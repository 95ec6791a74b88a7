/*
 * RecyclerView adapter for a fixed table of sixteen colour swatches backed by decimal colour
 * strings. recoverColor replaces the colours and redraws the table. Taps and long taps on any
 * swatch are forwarded, with the swatch view and its adapter position, through
 * ChangeColorListener.
 */
package com.vellenia.ledcontrol.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.widget.ColorTableItemView;

import java.util.ArrayList;
import java.util.List;

public class ColorTableAdapter extends RecyclerView.Adapter<ColorTableAdapter.ViewHolder> {
    /**
     * Colour ints held as decimal strings; the list starts empty, and the capacity of 16 only
     * presizes it.
     */
    List<String> mColorList = new ArrayList<>(16);
    ChangeColorListener changeColorListener;
    private static final String TAG = "ColorTableAdapter";

    public ColorTableAdapter() {
        this(null);
    }

    public ColorTableAdapter(List<String> data) {

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_table, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // Listeners are always attached and check changeColorListener at tap time, so a listener
        // set after the holders exist still receives events.
        viewHolder.colorTableItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: " + viewHolder.getAdapterPosition());
                if (changeColorListener != null) {
                    changeColorListener.onColorItemClick(viewHolder.colorTableItemView, viewHolder.getAdapterPosition());
                }
            }
        });
        viewHolder.colorTableItemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d(TAG, "onClick: " + viewHolder.getAdapterPosition());
                if (changeColorListener != null) {
                    changeColorListener.onColorItemLongClick(viewHolder.colorTableItemView, viewHolder.getAdapterPosition());
                }
                // Returning true consumes the long press, so the ordinary click does not also fire
                // when the finger lifts.
                return true;
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        try {
            // An out-of-range position, from fewer than 16 strings, or an unparsable string throws
            // and is ignored, leaving the swatch as it was.
            int color = Integer.valueOf(mColorList.get(position));
            holder.colorTableItemView.setColor(color);
        } catch (Exception e) {

        }
    }

    public void recoverColor(List<String> data) {
        mColorList.clear();
        mColorList.addAll(data);
        // Redraws all sixteen cells, since any of them may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Fixed at sixteen, so positions handed to the listener run from 0 to 15, or are -1 while
        // a holder is detached.
        return 16;
    }

    public void setChangeColorListener(ChangeColorListener changeColorListener) {
        this.changeColorListener = changeColorListener;
    }

    public interface ChangeColorListener {

        void onColorItemClick(ColorTableItemView colorTableItemView, int position);

        void onColorItemLongClick(ColorTableItemView colorTableItemView, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ColorTableItemView colorTableItemView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            colorTableItemView = itemView.findViewById(R.id.table_item);
        }
    }
}
