/*
 * Queues data sources so each prepare consumes the oldest one, setting it on the wrapped player
 * first. Calls not overridden here are delegated to the player given at construction, even if the
 * player property is later reassigned. Results are remapped to emit this wrapper.
 */
package com.evtetec.datg.novacorps.player

import android.view.SurfaceHolder
import android.view.View
import com.evtetec.datg.walkman.Walkman
import com.evtetec.datg.walkman.WalkmanException
import com.evtetec.datg.walkman.model.AudioTrack
import com.evtetec.datg.walkman.model.BufferedInfo
import com.evtetec.datg.walkman.model.CaptionStyle
import com.evtetec.datg.walkman.model.DataSourceInfo
import com.evtetec.datg.walkman.model.Metadata
import com.evtetec.datg.walkman.model.PlaybackStatus
import com.evtetec.datg.walkman.model.StallingEvent
import com.evtetec.datg.walkman.model.TextTrack
import com.evtetec.datg.walkman.util.BitrateUnit
import io.reactivex.Observable
import io.reactivex.Single
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

class QueuePlayer(var player: Walkman) : Walkman by player {

    /**
     * Paths come out first-in first-out, one per prepare.
     */
    private val dataSources : Queue<String> = ConcurrentLinkedQueue()

    // Hands the next queued data source to the current player before preparing it.
    override fun prepare(drm: String?, analytics: String?, ads: String?): Single<Walkman> =
        player.apply {
            // Inside apply the receiver is the wrapped player, so this calls its setDataSource
            // rather than the queueing override below.
            setDataSource(dataSources.poll())
        }.prepare().map { this }

    // Only queues the path; it is applied on the next prepare.
    override fun setDataSource(path: String, options: Map<Any, Any>?) {
        dataSources.add(path)
    }

    /**
     * Emitting this wrapper instead of the inner player keeps subscribers on the queueing
     * behavior, as in the seek methods.
     */
    override fun completionObservable(): Observable<Walkman> =
        player.completionObservable().map { this }

    override fun seekObservable(): Observable<Walkman> =
        player.seekObservable().map { this }

    override fun seekToSingle(millis: Int): Single<Walkman> =
        player.seekToSingle(millis).map { this }
}
