/*
 * ListAdapter that shows songs as a numbered list and highlights one selected row in green.
 * DiffUtil matches songs by id and compares their contents with equals; as each row's number and
 * tag follow its position, every row is bound again once a new list is in place. Each row's
 * position is stored as its view tag at bind time. A tap
 * reads the tag back, makes that row the selection, redraws every row and then reports the
 * position to OnItemClickListener.
 */
package com.vellenia.ledcontrol.adapter;

import android.annotation.SuppressLint;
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

public class MusicAdapter extends ListAdapter<Music, MusicAdapter.ViewHolder> implements View.OnClickListener {

    private static final String TAG = "MusicAdapter";
    /**
     * Index into the current list; it starts at 0, so the first song is highlighted until another
     * is chosen. setSelectedPosition only stores the value and does not redraw.
     */
    private int mSelectedPosition;
    private OnItemClickListener mOnItemClickListener;

    public MusicAdapter() {
        super(new DiffUtil.ItemCallback<Music>() {
            @Override
            public boolean areItemsTheSame(@NonNull Music oldItem, @NonNull Music newItem) {
                // Songs with the same id count as the same item, so a song that moves in the list
                // is animated as a move rather than a removal plus an insertion.
                return oldItem.getId().equals(newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(@NonNull Music oldItem, @NonNull Music newItem) {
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
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG, "MusicAdapter111: ");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The adapter itself handles clicks for every row and identifies the row by its tag rather
        // than by the holder.
        view.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MusicAdapter.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        Log.d(TAG, "onBindViewHolder: " + position);
        Music music = getItem(position);
        // Shows a one-based number; for example, position 0 displays "1.".
        holder.mTvMusicIndex.setText((position + 1) + ".");
        holder.mTvMusicName.setText(music.getName());
        // The tag is read back in onClick and refreshed on every bind, so it stays correct when
        // holders are recycled.
        holder.itemView.setTag(position);
        // 设置被选中项的样式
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
        mSelectedPosition = (int) v.getTag();
        // A full redraw turns the old selection white and the new one green; it rebinds every
        // visible row, not just those two.
        notifyDataSetChanged();
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v, mSelectedPosition);
        }
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.mSelectedPosition = selectedPosition;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTvMusicIndex;
        TextView mTvMusicName;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvMusicIndex = itemView.findViewById(R.id.tv_song_no);
            mTvMusicName = itemView.findViewById(R.id.tv_song_name);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }
}
