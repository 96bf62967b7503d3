/*
 * Hosts one NeutvPlayer at a time with a control bar laid over it, and turns the player's start,
 * pause and completion events into MyListener calls. Each play call releases the previous player
 * and creates a new one. Callbacks from a replaced player are ignored by comparing that player
 * with the current player field. The playing flag drives a progress refresh every second, ended
 * stops resume from restarting a finished video, and portrait is flipped by the control bar and
 * reported through OrientationListener. Seeking replays the current source from the position the
 * user dragged to.
 */
package com.veltanix.llxx.vendor.neutvplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.neutv.neutvplayer.ui.NeutvMediaSource;
import com.neutv.neutvplayer.ui.NeutvPlayer;

/**
 * 视频播放控件：封装NeutvPlayer，底部为控制栏。
 * 每个视频开始播放时回调notifyStart，暂停/继续时回调isPlaying，播放完毕回调notifyEnd。
 */
public class NeutvPlayerVideoView extends FrameLayout {

    private NeutvPlayer player;
    private NeutvMediaSource source;            //当前视频
    /**
     * Compared by reference with source in onStart. Replaying the same source object, for example
     * after a seek, is therefore reported as isPlaying(true) and not as a second notifyStart.
     */
    private NeutvMediaSource startedSource;     //已回调notifyStart的视频
    private boolean playing = false;
    /**
     * Set only by onCompletion and cleared only by play, so resume() cannot restart a video that
     * has played to the end.
     */
    private boolean ended = false;
    /**
     * true means the non-full-screen state. Only toggleControllerOrientation flips it.
     */
    private boolean portrait = true;
    private final NeutvPlayerControlView controlView;
    private NeutvPlayerControlView.ExoClickListener backListener;
    private NeutvPlayerControlView.ExoClickListener fullScreenListener;
    private OrientationListener orientationListener;
    private MyListener myListener;

    /**
     * 播放状态回调
     */
    public interface MyListener {
        /**
         * Fires on the first start of each new source object.
         */
        void notifyStart();

        void notifyEnd();

        /**
         * Fires on pause, and when a source that has already started begins playing again.
         */
        void isPlaying(Boolean play);

        /**
         * 播放器Key校验结果（替代播放器不校验Key，不回调）
         */
        void isHaveKey(Boolean key);
    }

    /**
     * 横竖屏切换回调：0竖屏，1横屏（全屏）
     */
    public interface OrientationListener {
        void onOrientationChange(int orientation);
    }

    /**
     * 每秒刷新进度条
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                // Max and progress are both milliseconds cast to int, so the seek bar's value can
                // be passed directly to play(source, startMs).
                controlView.seekBar.setMax((int) player.getDuration());
                controlView.seekBar.setProgress((int) player.getContentPosition());
                // The task reschedules itself only while playing is true. onPause and onCompletion
                // clear the flag, which ends the loop after at most one more tick.
                if (playing) {
                    postDelayed(this, 1000);
                }
            }
        }
    };

    public NeutvPlayerVideoView(Context context) {
        this(context, null);
    }

    public NeutvPlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controlView = new NeutvPlayerControlView(context);
        addView(controlView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        //返回：未处理时横屏先切回竖屏
        controlView.backView.setOnClickListener(v -> {
            // If no back listener is set, or the listener returns false, the back button leaves
            // full screen. In portrait mode it does nothing by default.
            if ((backListener == null || !backListener.onClick(v, portrait)) && !portrait) {
                toggleControllerOrientation();
            }
        });
        controlView.fullScreenView.setOnClickListener(v -> {
            // If the listener returns true it takes over the click, and the orientation stays as
            // it is.
            if (fullScreenListener == null || !fullScreenListener.onClick(v, portrait)) {
                toggleControllerOrientation();
            }
        });
        controlView.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A seek does not reposition the existing player; it builds a new player starting
                // from the dropped position. The source object is unchanged, so onStart reports
                // isPlaying(true) and not notifyStart.
                if (source != null) {
                    play(source, seekBar.getProgress());
                }
            }
        });
    }

    public void play(NeutvMediaSource source) {
        play(source, 0);
    }

    /**
     * 从startMs毫秒处播放source
     */
    public void play(NeutvMediaSource source, long startMs) {
        // The old player is released before the new one is stored, so at most one player held here
        // is alive at a time.
        releaseSelfPlayer();
        this.source = source;
        ended = false;
        // Stored in a final local so each callback can check whether its own player is still the
        // current one.
        final NeutvPlayer newPlayer = new NeutvPlayer(getContext());
        player = newPlayer;
        newPlayer.setListener(new NeutvPlayer.Listener() {
            @Override
            public void onStart() {
                // Drops events from a player that a later play call has replaced.
                if (newPlayer != player) {
                    return;
                }
                playing = true;
                // Removing the task before posting it keeps a single progress loop, even if
                // onStart fires more than once.
                removeCallbacks(progressTask);
                post(progressTask);
                // The playing flag and the progress loop are set up even when there is no
                // listener.
                if (myListener == null) {
                    return;
                }
                //同一视频重新定位后继续播放不算新的开始
                if (startedSource != source) {
                    startedSource = source;
                    myListener.notifyStart();
                } else {
                    myListener.isPlaying(true);
                }
            }

            @Override
            public void onPause() {
                if (newPlayer != player) {
                    return;
                }
                playing = false;
                if (myListener != null) {
                    myListener.isPlaying(false);
                }
            }

            @Override
            public void onCompletion() {
                if (newPlayer != player) {
                    return;
                }
                playing = false;
                ended = true;
                if (myListener != null) {
                    myListener.notifyEnd();
                }
            }
        });
        // prepare is called before play. startMs is the starting position in milliseconds.
        newPlayer.prepare(source, startMs);
        newPlayer.play();
    }

