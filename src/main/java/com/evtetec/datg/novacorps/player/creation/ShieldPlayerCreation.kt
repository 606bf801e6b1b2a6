/*
 * Fetches a shield resource through Rocket, parses it as ShieldMedia and turns its stream URL into
 * a SimpleMediaPlayer that plays on the given Walkman. The stream type from the response and any
 * caller asset properties are merged into one property map for the player. A missing or blank
 * stream fails the Single with a PlayerCreationException. The optional media, language repository,
 * subtitle info and segment service are passed to the player as given.
 */
package com.evtetec.datg.novacorps.player.creation

import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.novacorps.player.MediaPlayer
import com.evtetec.datg.novacorps.player.SimpleMediaPlayer
import com.evtetec.datg.novacorps.player.event.SegmentChangeService
import com.evtetec.datg.novacorps.player.event.videoEventFromMedia
import com.evtetec.datg.novacorps.player.model.Media
import com.evtetec.datg.novacorps.player.model.ShieldMedia
import com.evtetec.datg.novacorps.player.multilanguage.LanguageRepository
import com.evtetec.datg.rocket.Rocket
import com.evtetec.datg.rocket.model
import com.evtetec.datg.walkman.Walkman
import com.evtetec.datg.walkman.model.ExternalSubtitleDataSourceInfo
import io.reactivex.Single

/**
 * Holds no state, and simple is its only method.
 */
object ShieldPlayerCreation {

    /**
     * Create simple media player.
     */
    fun simple(
        shieldResource: String,
        player: Walkman,
        media: Media? = null,
        assetProperties: Map<Any, Any>? = null,
        repository: LanguageRepository? = null,
        info: ExternalSubtitleDataSourceInfo? = null,
        service: SegmentChangeService? = null
    ): Single<MediaPlayer> {
        // Fetching, parsing and player creation form one chain, so the player is built only after
        // the model has arrived.
        return Rocket.get(shieldResource)
            .create()
            .model(ShieldMedia::class.java)
            .map { shieldModel ->
                val mediaType = mutableMapOf<Any, Any>("MediaType" to (shieldModel.streamInfo?.streamType?.toWalkmanValue() ?: ""))
                // Caller properties are put in after MediaType, so a caller "MediaType" key
                // replaces the stream type. MediaType is an empty string when streamInfo or its
                // streamType is missing.
                assetProperties?.let { mediaType.putAll(it) }
                val mediaUrl = shieldModel.stream
                // isNullOrBlank smart-casts mediaUrl, so the else branch hands SimpleMediaPlayer a
                // non-null URL.
                when {
                    // A null, empty or whitespace-only stream throws inside map, which the Single
                    // delivers as an error typed INVALID_LAYOUT with code
                    // NAVIGATE_TO_URL_UNAVAILABLE.
                    mediaUrl.isNullOrBlank() ->
                        throw PlayerCreationException(
                            "Shield response did not return stream to play. Unable to get playback.",
                            null,
                            component = Component.NOVA_CORPS_PLAYER,
                            element = Element.LIVE_PLAYER_CREATION,
                            code = ErrorCode.NAVIGATE_TO_URL_UNAVAILABLE,
                            type = PlayerCreationException.Type.INVALID_LAYOUT
                        )
                    else ->
                        SimpleMediaPlayer(
                            mediaUrl,
                            mediaType,
                            true,
                            player = player,
                            videoEvent = videoEventFromMedia(media),
                            media = media,
                            languageRepository = repository,
                            externalSubtitleDataSourceInfo = info,
                            segmentChangeService = service
                        )
                }
            }
    }
}
