package com.galvilor.advertising;

/**
 * Listener to wire up the AdRequest as a user of the playback context
 * for a content media player.
 */
public interface AdPlaybackListener {
    
    
    /**
     * Each callback reports a change in the content player's playback context.
     */
    void onReady();

    void onRectChanged(int left, int top, int right, int bottom, String animation);

    void onMuteChanged(boolean isMute);

    void onVisibilityChanged(boolean visible, int ms);
}
