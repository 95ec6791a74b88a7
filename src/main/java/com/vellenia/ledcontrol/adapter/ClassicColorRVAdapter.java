/*
 * RecyclerView adapter for a fixed grid of six colour swatches whose colours are held as decimal
 * strings. The owner fills the colours with recoverColor. It receives taps and long taps, each
 * with the swatch view and its adapter position, through ColorChangeListener.
 */
package com.vellenia.ledcontrol.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.widget.ColorTableItemView;

import java.util.ArrayList;
import java.util.List;

public class ClassicColorRVAdapter extends RecyclerView.Adapter<ClassicColorRVAdapter.ViewHolder> {
    /**
     * Colours are parsed with Integer.valueOf; for example "-65536" gives 0xFFFF0000, an opaque
     * red. The capacity of 6 only presizes the array, and the list starts empty.
     */
    List<String> mColorList = new ArrayList<>(6);
    private ColorChangeListener colorChangeListener;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_classic_color, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // Listeners are wired only if colorChangeListener was set before the holders are created;
        // holders created earlier never get click handling.
        if (colorChangeListener != null) {
            viewHolder.colorTableItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    colorChangeListener.onItemClick(viewHolder.colorTableItemView, viewHolder.getAdapterPosition());
                }
            });
            viewHolder.colorTableItemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    colorChangeListener.onItemLongClick(viewHolder.colorTableItemView, viewHolder.getAdapterPosition());
                    return true;
                }
            });
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            // A missing entry, from fewer than six strings, or a non-numeric string throws and is
            // swallowed. That swatch then keeps the colour its recycled view last had.
            int color = Integer.valueOf(mColorList.get(position));
            holder.colorTableItemView.setColor(color);
        } catch (Exception e) {

        }
    }

    /**
     * Replaces the colours without notifying the adapter, so visible swatches show them only on
     * their next rebind.
     */
    public void recoverColor(List<String> data) {
        mColorList.clear();
        mColorList.addAll(data);
    }

    @Override
    public int getItemCount() {
        // Always six cells, whatever the list size; cells without a colour fall into the catch in
        // onBindViewHolder.
        return 6;
    }

    public void setColorChangeListener(ColorChangeListener colorChangeListener) {
        this.colorChangeListener = colorChangeListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ColorTableItemView colorTableItemView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            colorTableItemView = itemView.findViewById(R.id.classic_color_ctv);
        }
    }

    public interface ColorChangeListener {

        void onItemClick(ColorTableItemView colorTableItemView, int position);

        void onItemLongClick(ColorTableItemView colorTableItemView, int position);
    }
}
