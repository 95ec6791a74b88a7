/*
 * Shows a list of Music items as numbered rows, with one selected row in green and the others in
 * white. ListAdapter diffs each new list: rows match by id, and their contents compare with
 * equals. Every row shares this adapter as its click listener. On a click, the position stored in
 * the row's tag becomes the selection, all rows are redrawn, and the registered listener gets the
 * same position. setSelectedPosition only stores the index, so the caller must trigger a redraw.
 */
package com.vellenia.ledcontrol.ambient.adapter;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.audiolibrary.mediaplayer.model.Music;
import com.vellenia.ledcontrol.R;

import java.util.List;

public class AmbientMusicAdapter extends ListAdapter<Music, AmbientMusicAdapter.ViewHolder> implements View.OnClickListener {
    private static final String TAG = "MusicAdapter";
    private OnItemClickListener mOnItemClickListener;
    /**
     * Index of the highlighted row. It starts at 0, so the first row is green before any click.
     */
    private int mSelectedPosition;

    public AmbientMusicAdapter() {
        super(new DiffUtil.ItemCallback<Music>() {
            @Override
            public boolean areItemsTheSame(@NonNull Music oldItem, @NonNull Music newItem) {
                // The same id counts as the same item even when other fields differ, so the row is
                // updated in place rather than removed and reinserted.
                return oldItem.getId().equals(newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(@NonNull Music oldItem, @NonNull Music newItem) {
                // When Music.equals returns false for a matched pair, that row is rebound.
                return oldItem.equals(newItem);
            }
        });
        Log.d(TAG, "MusicAdapter: ");
    }

    @Override
    public void onCurrentListChanged(@NonNull List<Music> previousList, @NonNull List<Music> currentList) {
        // Rows that only moved are not bound by the diff, so their numbers and tags are renewed here.
        notifyItemRangeChanged(0, currentList.size());
    }

    @NonNull
    @Override
    public AmbientMusicAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG, "MusicAdapter111: ");
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
        AmbientMusicAdapter.ViewHolder holder = new AmbientMusicAdapter.ViewHolder(itemView);
        // Rows are told apart by the view tag set in onBindViewHolder, not by which listener
        // fires.
        itemView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull AmbientMusicAdapter.ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder: " + position);
        Music music = getItem(position);

        // Positions are zero-based, so row 0 shows "1.".
        holder.mTvMusicIndex.setText((position + 1) + ".");
        holder.mTvMusicName.setText(music.getName());
        // The tag holds the bind-time position and is read back on click; onCurrentListChanged
        // rebinds every row, so it stays right when items move.
        holder.itemView.setTag(position);
        if (mSelectedPosition == position) {
            holder.mTvMusicIndex.setTextColor(Color.GREEN);
            holder.mTvMusicName.setTextColor(Color.GREEN);
        } else {
            holder.mTvMusicIndex.setTextColor(Color.WHITE);
            holder.mTvMusicName.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        mSelectedPosition = position;
        // A full redraw turns the previously selected row white and the new one green.
        notifyDataSetChanged();
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v, position);
        }
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * No notify call is made here, so colors change only when rows are next bound.
     */
    public void setSelectedPosition(int selectedPosition) {
        mSelectedPosition = selectedPosition;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTvMusicIndex;
        TextView mTvMusicName;

        ViewHolder(View itemView) {
            super(itemView);
            mTvMusicIndex = itemView.findViewById(R.id.tv_song_no);
            mTvMusicName = itemView.findViewById(R.id.tv_song_name);
        }
    }
}