    /**
     * 继续播放当前视频；播放完毕后不再重播
     */
    public void resume() {
        // Does nothing when there is no player, when the video is already playing, or when it has
        // ended. A finished video has to be started again through play.
        if (player != null && !playing && !ended) {
            player.play();
        }
    }

    /**
     * 继续播放source；与当前视频不同（或播放器已释放）时重新播放
     */
    public void resume(NeutvMediaSource source) {
        if (source == null) {
            return;
        }
        // The comparison is by reference, so a different source object is played from 0 even if it
        // describes the same video.
        if (player == null || source != this.source) {
            play(source);
        } else {
            resume();
        }
    }

    /**
     * 暂停（尚未开始播放时取消准备好后的自动播放）
     */
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * 释放播放器
     */
    public void releaseSelfPlayer() {
        // Stops the progress loop even when there is no player.
        removeCallbacks(progressTask);
        if (player != null) {
            NeutvPlayer old = player;
            // player is set to null before release. Any listener event raised during release then
            // fails the newPlayer != player check and is ignored.
            player = null;
            playing = false;
            old.release();
        }
    }

    /**
     * Returns null before the first play and after releaseSelfPlayer.
     */
    public NeutvPlayer getPlayer() {
        return player;
    }

    public boolean isPortrait() {
        return portrait;
    }

    /**
     * 切换竖屏/全屏
     */
    public void toggleControllerOrientation() {
        // Changes the flag, the button text and the listener together. Nothing in this class
        // changes the activity's screen orientation.
        portrait = !portrait;
        controlView.setPortrait(portrait);
        if (orientationListener != null) {
            orientationListener.onOrientationChange(portrait ? 0 : 1);
        }
    }

    /**
     * 是否允许拖动进度
     */
    public void setSeekBarEnable(boolean enable) {
        // A disabled seek bar receives no drags, so the replay-on-seek path in onStopTrackingTouch
        // cannot run.
        controlView.seekBar.setEnabled(enable);
    }

    public void setBackListener(NeutvPlayerControlView.ExoClickListener backListener) {
        this.backListener = backListener;
    }

    public void setFullScreenListener(NeutvPlayerControlView.ExoClickListener fullScreenListener) {
        this.fullScreenListener = fullScreenListener;
    }

    public void setOrientationListener(OrientationListener orientationListener) {
        this.orientationListener = orientationListener;
    }

    public void setMyListener(MyListener myListener) {
        this.myListener = myListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the repeating progress post is stopped here. Releasing the player is left to
        // releaseSelfPlayer.
        removeCallbacks(progressTask);
    }
}
