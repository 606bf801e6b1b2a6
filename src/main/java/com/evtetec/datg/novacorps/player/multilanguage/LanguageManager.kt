/*
 * Picks default audio and subtitle track indexes for playback and stores the user's own track
 * choices in private shared preferences. Four saved values are kept: audio language, audio name,
 * subtitle language and subtitle mime type. getDefaultAudioAndTextPosition reads them back and
 * looks each one up with getTrackPosition. When no saved choice matches a track, it falls back to
 * the region language and the content's original language. The setters write with apply, so the
 * disk write happens in the background while later reads in the same process already see the new
 * value.
 */
package com.evtetec.datg.novacorps.player.multilanguage

import android.content.Context
import android.content.SharedPreferences

import com.evtetec.datg.walkman.model.AudioTrack
import com.evtetec.datg.walkman.model.BaseTrack
import com.evtetec.datg.walkman.model.OffTextTrack
import com.evtetec.datg.walkman.model.TextTrack

internal class LanguageManager constructor(val context: Context,
                                           private val regionForeignLanguagePreference: String? = null,
                                           private val contentOriginalLanguage: String? = null,
                                           private val regionPrimaryLanguage: String? = null) : LanguageRepository {
    /**
     * Opened lazily on the first read or write, so constructing the manager does not touch
     * storage.
     */
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }


    /**
     * Only tracks whose language equals language1, ignoring case, can match. Among them it prefers
     * one whose name also equals audioName, then one whose mime type equals language2, then the
     * first language match; it returns null when nothing matches. String?.equals treats two nulls
     * as equal, so a null audioName matches a track with a null name. Example: for tracks [en
     * "Main", en "Commentary"], audioName "commentary" gives 1 and no name gives 0.
     */
    private fun getTrackPosition(tracks: List<BaseTrack>, language1: String?, language2: String? = null, audioName: String? = null): Int? {
        var index = tracks.indexOfFirst { language1.equals(it.languageTrack, true) && audioName.equals(it.nameTrack, true) }
        val index2 = tracks.indexOfFirst { language1.equals(it.languageTrack, true) && language2.equals(it.mimeTypeTrack, true) }
        val index3 = tracks.indexOfFirst { language1.equals(it.languageTrack, true) }
        if (index >= 0) {
            return index
        } else if (index2 >= 0) {
            return index2
        } else if (index3 >= 0) {
            return index3
        }
        return null
    }

    override fun getDefaultAudioAndTextPosition(audioTracks: List<AudioTrack>,
                                                textTracks: List<TextTrack>): Pair<Int?, Int?> {
        // Only the first two characters of the region language are compared, so "es-MX" becomes
        // "es".
        val region = regionPrimaryLanguage?.take(2)

        var audioIndex = getTrackPosition(audioTracks, getUserSelectedAudio(), audioName = getUserSelectedAudioName())
        var textIndex = getTrackPosition(textTracks, getUserSelectedSubtitle(), getUserSelectedMimeType())
        val originalAudioIndex = getTrackPosition(audioTracks, contentOriginalLanguage)
        val regionSubtitlesIndex = getTrackPosition(textTracks, region)
        val regionDubbedAudioIndex = getTrackPosition(audioTracks, region)
        val offSubtitlesIndex = getTrackPosition(textTracks, OffTextTrack.language)
        // With no saved audio match, the regional dub is chosen when the preference is DEFAULT and
        // such a track exists, or when there is no original-language track (the result may then be
        // null). Otherwise the original-language audio is chosen. && binds tighter than ||.
        if (audioIndex == null) {
            audioIndex = if (regionForeignLanguagePreference == RegionalLanguagePreference.DEFAULT.key &&
                regionDubbedAudioIndex != null || originalAudioIndex == null) {
                regionDubbedAudioIndex
            }
            else {
                originalAudioIndex
            }
        }
        if (textIndex == null) {
            // With no saved subtitle match, subtitles go to the off track when the chosen audio is
            // the regional dub or no regional subtitle exists; otherwise regional subtitles are
            // shown. Example: original "en" audio in an "es" region that has an "es" subtitle
            // yields the original audio with the "es" subtitle.
            textIndex = if (audioIndex != null && audioIndex == regionDubbedAudioIndex || regionSubtitlesIndex == null) {
                offSubtitlesIndex
            } else {
                regionSubtitlesIndex
            }
        }

        return audioIndex to textIndex
    }

    override fun setUserSelectedAudio(language: String?) {
        preferences.edit().putString(DEFAULT_AUDIO_KEY, language).apply()
    }

    override fun setUserSelectedAudioName(name: String?) {
        preferences.edit().putString(DEFAULT_AUDIO_NAME_KEY, name).apply()
    }

    override fun setUserSelectedMimeType(mimeType: String?) {
        preferences.edit().putString(DEFAULT_MIMETYPE_KEY, mimeType).apply()
    }

    override fun setUserSelectedSubtitle(language: String?) {
        preferences.edit().putString(DEFAULT_SUBTITLE_KEY, language).apply()
    }

    override fun getUserSelectedAudio(): String? {
        return preferences.getString(DEFAULT_AUDIO_KEY, null)
    }

    override fun getUserSelectedAudioName(): String? {
        return preferences.getString(DEFAULT_AUDIO_NAME_KEY, null)
    }

    override fun getUserSelectedMimeType(): String? {
        return preferences.getString(DEFAULT_MIMETYPE_KEY, null)
    }

    override fun getUserSelectedSubtitle(): String? {
        return preferences.getString(DEFAULT_SUBTITLE_KEY, null)
    }

    companion object {
        private const val FILE_NAME = "AutoLanguageSharePreferences"
        private const val DEFAULT_AUDIO_KEY = "DefaultAudioKey"
        private const val DEFAULT_AUDIO_NAME_KEY = "DefaultAudioNameKey"
        private const val DEFAULT_MIMETYPE_KEY = "DefaultMimeType"
        private const val DEFAULT_SUBTITLE_KEY = "DefaultSubtitleKey"
    }
}
