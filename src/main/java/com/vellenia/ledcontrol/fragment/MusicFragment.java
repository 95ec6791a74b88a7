/*
 * Runs a music player screen and drives connected car LED channels from the music. The player part
 * sends user actions to the shared AudioController and redraws the song list, seek bar, title and
 * icons from its callbacks. The light part keeps four channel tiles whose border state marks which
 * channels are selected; that selection becomes a four-digit mask for each device command.
 * Playback start turns on groove mode and starts the analysis service, whose FFT values reach the
 * device as music levels only when a device is connected, groove mode is on and isPlaying has been
 * set. setServiceBinder must be given the analysis binder before analysis can start or stop.
 */
package com.vellenia.ledcontrol.fragment;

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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.audiolibrary.mediaplayer.AudioController;
import com.vellenia.audiolibrary.mediaplayer.core.AudioPlayer;
import com.vellenia.audiolibrary.mediaplayer.events.AudioCallback;
import com.vellenia.audiolibrary.mediaplayer.events.AudioLoadEvent;
import com.vellenia.audiolibrary.mediaplayer.events.AudioPauseEvent;
import com.vellenia.audiolibrary.mediaplayer.events.AudioPlayModeEvent;
import com.vellenia.audiolibrary.mediaplayer.events.AudioProgressEvent;
import com.vellenia.audiolibrary.mediaplayer.events.AudioStartEvent;
import com.vellenia.audiolibrary.mediaplayer.model.Music;
import com.vellenia.audiolibrary.mediaplayer.utils.TimeUtils;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.MainActivity;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.adapter.MusicAdapter;
import com.vellenia.ledcontrol.ble.CarLightDevice;
import com.vellenia.ledcontrol.model.ChannelState;
import com.vellenia.ledcontrol.service.MusicAnalysisService;
import com.vellenia.ledcontrol.view.channel.ChannelView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicFragment extends BaseFragment implements View.OnClickListener, MusicAnalysisService.OnWaveFormDataCaptureListener, MusicAdapter.OnItemClickListener, MusicAnalysisService.OnFftDataCaptureListener, AudioCallback {

    public static final String TAG = "CARLIGHT--MusicFrag:";

    private ChannelView mCvLight1;
    private ChannelView mCvLight2;
    private ChannelView mCvLight3;
    private ChannelView mCvLight4;

    /**
     * Duration from the latest audioProgress call, also used as the seek bar maximum; zero means
     * no progress has been reported yet, and a seek release is ignored in that case.
     */
    int songTotalTime;
    private List<ChannelView> channelViewList = new ArrayList<>();
    private RecyclerView mRvSongListView;
    private TextView mTvPositionCount;
    private SeekBar mSbCurrentTime;
    private TextView mTvCurrentTime;
    private TextView mTvSongDuration;
    private TextView mTvSongName;
    private ImageView mIvSongLoopMode;
    private ImageView mIvSongLast;
    private ImageView mIvSongNext;
    private ImageView mIvSongPlayPause;
    private ImageView mIvLightGroove;
    private MainActivity mMainActivity;
    /**
     * True until the first audioStart; while true, the play button calls play(), and afterwards it
     * calls playOrPause() to toggle.
     */
    private boolean playFlag = true;

    /**
     * Music-driven light mode. It gates FFT forwarding; the groove button toggles it,
     * setLightGroovy sets it, and hiding the fragment or setMusicMode(false) clears it.
     */
    private boolean isLightGroovy = false;
    private MusicAdapter mMusicAdapter;
    private Music mAudioBean;

    /**
     * Cached from the controller and updated by audioPlayMode. The mode button flips only between
     * REPEAT and SHUFFLE; any other value makes the button do nothing.
     */
    private AudioController.PlayMode mPlayMode;
    /**
     * Set only by setServiceBinder and null before that. audioPause checks for null, while
     * audioStart relies on its try block.
     */
    private MusicAnalysisService.AnalysisBinder mAnalysisBinder;
    private MusicAnalysisService mMusicAnalysisService;
    private int lastValue = 0;
    private int gain = 0;
    /**
     * Refreshed from DeviceConnectedBus on several paths; null means no connected device, and
     * onMusicFftDataCapture skips sending in that case.
     */
    private CarLightDevice carLightDevice;
    public static final int SOUND_MESSAGE = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        AudioController.getInstance(App.mApp).addAudioCallback(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        AudioController.getInstance(App.mApp).removeAudioCallback(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity; any other activity makes this cast throw
        // ClassCastException.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView: +++++++++++++++++++++++++++++++++++++++++++++");
        View musicView = inflater.inflate(R.layout.fragment_music, container, false);
        // initView must run first, because initListener and initData read the view fields it
        // assigns.
        initView(musicView);
        initListener();
        initData();
        return musicView;
    }

    /**
     * The seek bar is written both by the user and by audioProgress; isChangeSongProgress
     * separates the two so playback updates do not move the thumb while it is being dragged.
     */
    private void initListener() {
        mSbCurrentTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from code do not press the bar, so they return here and leave
                // the drag flag alone.
                if(!seekBar.isPressed()) return;
                isChangeSongProgress = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // If no duration has arrived yet, the release is dropped and isChangeSongProgress
                // stays set until audioStart clears it.
                if (songTotalTime == 0) return;
                if(!seekBar.isPressed()) return;
                isChangeSongProgress = false;
                Log.d(TAG, "onStopTrackingTouch: ada" + mSbCurrentTime.getProgress() + "\n" + songTotalTime);
                // The bar's maximum is the reported duration, so its progress is already in the
                // controller's position units and can be passed straight to seekTo.
                AudioController.getInstance(App.mApp).seekTo(mSbCurrentTime.getProgress());
            }
        });
    }

    @Override
    public void updateChannelState(ArrayList<ChannelState> list) {
        for (ChannelState channelState : list) {
            String name = channelState.getName();
            for (ChannelView channelView : channelViewList) {
                if (name.equals(channelView.getText())){
                    if (channelState.getMode() == 0) {
                        channelView.changeMode(0);
                        // The colour string must have at least six characters, or substring
                        // throws.
                        String color = channelState.getColor().substring(0, 6);
                        int r = 2 * StringHexUtils.sixteenStr2Ten(color.substring(0, 2));
                        int g = 2 * StringHexUtils.sixteenStr2Ten(color.substring(2, 4));
                        int b = 2 * StringHexUtils.sixteenStr2Ten(color.substring(4, 6));
                        // An all-zero colour leaves this tile as it is; later channels still update.
                        if (r != 0 || g != 0 || b != 0) {
                            channelView.setInnerColor(Color.rgb(colorFix(r), colorFix(g), colorFix(b)));
                        } else {
                            continue;
                        }
                    } else {
                        channelView.changeMode(channelState.getMode());
                    }
                }
            }
        }
    }

    /**
     * The argument must be the AnalysisBinder from MusicAnalysisService, or the cast fails.
     * Registering this fragment as both capture listeners is what routes FFT values to
     * onMusicFftDataCapture.
     */
    public void setServiceBinder(Binder service) {
        mAnalysisBinder = (MusicAnalysisService.AnalysisBinder) service;
        mMusicAnalysisService = mAnalysisBinder.getService();
        mAnalysisBinder.setOnWaveFormDataCaptureListener(this);
        mAnalysisBinder.setOnFftDataCaptureListener(this);
    }

    private void initView(View rootView) {

        mCvLight1 = rootView.findViewById(R.id.cv_1);
        mCvLight2 = rootView.findViewById(R.id.cv_2);
        mCvLight3 = rootView.findViewById(R.id.cv_3);
        mCvLight4 = rootView.findViewById(R.id.cv_4);

        // A view built again on the same fragment instance replaces the old tiles: the list is
        // emptied first, and the contains guards keep a tile from being listed twice.
        channelViewList.clear();
        if (!channelViewList.contains(mCvLight1)) channelViewList.add(mCvLight1);
        if (!channelViewList.contains(mCvLight2)) channelViewList.add(mCvLight2);
        if (!channelViewList.contains(mCvLight3)) channelViewList.add(mCvLight3);
        if (!channelViewList.contains(mCvLight4)) channelViewList.add(mCvLight4);

        mCvLight1.setOnClickListener(this);
        mCvLight2.setOnClickListener(this);
        mCvLight3.setOnClickListener(this);
        mCvLight4.setOnClickListener(this);

        // These labels are the keys that getSelectedChannel and updateChannelState match against,
        // so changing them breaks channel masks and state updates.
        mCvLight1.setText("1");
        mCvLight2.setText("2");
        mCvLight3.setText("3");
        mCvLight4.setText("4");

        mRvSongListView = rootView.findViewById(R.id.rv_song_list);
        mTvPositionCount = rootView.findViewById(R.id.tv_song_count);
        mSbCurrentTime = rootView.findViewById(R.id.sb_current_position);
        mTvCurrentTime = rootView.findViewById(R.id.tv_current_time);
        mTvSongDuration = rootView.findViewById(R.id.tv_song_duration);
        mTvSongName = rootView.findViewById(R.id.tv_current_song_name);

        mIvSongLoopMode = rootView.findViewById(R.id.iv_song_mode);
        mIvSongLast = rootView.findViewById(R.id.iv_song_last);
        mIvSongNext = rootView.findViewById(R.id.iv_song_next);
        mIvSongPlayPause = rootView.findViewById(R.id.iv_play_pause);
        mIvLightGroove = rootView.findViewById(R.id.iv_light_groove);

        mIvSongLoopMode.setOnClickListener(this);
        mIvSongLast.setOnClickListener(this);
        mIvSongNext.setOnClickListener(this);
        mIvSongPlayPause.setOnClickListener(this);
        mIvLightGroove.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Looked up on every click, but only the groove branch reads it.
        CarLightDevice carLightDevice = (CarLightDevice) DeviceConnectedBus.getInstance(App.getApp()).getDevice(CarLightDevice.macAddress);
        switch (v.getId()) {
            case R.id.iv_song_last:
                // An empty queue makes previous, next and play do nothing. The scroll uses the
                // adapter position as it stands after the call; audioLoaded moves the highlight.
                if (mMusicList.size() > 0){
                    AudioController.getInstance(App.mApp).previous();
                    mRvSongListView.scrollToPosition(mMusicAdapter.getSelectedPosition());
                }
                break;
            case R.id.iv_song_next:
                if (mMusicList.size() > 0){
                    AudioController.getInstance(App.mApp).next();
                    mRvSongListView.scrollToPosition(mMusicAdapter.getSelectedPosition());
                }
                break;
            case R.id.iv_play_pause:
                if (mMusicList.size() > 0){
                    if (playFlag){
                        AudioController.getInstance(App.mApp).play();
                    }else {
                        AudioController.getInstance(App.mApp).playOrPause();
                    }
                }
                break;
            case R.id.iv_song_mode:
                if (mPlayMode == AudioController.PlayMode.REPEAT){
                    AudioController.getInstance(App.mApp).setPlayMode(AudioController.PlayMode.SHUFFLE);
                }else if (mPlayMode == AudioController.PlayMode.SHUFFLE) {
                    AudioController.getInstance(App.mApp).setPlayMode(AudioController.PlayMode.REPEAT);
                }
                break;
            case R.id.iv_light_groove:
                // Without a connected device the groove button is ignored and leaves no message.
                if (carLightDevice == null) {
                    return;
                }
                // A mask of "0000" means no tile is selected. Turning groove off tells the
                // activity mode 0 with red and sends red to the selected channels.
                if(!"0000".equals(getSelectedChannel().toString())){
                    isLightGroovy = !isLightGroovy;
                    if (isLightGroovy) {
                        setLightGroovy();
                    } else {
                        mIvLightGroove.setImageResource(R.drawable.music_ic_groove);
                        //改变主界面图标状态
                        mMainActivity.onModeAndColorChange(0, Color.RED);
                        setDeviceColorByCmd(Color.RED);
                    }
                }else{
                    Toast.makeText(App.getApp(), "未选择通道", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.cv_1:
                mMainActivity.onChannelChange(1);
                break;
            case R.id.cv_2:
                mMainActivity.onChannelChange(2);
                break;
            case R.id.cv_3:
                mMainActivity.onChannelChange(3);
                break;
            case R.id.cv_4:
                mMainActivity.onChannelChange(4);
                break;
            default:
                break;
        }

    }

    // 设置炫光模式
    private void setLightGroovy() {
        // The mode field "03" parses to 3, which matches neither branch in setDeviceModeByCmd, so
        // that method makes no activity callback for it.
        setDeviceModeByCmd(new String[]{"07", "03", "800000 804000 808000 008000", "008080 000080 500080 000000"});
        isLightGroovy = true;
        mIvLightGroove.setImageResource(R.drawable.music_ic_groove_selected);
        //改变主界面图标状态
        mMainActivity.onModeAndColorChange(3, null);

    }

    /**
     * Sends one colour to every selected channel at once, using the mask from getSelectedChannel.
     */
    private void setDeviceColorByCmd(int color) {
        carLightDevice = (CarLightDevice) DeviceConnectedBus.getInstance(App.getApp()).getDevice(CarLightDevice.macAddress);
        StringBuilder channel = getSelectedChannel();
        Log.d(TAG, "View发送指令"+channel+"颜色"+color);
        if (carLightDevice != null) {
            carLightDevice.setRGB(channel, color, null);
        } else {
            Toast.makeText(App.getApp(), "设备未连接", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            carLightDevice = (CarLightDevice) DeviceConnectedBus.getInstance(App.getApp()).getDevice(CarLightDevice.macAddress);
        } else {
            AudioController.getInstance(App.mApp).pause();
            isLightGroovy = false;
            mIvLightGroove.setImageResource(R.drawable.music_ic_groove);
        }
    }

    /**
     * Filled in initData and given as the same list object to both the adapter and the controller
     * queue.
     */
    private ArrayList<Music> mMusicList;

    private void initData() {
        mMusicList = new ArrayList<>();
        // Without read permission the list stays empty. The controller then gets an empty queue,
        // and the count shows "0/0".
        if (getActivity().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            mMusicList = AudioController.getInstance(App.mApp).loadMusic(); }

        mMusicAdapter = new MusicAdapter();
        mMusicAdapter.submitList(mMusicList);
        mMusicAdapter.setOnItemClickListener(this);
        Log.d(TAG, "initData: " + mMusicList.size());
        mRvSongListView.setLayoutManager(new LinearLayoutManager(App.getApp()));
        mRvSongListView.setAdapter(mMusicAdapter);

        AudioController.getInstance(App.mApp).setQueue(mMusicList);

        if (mMusicList.size() <= 0){
            mTvPositionCount.setText("0" + "/" + mMusicList.size());
        }else {
            mTvPositionCount.setText("1" + "/" + mMusicList.size());
        }

        // Reading the current track lets a rebuilt view show the song that is already playing.
        if (AudioController.getInstance(App.mApp).getNowPlaying() != null) {
            mAudioBean =  AudioController.getInstance(App.mApp).getNowPlaying();
        }
        mPlayMode = AudioController.getInstance(App.mApp).getPlayMode();
        if (mAudioBean != null) mTvSongName.setText(mAudioBean.getName());
    }

    /**
     * Applies only to tiles with their border shown, which are the selected channels. A null
     * colour changes the mode and keeps each tile's current colour.
     */
    public void changeModeAndColor(Integer colorMode, Integer colors) {
        for (int i = 0; i < channelViewList.size(); i++) {
            ChannelView channelView = channelViewList.get(i);
            if (channelView.isBorderShow()) {
                channelView.changeMode(colorMode);
                if (colors != null) {
                    channelView.setInnerColor(colors);
                }
            }
        }
    }

    /**
     * Toggles the selection border of one tile; numbers outside 1 to 4 are ignored.
     */
    public void channelChange(int channel) {
        switch (channel) {
            case 1:
                mCvLight1.changeBorderState();
                break;
            case 2:
                mCvLight2.changeBorderState();
                break;
            case 3:
                mCvLight3.changeBorderState();
                break;
            case 4:
                mCvLight4.changeBorderState();
                break;
            default:
                break;
        }
    }

    public void setCarLightDevice(CarLightDevice carLightDevice) {
        this.carLightDevice = carLightDevice;
    }

    /**
     * A cmd array shorter than four entries or a non-numeric mode throws, and the empty catch
     * sends nothing. For modes 1 or 2 the activity is notified once for each selected tile. The
     * device then gets mode 7 with the fixed colours below, whatever the colour fields hold.
     */
    private void setDeviceModeByCmd(String[] cmd) {
        //启动相应模式
        CarLightDevice carLightDevice = (CarLightDevice) DeviceConnectedBus.getInstance(App.mApp).getDevice(CarLightDevice.macAddress);
        this.carLightDevice = carLightDevice;
        try {
            String modeName = cmd[0];
            String mode = cmd[1];
            String color = cmd[2];
            String colorArray = cmd[3];
            for (int i = 0; i < channelViewList.size(); i++) {
                ChannelView channelView = channelViewList.get(i);
                if (channelView.isBorderShow()) {
                    if (Integer.parseInt(mode) == 1) {
                        mMainActivity.onModeAndColorChange(1, null);

                    } else if (Integer.parseInt(mode) == 2) {
                        mMainActivity.onModeAndColorChange(2, null);
                    }
                }
            }

            // Seven fixed ARGB colours, each with full alpha.
            int[] colors = new int[]{0xff800000, 0xff804000, 0xff808000, 0xff008000, 0xff008080, 0xff000080, 0xff500080};
            if (carLightDevice != null) {
                carLightDevice.setMode(getSelectedChannel(), 7, colors, "03", null);

            } else {
                Toast.makeText(App.getApp(), "设备未连接", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

    }


    /**
     * Only false has an effect: the groove icon and flag are reset and playback pauses. true
     * leaves everything as it is.
     */
    public void setMusicMode(boolean isMusic) {
        if (!isMusic) {
            mIvLightGroove.setSelected(isMusic);
            mIvLightGroove.setImageResource(R.drawable.music_ic_groove);
            isLightGroovy = isMusic;
            AudioController.getInstance(App.mApp).pause();
        }
    }

    /**
     * Builds a four-character mask in tile order 1 to 4 from the selected tiles; for example,
     * tiles 2 and 4 selected give "0101". Tiles with the same label count once.
     */
    private StringBuilder getSelectedChannel() {
        String s1 = "0";
        String s2 = "0";
        String s3 = "0";
        String s4 = "0";
        for (int i = 0; i < channelViewList.size(); i++) {
            ChannelView channelView = channelViewList.get(i);
            if (channelView.isBorderShow()) {
                String text = channelView.getText();
                switch (text) {
                    case "1":
                        s1 = "1";
                        break;
                    case "2":
                        s2 = "1";
                        break;
                    case "3":
                        s3 = "1";
                        break;
                    case "4":
                        s4 = "1";
                        break;
                    default:
                        break;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(s1).append(s2).append(s3).append(s4);
        return sb;
    }

    /**
     * The static CarLightDevice.isLighting flag can block sending. carLightDevice is not checked
     * here, so the caller must make sure it is non-null.
     */
    private void music(int value) {
        Log.d(TAG, "music-----: " + value);
        if(!CarLightDevice.isLighting) return;
        carLightDevice.setMusicLevel(value,null);

    }

    /**
     * Returns false when no device is known, so callers cannot tell "not connected" apart from
     * "not all channels on".
     */
    public boolean checkConnectAndOnOff() {
        if (carLightDevice != null) {
            return carLightDevice.isAllChannelOnOff();
        }
        return false;
    }

    /**
     * INVISIBLE keeps the tiles' layout space, so the rest of the screen does not shift.
     */
    public void invisibleChannel(boolean invisible) {
        if (invisible) {
            for (ChannelView item : channelViewList) {
                item.setVisibility(View.INVISIBLE);
            }
        } else {
            for (ChannelView item : channelViewList) {
                item.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {

        AudioController.getInstance(App.mApp).setPlayIndex(position);
    }

    @Override
    public void onMusicWaveFormDataCapture(float data) {
        Log.d(TAG, "onMusicWaveFormDataCapture: "+carLightDevice + "  " +isLightGroovy);
    }


    @Override
    public void onMusicFftDataCapture(float data) {
        //若设备未连接 或 非音乐模式 或 未在播放, 跳过
        if (carLightDevice == null || !isLightGroovy || !isPlaying) return;

        // The cast truncates toward zero, so 37.9 becomes level 37.
        music((int) data);
    }

    @Override
    public void audioLoaded(Music music) {
        mAudioBean = music;
        mSbCurrentTime.setProgress(0);
        mMusicAdapter.setSelectedPosition(AudioController.getInstance(App.mApp).getPlayIndex());
        mMusicAdapter.notifyDataSetChanged();
        mTvSongName.setText(mAudioBean.getName());
        // Left-to-right evaluation adds the int index and 1 before any string joins in, so index 2
        // of 5 tracks shows "3/5".
        mTvPositionCount.setText(AudioController.getInstance(App.mApp).getPlayIndex()+1 + "/" + mMusicList.size());

        Log.d(TAG, "当前歌曲" + mAudioBean.getName());
    }

    @Override
    public void audioError() {

    }

    @Override
    public void audioPause() {
        Log.d(TAG, "audio pause");
        isPlaying = false;
        mIvSongPlayPause.setImageResource(R.drawable.music_ic_play);

        try {
            if (mAnalysisBinder != null) mAnalysisBinder.stopAnalysis();
        } catch (Exception e) {
        }

    }

    @Override
    public void audioStart() {
        Log.d(TAG, "audio start");
        setLightGroovy();
        try {
            // Clears a drag flag that may have been left set when a seek was released before any
            // duration arrived.
            isChangeSongProgress = false;
            mAnalysisBinder.startAnalysis();
            mIvSongPlayPause.setImageResource(R.drawable.music_ic_pause);
            playFlag = false;
            Log.d(TAG, "onAudioStartEvent: "+System.currentTimeMillis());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isPlaying = true;
                }
            },100);
        }catch (Exception e) {}
    }

    /**
     * True while the user drags the seek bar; audioProgress then leaves the thumb where the user
     * put it.
     */
    boolean isChangeSongProgress;
    /**
     * Set 100 ms after audioStart and cleared by audioPause; it is the playback gate for FFT
     * forwarding.
     */
    boolean isPlaying;

    @Override
    public void audioProgress(AudioPlayer.Status status, int currentPosition, int duration) {
        songTotalTime = duration;
        mTvSongDuration.setText(TimeUtils.formatTime(duration));
        mTvCurrentTime.setText(TimeUtils.formatTime(currentPosition));
        mSbCurrentTime.setMax(songTotalTime);
        if (!isChangeSongProgress) mSbCurrentTime.setProgress(currentPosition);
    }

    @Override
    public void audioPlaySpeed(AudioController.PlaySpeed speed) {

    }

    @Override
    public void audioComplete() {

    }

    @Override
    public void audioRelease() {

    }

    @Override
    public void audioPlayMode(AudioController.PlayMode playMode) {
        Log.d(TAG, "audio play mode" + playMode);
        mPlayMode = playMode;
        if (mPlayMode == AudioController.PlayMode.REPEAT){ //循环
            mIvSongLoopMode.setImageResource(R.drawable.music_ic_loop);
        }else if (mPlayMode == AudioController.PlayMode.SHUFFLE){ //随机
            mIvSongLoopMode.setImageResource(R.drawable.music_ic_random);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAudioLoadEvent(AudioLoadEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAudioStartEvent(AudioStartEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAudioPauseEvent(AudioPauseEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAudioProgressEvent(AudioProgressEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAudioPlayModeEvent(AudioPlayModeEvent event) {

    }
}
