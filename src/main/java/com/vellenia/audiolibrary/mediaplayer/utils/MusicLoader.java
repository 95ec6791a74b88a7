package com.vellenia.audiolibrary.mediaplayer.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.vellenia.audiolibrary.mediaplayer.model.Music;

import java.util.ArrayList;

/**
 * 本地文件扫描   工具
 */
public class MusicLoader {
    /**
     * Static cache shared by every call. Each successful query refills it, so tracks deleted from
     * the device drop out, and contains() relies on Music.equals to drop duplicates.
     */
    private static ArrayList<Music> sMusics = new ArrayList<>();

    public static ArrayList<Music> loadMusic(Context context) {
        ContentResolver cr = context.getContentResolver();
        // IS_MUSIC is the selection, so ringtones, alarms and notification sounds are left out.
        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.AudioColumns.IS_MUSIC + " != ?", new String[]{"0"}, null);

        if (cursor != null) {
            sMusics.clear();
            while (cursor.moveToNext()) {
                Music m = new Music();
                m.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Audio.Media.DATA)));
                m.setName(cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Audio.Media.DISPLAY_NAME)));
                m.setAuthor(cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Audio.Media.ARTIST)));
                m.setTotalTime(cursor.getString(cursor.getColumnIndexOrThrow
                        (MediaStore.Audio.Media.DURATION)));

                /**  专辑信息  */
                m.setAlbum(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
                // getColumnIndex returns -1 when the column is missing, unlike the OrThrow calls
                // above.
                m.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));

                // Duration is in milliseconds, so this drops only items under 30 ms; a duration
                // that cannot be parsed as a number throws.
                if (m.getTotalTime() == null || Double.parseDouble(m.getTotalTime()) < 30) {
                    // 过滤无时长或时长过短的音频
                    continue;
                }
                if (!sMusics.contains(m)) {
                    sMusics.add(m);
                }
                Log.d("加载本地音乐:",m.getName()+"----"+m.getUrl());
            }
        }
        // Closed only after the loop; an exception inside the loop leaves the cursor open.
        if (cursor != null) cursor.close();
        return sMusics;
    }
}
