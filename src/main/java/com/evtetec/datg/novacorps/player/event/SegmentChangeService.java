package com.evtetec.datg.novacorps.player.event;

import com.evtetec.datg.novacorps.player.model.Media;

import p1.h_2;

/**
 * Supplies each segment change as a Media value through h_2.
 */
public interface SegmentChangeService {
    h_2<Media> getSegmentChange();
}
