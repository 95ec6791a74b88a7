/*
 * Runs a music player screen and links its playback to a Bluetooth car light. A callback
 * registered with AudioController in onCreate, and removed in onDestroy, keeps the song name,
 * counter, seek bar, play/pause icon and loop icon in step with the player. Once setServiceBinder
 * hands in the analysis binder, waveform samples reach onMusicWaveFormDataCapture. While groove
 * mode is on and audio is playing, each sample becomes a level and a color sent to the device. The
 * groove button, device state updates, hiding the fragment and setMusicMode all write the shared
 * isLightGroovy flag that gates this path.
 */
package com.vellenia.ledcontrol.ambient.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.audiolibrary.mediaplayer.AudioController;
import com.vellenia.audiolibrary.mediaplayer.core.AudioPlayer;
import com.vellenia.audiolibrary.mediaplayer.events.AudioCallbackHelper;
import com.vellenia.audiolibrary.mediaplayer.model.Music;
import com.vellenia.audiolibrary.mediaplayer.utils.TimeUtils;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.ambient.activity.MainAmbientActivity;
import com.vellenia.ledcontrol.ambient.adapter.AmbientMusicAdapter;
import com.vellenia.ledcontrol.ambient.ble.AmbientCarLightDevice;
import com.vellenia.ledcontrol.ambient.model.AmbientCarLightDeviceState;
import com.vellenia.ledcontrol.fragment.BaseFragment;
import com.vellenia.ledcontrol.model.ChannelState;
import com.vellenia.ledcontrol.service.MusicAnalysisService;
import com.vellenia.ledcontrol.utils.Constants;
import com.vellenia.ledcontrol.view.channel.ChannelView;

import java.util.ArrayList;
import java.util.List;

