package com.evtetec.datg.novacorps.player.event;

import com.evtetec.datg.novacorps.player.model.Media;

import io.reactivex.Maybe;

/**
 * Supplies each segment change as a Media value through a Maybe.
 */
public interface SegmentChangeService {
    Maybe<Media> getSegmentChange();
}
