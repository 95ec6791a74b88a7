/*
 * Backs a fixed grid of six colour swatches. recoverColor loads colours as decimal integer
 * strings, onBindViewHolder parses each string and paints its cell, and taps and long presses are
 * passed to ColorChangeListener with the cell position. recoverColor does not notify the adapter,
 * so the caller must refresh the views after loading.
 */
package com.vellenia.ledcontrol.ambient.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.widget.ColorTableItemView;

import java.util.ArrayList;
import java.util.List;

public class AmbientClassicColorRVAdapter  extends RecyclerView.Adapter<AmbientClassicColorRVAdapter.ViewHolder> {

    public interface ColorChangeListener{
        void onItemClick(ColorTableItemView itemView,int position);
        void onItemLongClick(ColorTableItemView itemView,int position);

    }

    private ColorChangeListener colorChangeListener;

    /**
     * The 6 is only an initial capacity. Each entry is an ARGB colour written as a decimal string.
     */
    List<String> mColorList = new ArrayList<>(6);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_classic_color,parent,false);
        AmbientClassicColorRVAdapter.ViewHolder viewHolder = new AmbientClassicColorRVAdapter.ViewHolder(view);

        // Click handlers are attached only if a listener is set before a holder is created.
        // Holders made earlier never get them.
        if(colorChangeListener!=null){
            viewHolder.colorTableItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    colorChangeListener.onItemClick(viewHolder.colorTableItemView,viewHolder.getAdapterPosition());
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
    public void onBindViewHolder(ViewHolder holder, int position) {

        try {
            // Integer.valueOf parses decimal, so "-65536" gives 0xFFFF0000, opaque red. A missing
            // index or an unparsable string throws, and that cell is emptied instead.
            int color = Integer.valueOf(mColorList.get(position));
            holder.colorTableItemView.setColor(color);
        }catch (Exception e){
            holder.colorTableItemView.deleteColor(position);

        }

    }

    /**
     * The contents are replaced but no change is signalled.
     */
    public void recoverColor(List<String> colorList){
        mColorList.clear();
        mColorList.addAll(colorList);
    }

    public void setColorChangeListener(ColorChangeListener colorChangeListener){
        this.colorChangeListener = colorChangeListener;
    }

    @Override
    public int getItemCount() {
        // The count is always six, whatever the list size. Positions past the end of the list fall
        // into the catch in onBindViewHolder.
        return 6;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        ColorTableItemView colorTableItemView;
        public ViewHolder(View itemView) {
            super(itemView);
            colorTableItemView = itemView.findViewById(R.id.classic_color_ctv);
        }
    }
}
