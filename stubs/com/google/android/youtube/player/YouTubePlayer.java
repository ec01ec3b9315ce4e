// Stand-in for the YouTube Android Player API (a player renderer and service that cannot be had here): a
// player that shows the id of its video instead of playing it and reports its state to the listeners.
// endVideo() plays a video to its end.
package com.google.android.youtube.player;

import android.widget.TextView;

public class YouTubePlayer {

    public static final int FULLSCREEN_FLAG_CONTROL_ORIENTATION = 1;

    public interface Provider {
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    public interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    public interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    public enum ErrorReason {
        UNKNOWN
    }

    private TextView mView;
    private String mVideoId;
    private boolean mPlaying;
    private boolean mFullscreen;
    private boolean mReleased;
    private OnFullscreenListener mOnFullscreenListener;
    private PlayerStateChangeListener mPlayerStateChangeListener;

    YouTubePlayer() {
    }

    /**
     * The view that shows the video; set by the fragment once it has one.
     */
    void setView(TextView view) {
        mView = view;
        updateView();
    }

    public void setOnFullscreenListener(OnFullscreenListener listener) {
        mOnFullscreenListener = listener;
    }

    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        mPlayerStateChangeListener = listener;
    }

    public void setFullscreenControlFlags(int flags) {
        // The stand-in has no orientation to control.
    }

    /**
     * Loads the video and starts it.
     */
    public void loadVideo(String videoId) {
        cueVideo(videoId);
        play();
    }

    /**
     * Loads the video without starting it.
     */
    public void cueVideo(String videoId) {
        if (mReleased) {
            return;
        }
        mVideoId = videoId;
        mPlaying = false;
        updateView();
        if (mPlayerStateChangeListener != null) {
            mPlayerStateChangeListener.onLoading();
            mPlayerStateChangeListener.onLoaded(videoId);
        }
    }

    public void play() {
        if (mReleased || mVideoId == null || mPlaying) {
            return;
        }
        mPlaying = true;
        if (mPlayerStateChangeListener != null) {
            mPlayerStateChangeListener.onVideoStarted();
        }
    }

    public void pause() {
        mPlaying = false;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Plays the current video to its end: it stops and onVideoEnded is reported.
     */
    public void endVideo() {
        if (mReleased || !mPlaying) {
            return;
        }
        mPlaying = false;
        if (mPlayerStateChangeListener != null) {
            mPlayerStateChangeListener.onVideoEnded();
        }
    }

    public void setFullscreen(boolean fullscreen) {
        if (mReleased || mFullscreen == fullscreen) {
            return;
        }
        mFullscreen = fullscreen;
        if (mOnFullscreenListener != null) {
            mOnFullscreenListener.onFullscreen(fullscreen);
        }
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    public void release() {
        mReleased = true;
        mPlaying = false;
        mOnFullscreenListener = null;
        mPlayerStateChangeListener = null;
    }

    private void updateView() {
        if (mView != null) {
            mView.setText(mVideoId);
        }
    }
}
