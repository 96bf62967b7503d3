// Plain stand-in for com.neutv.neutvplayer.ui.NeutvPlayer (the Neutv video renderer is not served): it plays through
// the platform's android.media.MediaPlayer (under Robolectric ShadowMediaPlayer drives it). prepare() opens a source
// and seeks to startMs once prepared, play()/pause() start and stop; the Listener hears each start (also after a
// pause), pause, completion and errors, on the main thread. Nothing is drawn: it renders no picture.
package com.neutv.neutvplayer.ui;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public class NeutvPlayer {

    private static String sApiKey;

    private MediaPlayer mPlayer;
    private Listener mListener;
    private long mStartMs;
    private boolean mPrepared;
    private boolean mPlayWhenReady;

    /** 播放事件，按需覆写 */
    public interface Listener {
        default void onStart() {
        }

        default void onPause() {
        }

        default void onCompletion() {
        }

        default void onError(String message) {
        }
    }

    /** 播放器授权 key（本替身只保存） */
    public static void setApiKey(String apiKey, Context context) {
        sApiKey = apiKey;
    }

    public NeutvPlayer(Context context) {
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * 打开视频源，准备好后跳到 startMs（毫秒）；之前调过 play() 则随即播放
     *
     * @throws IllegalArgumentException 视频源打不开
     */
    public void prepare(NeutvMediaSource source, long startMs) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        } else {
            mPlayer.reset();
        }
        mStartMs = Math.max(0, startMs);
        mPrepared = false;
        final MediaPlayer player = mPlayer;
        player.setOnPreparedListener(mp -> {
            mPrepared = true;
            if (mStartMs > 0) {
                mp.seekTo((int) mStartMs);
            }
            if (mPlayWhenReady) {
                start();
            }
        });
        player.setOnCompletionListener(mp -> {
            mPlayWhenReady = false;
            if (mListener != null) {
                mListener.onCompletion();
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            mPlayWhenReady = false;
            if (mListener != null) {
                mListener.onError("MediaPlayer error " + what + "/" + extra);
            }
            return true;
        });
        try {
            player.setDataSource(source.getUrl());
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot open " + source.getUrl(), e);
        }
        player.prepareAsync();
    }

    /** 播放（未准备好时准备好后播放） */
    public void play() {
        mPlayWhenReady = true;
        if (mPrepared && !mPlayer.isPlaying()) {
            start();
        }
    }

    private void start() {
        mPlayer.start();
        if (mListener != null) {
            mListener.onStart();
        }
    }

    public void pause() {
        mPlayWhenReady = false;
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
            if (mListener != null) {
                mListener.onPause();
            }
        }
    }

    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
        mPlayWhenReady = false;
    }

    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    /** 时长（毫秒），未准备好时为 0 */
    public long getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    /** 当前播放位置（毫秒）；未准备好时为起播位置 */
    public long getContentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : mStartMs;
    }
}
