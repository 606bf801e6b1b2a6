package com.evtetec.datg.novacorps.player.ad;

import com.evtetec.datg.novacorps.player.MediaPlayer;

import io.reactivex.Single;

/**
 * Controls ad playback; seekToSingle yields the MediaPlayer through a Single.
 */
public interface AdControls {
    void startAt(int positionWithinPod, boolean playWhenReady);
    Single<MediaPlayer> seekToSingle(int adResId);
    void pause();
    void stop();
    void resume();
    boolean canPause();
    boolean isInAd();
}
