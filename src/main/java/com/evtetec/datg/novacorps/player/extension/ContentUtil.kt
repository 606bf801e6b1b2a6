/*
 * Decides from the playback position whether a video counts as fully watched, and finds its
 * end-credits cue.
 */
@file:JvmName("ContentUtil")

package com.evtetec.datg.novacorps.player.extension

import com.evtetec.datg.nebula.pluto.model.Video

private const val VIDEO_COMPLETE_PERCENTAGE = 0.98

fun Video.wasCompletelyWatched(position: Long, durationOverride: Int? = null): Boolean {
    val videoDuration = durationOverride ?: duration
    // durationOverride, when given, replaces the video's duration. The threshold is 98% rounded,
    // so for a duration of 1000 a position of 980 counts.
    return position >= Math.round(videoDuration * VIDEO_COMPLETE_PERCENTAGE)
}

/**
 * Location of the last end-credits cue, if any.
 */
private fun getEndCreditsPosition(video: Video): Long? {
    return video.cues
        ?.lastOrNull { cue -> cue.type == "ec" }
        ?.location
}
