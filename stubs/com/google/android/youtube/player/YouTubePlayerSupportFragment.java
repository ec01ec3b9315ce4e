// Stand-in for the YouTube Android Player API (not served by any registry): the player's fragment. Its
// view is a text that shows the id of the loaded video; initialize reports a YouTubePlayer to the
// listener once the fragment has its view.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final YouTubePlayer mPlayer = new YouTubePlayer();
    private String mDeveloperKey;
    private YouTubePlayer.OnInitializedListener mOnInitializedListener;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        mDeveloperKey = developerKey;
        mOnInitializedListener = listener;
        if (getView() != null) {
            reportInitialization();
        }
    }

    /**
     * The player this fragment made (also handed to the listener by initialize).
     */
    public YouTubePlayer getPlayer() {
        return mPlayer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        mPlayer.setView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mOnInitializedListener != null) {
            reportInitialization();
        }
    }

    @Override
    public void onDestroyView() {
        mPlayer.setView(null);
        super.onDestroyView();
    }

    private void reportInitialization() {
        YouTubePlayer.OnInitializedListener listener = mOnInitializedListener;
        mOnInitializedListener = null;
        if (TextUtils.isEmpty(mDeveloperKey)) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
        } else {
            listener.onInitializationSuccess(this, mPlayer, false);
        }
    }
}
