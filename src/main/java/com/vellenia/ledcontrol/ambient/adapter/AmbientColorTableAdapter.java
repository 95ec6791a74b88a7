/*
 * Backs a fixed grid of sixteen colour swatches. recoverColor loads colours as decimal integer
 * strings and refreshes the grid, onBindViewHolder parses and paints each cell, and taps and long
 * presses are passed to ChangeColorListener with the cell position.
 */
package com.vellenia.ledcontrol.ambient.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.widget.ColorTableItemView;

import java.util.ArrayList;
import java.util.List;

public class AmbientColorTableAdapter extends RecyclerView.Adapter<AmbientColorTableAdapter.ViewHolder> {
    private static final String TAG = "ColorTableAdapter";
    /**
     * Holds ARGB colours as decimal strings. The 16 is only an initial capacity.
     */
    List<String> mColorList = new ArrayList<>(16);
    ChangeColorListener changeColorListener;

    /**
     * Both constructors leave the list empty. Colours appear only after recoverColor.
     */
    public AmbientColorTableAdapter() {
        this(null);
    }


    public AmbientColorTableAdapter(List<String> colorList) {

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_table, parent, false);
        AmbientColorTableAdapter.ViewHolder viewHolder = new AmbientColorTableAdapter.ViewHolder(view);
        // The handlers are always attached and check for a listener at click time, so the listener
        // can be set before or after holders exist.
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
                return true;
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // "-16711936" parses to 0xFF00FF00, opaque green. An index past the list or a bad
            // string throws, and that cell is emptied instead.
            int color = Integer.valueOf(mColorList.get(position));
            holder.colorTableItemView.setColor(color);
        }catch (Exception e){
            holder.colorTableItemView.deleteColor(position);

        }

    }


    public void recoverColor(List<String> colorList){
        mColorList.clear();
        mColorList.addAll(colorList);
        // Unlike the six-cell adapter, this adapter redraws itself after loading.
        notifyDataSetChanged();
    }

    public void setChangeColorListener(ChangeColorListener changeColorListener) {
        this.changeColorListener = changeColorListener;
    }

    @Override
    public int getItemCount() {
        // The count is always sixteen. Cells with no entry are left empty by the catch above.
        return 16;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ColorTableItemView colorTableItemView;

        public ViewHolder(View itemView) {
            super(itemView);
            colorTableItemView = itemView.findViewById(R.id.table_item);
        }
    }

    public interface ChangeColorListener {
        void onColorItemClick(ColorTableItemView itemView, int position);

        void onColorItemLongClick(ColorTableItemView itemView, int position);
    }
}