public class AmbientMusicFragment extends BaseFragment
        implements View.OnClickListener, MusicAnalysisService.OnWaveFormDataCaptureListener,
        AmbientMusicAdapter.OnItemClickListener, MusicAnalysisService.OnFftDataCaptureListener {
    public static final int SOUND_MESSAGE = 1000;
    public static final String TAG = "CARLIGHT--MusicFrag:";
    private List<ChannelView> channelViewList = new ArrayList<>();
    /**
     * Stays true until the first audioStart. While it is true, the play button calls play() to
     * start the queue; after that, it calls playOrPause() to toggle.
     */
    private boolean playFlag = true;
    /**
     * Gates whether waveform samples reach the device. The groove button, setLightGroovy and
     * updateUiState set it; hiding the fragment and setMusicMode(false) clear it.
     */
    private boolean isLightGroovy = false;
    private int lastValue = 0;
    private RecyclerView mRvSongListView;
    private TextView mTvPositionCount, mTvCurrentTime, mTvSongDuration, mTvSongName;
    private SeekBar mSbCurrentTime;
    private ArrayList<Music> mMusicList;
    private Music mAudioBean;
    private ImageView mIvSongLoopMode, mIvSongLast, mIvSongPlayPause, mIvSongNext, mIvLightGroove;
    private MainAmbientActivity mMainActivity;
    private AudioController.PlayMode mPlayMode;
    private AmbientMusicAdapter mMusicAdapter;
    private MusicAnalysisService mMusicAnalysisService;
    private int gain = 0;
    private MusicAnalysisService.AnalysisBinder mAnalysisBinder;
    /**
     * colorIndex picks the current entry of colors; colorNext counts loud samples since the color
     * last advanced.
     */
    private int colorIndex;
    private int colorNext;
    /**
     * Cached device used by music(). setDeviceColorByCmd, setDeviceModeByCmd, onHiddenChanged and
     * setCarLightDevice each replace it.
     */
    private AmbientCarLightDevice carLightDevice;
    /**
     * Set true 100 ms after audioStart and false on audioPause. Together with isLightGroovy, it
     * decides whether samples are forwarded.
     */
    boolean isPlaying;
    /**
     * True while the user drags the seek bar, so audioProgress stops moving the thumb under the
     * finger.
     */
    boolean isChangeSongProgress;
    /**
     * Last total time reported by audioProgress. It stays zero until the first progress event, and
     * onStopTrackingTouch ignores seeks while it is zero.
     */
    int songTotalTime;
    private Integer[] colors = Constants.DEFAULT_COLORS;
    private AudioCallbackHelper mAudioCallbackHelper = new AudioCallbackHelper() {
        @Override
        public void audioLoaded(Music audio) {
            super.audioLoaded(audio);
            Log.e(TAG, "===audioLoaded: " + audio.getName());
            mAudioBean = audio;
            mSbCurrentTime.setProgress(0);
            // Highlights the row at the controller's play index and redraws the list.
            mMusicAdapter.setSelectedPosition(AudioController.getInstance(App.mApp).getPlayIndex());
            mMusicAdapter.notifyDataSetChanged();
            mTvSongName.setText(mAudioBean.getName());
            // The int addition happens before the string concatenation, so the counter is
            // one-based. For example, play index 0 with 12 songs shows "1/12".
            mTvPositionCount.setText(
                    AudioController.getInstance(App.mApp).getPlayIndex() + 1 + "/" + mMusicList.size());
            Log.d(TAG, "===当前歌曲" + mAudioBean.getName());
        }

        @Override
        public void audioStart() {
            super.audioStart();
            Log.d(TAG, "===audio start");
            // Each start of playback re-enables groove mode and sends the device mode command.
            setLightGroovy();
            try {
                isChangeSongProgress = false;
                // If setServiceBinder has not run yet, this throws and lands in the empty catch.
                // The icon, playFlag and isPlaying then stay unchanged.
                mAnalysisBinder.startAnalysis();
                mIvSongPlayPause.setImageResource(R.drawable.music_ic_pause);
                playFlag = false;
                Log.d(TAG, "===onAudioStartEvent: " + System.currentTimeMillis());
                // Samples arriving in the first 100 ms after start are not sent to the light. The
                // Handler posts to the looper of the calling thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isPlaying = true;
                    }
                }, 100);
            } catch (Exception e) {

            }
        }

        @Override
        public void audioPause() {
            super.audioPause();
            Log.d(TAG, "===audio pause");
            // Clearing this at once stops forwarding samples before analysis itself is stopped.
            isPlaying = false;
            mIvSongPlayPause.setImageResource(R.drawable.music_ic_play);
            // The binder arrives separately through setServiceBinder, so it may still be null
            // here.
            if (mAnalysisBinder != null) {
                mAnalysisBinder.stopAnalysis();
            }
        }

        @Override
        public void audioProgress(AudioPlayer.Status status, int currentTime, int totalTime) {
            super.audioProgress(status, currentTime, totalTime);

            songTotalTime = totalTime;
            mTvSongDuration.setText(TimeUtils.formatTime(songTotalTime));
            mTvCurrentTime.setText(TimeUtils.formatTime(currentTime));
            // The maximum is reset on every tick. onStopTrackingTouch passes the progress to
            // seekTo in the same units.
            mSbCurrentTime.setMax(songTotalTime);
            if (!isChangeSongProgress) {
                mSbCurrentTime.setProgress(currentTime);
            }
        }

        @Override
        public void audioPlayMode(AudioController.PlayMode playMode) {
            super.audioPlayMode(playMode);
            // This logs the previous mode, because the assignment comes next.
            Log.d(TAG, "===audio play mode" + mPlayMode);
            mPlayMode = playMode;
            // Only REPEAT and SHUFFLE change the icon; any other mode leaves it as it was.
            if (mPlayMode == AudioController.PlayMode.REPEAT) {
                mIvSongLoopMode.setImageResource(R.drawable.music_ic_loop);
            } else if (mPlayMode == AudioController.PlayMode.SHUFFLE) {
                mIvSongLoopMode.setImageResource(R.drawable.music_ic_random);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioController.getInstance(App.mApp).addAudioCallback(mAudioCallbackHelper);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with onCreate, so a destroyed fragment no longer receives the controller's events.
        AudioController.getInstance(App.mApp).removeAudioCallback(mAudioCallbackHelper);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity is not a MainAmbientActivity.
        mMainActivity = (MainAmbientActivity) context;
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ambient_music, container, false);
        // The order matters. initView must find the views first, because initListener wires the
        // seek bar and initData fills the list and counter.
        initView(view);
        initListener();
        initData();
        return view;
    }

    private void initListener() {
        mSbCurrentTime.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // isPressed is false for the setProgress calls made by audioProgress, so
                        // only a real touch drag marks the bar as being changed.
                        if (!seekBar.isPressed()) {
                            return;
                        }
                        isChangeSongProgress = true;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // A total of zero means no progress has been reported yet, so the seek is
                        // dropped.
                        if (songTotalTime == 0) {
                            return;
                        }
                        if (!seekBar.isPressed()) {
                            return;
                        }
                        // Re-enables progress updates before seeking, so the next audioProgress
                        // tick moves the thumb again.
                        isChangeSongProgress = false;
                        Log.d(TAG, "onStopTrackingTouch: ada" + mSbCurrentTime.getProgress()
                                + "\n" + songTotalTime);
                        // Seeks to the thumb position, which uses the same units audioProgress
                        // reported.
                        AudioController.getInstance(App.mApp).seekTo(mSbCurrentTime.getProgress());
                    }
                });
    }

    @Override
    public void updateUiState(AmbientCarLightDeviceState state) {
        super.updateUiState(state);
        // Any exception from the state or views is swallowed here, so a state update never throws
        // out of this method.
        try {
            // A scanMode of 0x0C or above counts as groove. For example, 0x0C sets the flag and
            // the selected icon, while 0x0B leaves both off.
            isLightGroovy = state.scanMode > 0x0b;
            if (state.scanMode < 0x0C) {
                mIvLightGroove.setImageResource(R.drawable.music_ic_groove);
            } else {
                mIvLightGroove.setImageResource(R.drawable.music_ic_groove_selected);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void updateChannelState(ArrayList<ChannelState> channelStateList) {
        // Each incoming channel state is matched to the channel views whose text equals its name.
        for (ChannelState channelState : channelStateList) {
            String channelName = channelState.getName();
            for (ChannelView channelView : channelViewList) {
                if (channelName.equals(channelView.getText())) {
                    if (channelState.getMode() == 0x00) {
                        channelView.changeMode(0x00);
                        // Reads the first six hex characters as red, green and blue bytes and
                        // doubles each one. For example, "402010" gives r=128, g=64 and b=32, and
                        // colorFix adjusts each value before Color.rgb.
                        String color = channelState.getColor().substring(0, 6);
                        int r = StringHexUtils.sixteenStr2Ten(color.substring(0, 2)) * 2;
                        int g = StringHexUtils.sixteenStr2Ten(color.substring(2, 4)) * 2;
                        int b = StringHexUtils.sixteenStr2Ten(color.substring(4, 6)) * 2;
                        if (r == 0 && g == 0 && b == 0) {
                            // This is return, not continue, so an all-black channel also skips
                            // every later channel state in the list.
                            return;
                        }
                        channelView.setInnerColor(Color.rgb(colorFix(r), colorFix(g), colorFix(b)));
                    } else {
                        // A non-zero mode only switches the view's mode; no color is read.
                        channelView.changeMode(channelState.getMode());
                    }
                }
            }
        }
    }

    public void setServiceBinder(Binder service) {
        Log.e(TAG, "====setServiceBinder");
        // The cast requires the binder to be an AnalysisBinder. Registering both listeners routes
        // the captured data into this fragment.
        mAnalysisBinder = (MusicAnalysisService.AnalysisBinder) service;
        mMusicAnalysisService = mAnalysisBinder.getService();
        mAnalysisBinder.setOnWaveFormDataCaptureListener(this);
        mAnalysisBinder.setOnFftDataCaptureListener(this);
    }

    private void initView(View view) {
        mRvSongListView = view.findViewById(R.id.rv_song_list);
        mTvPositionCount = view.findViewById(R.id.tv_song_count);
        mSbCurrentTime = view.findViewById(R.id.sb_current_position);
        mTvCurrentTime = view.findViewById(R.id.tv_current_time);
        mTvSongDuration = view.findViewById(R.id.tv_song_duration);
        mTvSongName = view.findViewById(R.id.tv_current_song_name);
        mIvSongLoopMode = view.findViewById(R.id.iv_song_mode);
        mIvSongLast = view.findViewById(R.id.iv_song_last);
        mIvSongNext = view.findViewById(R.id.iv_song_next);
        mIvSongPlayPause = view.findViewById(R.id.iv_play_pause);
        mIvLightGroove = view.findViewById(R.id.iv_light_groove);

        mIvSongLoopMode.setOnClickListener(this);
        mIvSongLast.setOnClickListener(this);
        mIvSongNext.setOnClickListener(this);
        mIvSongPlayPause.setOnClickListener(this);
        mIvLightGroove.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        AmbientCarLightDevice carLightDevice = (AmbientCarLightDevice) DeviceConnectedBus
                .getInstance(App.mApp)
                .getDevice(AmbientCarLightDevice.mBleAddress);
        switch (v.getId()) {
            case R.id.iv_song_mode:
                // Toggles only between REPEAT and SHUFFLE. The icon changes later, when the
                // controller calls audioPlayMode.
                if (mPlayMode == AudioController.PlayMode.REPEAT) {
                    AudioController.getInstance(App.mApp).setPlayMode(AudioController.PlayMode.SHUFFLE);
                } else if (mPlayMode == AudioController.PlayMode.SHUFFLE) {
                    AudioController.getInstance(App.mApp).setPlayMode(AudioController.PlayMode.REPEAT);
                }
                break;
            case R.id.iv_song_next:
                // Next, previous and play are no-ops while the list is empty.
                if (mMusicList.size() > 0) {
                    AudioController.getInstance(App.mApp).next();
                    // Scrolls to the row the adapter currently marks as selected, which
                    // audioLoaded updates.
                    mRvSongListView.scrollToPosition(mMusicAdapter.getSelectedPosition());
                }
                break;
            case R.id.iv_song_last:
                if (mMusicList.size() > 0) {
                    AudioController.getInstance(App.mApp).previous();
                    mRvSongListView.scrollToPosition(mMusicAdapter.getSelectedPosition());
                }
                break;
            case R.id.iv_play_pause:
                if (mMusicList.size() > 0) {
                    if (playFlag) {
                        AudioController.getInstance(App.mApp).play();
                    } else {
                        AudioController.getInstance(App.mApp).playOrPause();
                    }
                }
                break;
            case R.id.iv_light_groove:
                // Turning groove off replaces the music effect with a static red color.
                isLightGroovy = !isLightGroovy;
                if (isLightGroovy) {
                    setLightGroovy();
                } else {
                    mIvLightGroove.setImageResource(R.drawable.music_ic_groove);
                    setDeviceColorByCmd(Color.RED);
                }
                break;
            default:
                break;
        }
    }

    public void pauseMusic() {
        // Guards the case where the controller instance is unavailable. The pause happens only if
        // playback has been started.
        if (AudioController.getInstance(App.getApp()) == null) {
            return;
        }
        if (AudioController.getInstance(App.getApp()).isStartState()) {
            AudioController.getInstance(App.getApp()).pause();
        }
    }


    private void setLightGroovy() {
        setDeviceModeByCmd(new String[]{"07", "03", "800000 804000 808000 008000",
                "008080 000080 500080 000000"
        });
        // The flag and icon are set even when no device is connected; setDeviceModeByCmd only
        // shows a toast in that case.
        isLightGroovy = true;

        mIvLightGroove.setImageResource(R.drawable.music_ic_groove_selected);
    }

    /**
     * Sends a single static color to the connected device.
     */
    private void setDeviceColorByCmd(int color) {
        // Re-fetched from the connection bus on each call, so the current connection is always
        // used.
        carLightDevice = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.mApp)
                .getDevice(AmbientCarLightDevice.mBleAddress);
        // getSelectedChannel renders the bordered channels as a four-digit mask.
        Log.d(TAG, "View发送指令" + getSelectedChannel() + "颜色" + color);
        if (carLightDevice != null) {

            carLightDevice.setSingleColor(color, null);

        } else {
            Toast.makeText(App.mApp, "设备未连接", Toast.LENGTH_SHORT).show();
        }
    }

    public void initMusic(ArrayList<Music> arrayList) {
        try {
            // Appends to the current list and refreshes the counter. If this runs before initData,
            // the list is null and the exception is swallowed.
            mMusicList.addAll(arrayList);
            mMusicAdapter.notifyDataSetChanged();
            initMusicData();
        } catch (Exception e) {
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // On show, the device is re-fetched and the groove icon is taken from the shared
            // device state, using the same 0x0C threshold as updateUiState.
            carLightDevice = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.mApp)
                    .getDevice(AmbientCarLightDevice.mBleAddress);
            if (carLightDevice != null) {
                if (AmbientCarLightDeviceState.getInstance().scanMode < 0x0C) {
                    mIvLightGroove.setImageResource(R.drawable.music_ic_groove);
                } else {
                    mIvLightGroove.setImageResource(R.drawable.music_ic_groove_selected);
                }
            } else {
                mIvLightGroove.setImageResource(R.drawable.music_ic_groove);
            }
            // Reloads music only when the controller queue is empty and storage permission is
            // granted.
            if (AudioController.getInstance(App.getApp()).getQueue().size() <= 0) {

                if (getActivity().checkCallingOrSelfPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    mMusicList = AudioController.getInstance(App.mApp).loadMusic();
                }
            }
        } else {
            // Hiding pauses playback and turns groove off locally, without sending any command to
            // the device.
            AudioController.getInstance(App.mApp).pause();
            isLightGroovy = false;
            mIvLightGroove.setImageResource(R.drawable.music_ic_groove);
        }
    }

    private void initData() {
        // Starts with an empty list, so size checks work even without storage permission.
        mMusicList = new ArrayList<>();
        if (getActivity()
                .checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            mMusicList = AudioController.getInstance(App.mApp).loadMusic();
        }
        mMusicAdapter = new AmbientMusicAdapter();
        mMusicAdapter.submitList(mMusicList);
        mMusicAdapter.setOnItemClickListener(this);
        Log.d(TAG, "initData: " + mMusicList.size());
        mRvSongListView.setLayoutManager(new LinearLayoutManager(App.mApp));
        mRvSongListView.setAdapter(mMusicAdapter);
        // The controller queue is this list, so adapter positions passed to onItemClick index the
        // same songs.
        AudioController.getInstance(App.mApp).setQueue(mMusicList);
        initMusicData();
    }

    private void initMusicData() {
        // Shows "0/0" when empty, otherwise "1/n" until audioLoaded reports the real index.
        if (mMusicList.size() <= 0) {
            mTvPositionCount.setText("0" + "/" + mMusicList.size());
        } else {
            mTvPositionCount.setText("1" + "/" + mMusicList.size());
        }
        // Picks up a song already playing, so the name survives the view being recreated.
        if (AudioController.getInstance(App.mApp).getNowPlaying() != null) {
            mAudioBean = AudioController.getInstance(App.mApp).getNowPlaying();
        }
        mPlayMode = AudioController.getInstance(App.mApp).getPlayMode();
        if (mAudioBean != null) {
            mTvSongName.setText(mAudioBean.getName());
        }
    }

    public void setCarLightDevice(AmbientCarLightDevice carLightDevice) {
        this.carLightDevice = carLightDevice;
    }

    private void setDeviceModeByCmd(String[] commands) {
        final AmbientCarLightDevice carLightDevice = (AmbientCarLightDevice) DeviceConnectedBus
                .getInstance(App.mApp)
                .getDevice(AmbientCarLightDevice.mBleAddress);
        // Updates the cached field, so music() sends levels to this device.
        this.carLightDevice = carLightDevice;
        try {
            if (carLightDevice != null) {
                carLightDevice.setMode(0x0f, null);
                // The state is queried 100 ms after the mode command; the delay separates the two
                // writes to the device.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        carLightDevice.queryState(null);
                    }
                }, 100);
                // Starts playback when the queue has songs and has not been started yet, so groove
                // mode has audio to follow.
                if (AudioController.getInstance(App.mApp).getQueue() != null
                        && AudioController.getInstance(App.mApp).getQueue().size() > 0) {
                    if (!AudioController.getInstance(App.getApp()).isStartState()) {
                        AudioController.getInstance(App.mApp).play();
                    }
                }
            } else {
                Toast.makeText(App.mApp, "设备未连接", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    public void setMusicMode(boolean isPause) {
        // Only false acts: it clears the selection and the groove flag and pauses playback.
        // Passing true does nothing.
        if (!isPause) {
            mIvLightGroove.setSelected(isPause);
            mIvLightGroove.setImageResource(R.drawable.music_ic_groove);
            isLightGroovy = isPause;
            AudioController.getInstance(App.mApp).pause();
        }
    }

    /**
     * Builds one digit per channel, 1 to 4. For example, if channels 1 and 3 show a border, the
     * result is "1010".
     */
    private StringBuilder getSelectedChannel() {
        String one = "0";
        String two = "0";
        String three = "0";
        String four = "0";
        for (ChannelView channelView : channelViewList) {
            if (channelView.isBorderShow()) {
                switch (channelView.getText()) {
                    case "1":
                        one = "1";
                        break;
                    case "2":
                        two = "1";
                        break;
                    case "3":
                        three = "1";
                        break;
                    case "4":
                        four = "1";
                        break;
                    default:
                        break;
                }
            }
        }
        return new StringBuilder().append(one).append(two).append(three).append(four);
    }

    private void music(int value) {
        Log.d(TAG, "music-----: " + value);
        // The && short-circuits, so only samples above 80 are counted. On the third loud sample,
        // the color advances and wraps around. With colorNext at 2, a value of 90 makes it 3, so
        // colorIndex steps forward and colorNext resets to 0.
        if ((value > 80) && (++colorNext == 3)) {
            colorIndex = (colorIndex + 1) % colors.length;
            colorNext = 0;
        }
        int color = colors[colorIndex];
        // Sends the sample level with the current color. The caller has already checked that
        // carLightDevice is non-null.
        carLightDevice.setMusicLevel(value, color, null);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only sets the index; the controller's audioLoaded callback then updates the selection
        // and counter.
        AudioController.getInstance(App.mApp).setPlayIndex(position);
    }

    @Override
    public void onMusicWaveFormDataCapture(float value) {
        Log.d(TAG, "onMusicWaveFormDataCapture: "
                + carLightDevice + "  " + isLightGroovy);
        // Samples are forwarded only when a device is cached, groove mode is on, and the 100 ms
        // start delay has passed.
        if (carLightDevice != null && isLightGroovy && isPlaying) {
            music((int) value);
        }
    }

    @Override
    public void onMusicFftDataCapture(float value) {
        if (carLightDevice != null && isLightGroovy) {
        }
    }

    public void invisibleChannel(boolean isVisible) {
        // true hides the channel views with INVISIBLE, which keeps their layout space; false shows
        // them again.
        if (isVisible) {
            for (ChannelView channelView : channelViewList) {
                channelView.setVisibility(View.INVISIBLE);
            }
        } else {
            for (ChannelView channelView : channelViewList) {
                channelView.setVisibility(View.VISIBLE);
            }
        }
    }
}
