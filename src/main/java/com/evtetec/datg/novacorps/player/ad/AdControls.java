package com.evtetec.datg.novacorps.player.ad;

import com.evtetec.datg.novacorps.player.MediaPlayer;

import p1.t_2;

/**
 * Controls ad playback; seekToSingle yields the MediaPlayer through t_2.
 */
public interface AdControls {
    void startAt(int positionWithinPod, boolean playWhenReady);
    t_2<MediaPlayer> seekToSingle(int adResId);
    void pause();
    void stop();
    void resume();
    boolean canPause();
    boolean isInAd();
}
