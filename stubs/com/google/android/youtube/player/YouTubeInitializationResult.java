// Stand-in for the YouTube Android Player API (not served by any registry): why the player could not
// be initialised.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    DEVELOPER_KEY_INVALID
}
