/*
 * Builds a layout module holding a list of typed tiles plus playlist, refresh, recommendation and
 * descriptor settings, either from a JSON object or from an Android Parcel. The JSON constructor
 * maps each tile's "type" string to a concrete Tile subclass and each descriptor string to the
 * Descriptor enum. The Parcel constructor reads the fields back in exactly the order writeToParcel
 * writes them, after the superclass has handled its own part. equals and hashCode cover the same
 * six fields on top of the superclass.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.pluto.model.CollectionTile
import com.evtetec.datg.nebula.pluto.model.GameTile
import com.evtetec.datg.nebula.pluto.model.LinkTile
import com.evtetec.datg.nebula.pluto.model.LiveTile
import com.evtetec.datg.nebula.pluto.model.PersonTile
import com.evtetec.datg.nebula.pluto.model.PlaylistTile
import com.evtetec.datg.nebula.pluto.model.ShowTile
import com.evtetec.datg.nebula.pluto.model.Tile
import com.evtetec.datg.nebula.pluto.model.VideoTile

import org.json.JSONException
import org.json.JSONObject

class TileGroup : LayoutModule {
    var playlistId: String? = null
        private set
    var refreshSeconds: Int = 0
    var tiles: MutableList<Tile>? = null
    var heroRefreshLength: Long = 0
        private set
    var recommendationId: String? = null
        private set
    var descriptors: MutableList<Descriptor>? = null
        private set

    constructor(json: JSONObject) : super(json) {
        // A JSONException anywhere below is logged and ends parsing, so every field not yet
        // assigned keeps its default; for instance a tile without a "type" key makes getString
        // throw, which leaves tiles null and skips heroRefreshLength, recommendationId and
        // descriptors.
        try {
            playlistId = JsonUtils.jsonString(json, KEY_PLAYLIST_ID)
            refreshSeconds = JsonUtils.jsonInt(json, KEY_REFRESH_SECONDS)

            if (json.has(KEY_TILES) && !json.isNull(KEY_TILES)) {
                val jsonTiles = JsonUtils.jsonArray(json, KEY_TILES)
                val tiles = mutableListOf<Tile>()
                for (i in 0 until (jsonTiles?.length() ?: 0)) {
                    val jsonTile = jsonTiles?.getJSONObject(i)
                    val type = jsonTile?.getString(TILE_KEY_TYPE)
                    
                    // Integration point: add tile types to the following switch statement as needed.
                    when (type) {
                        // Types not matched here add nothing, so tiles can be shorter than the
                        // JSON array; entries typed "show", "banner" and "video" yield two tiles.
                        TILE_TYPE_COLLECTION -> tiles.add(CollectionTile(jsonTile))
                        TILE_TYPE_SHOW -> tiles.add(ShowTile(jsonTile))
                        TILE_TYPE_VIDEO -> tiles.add(VideoTile(jsonTile))
                        TILE_TYPE_EVENT -> tiles.add(EventTile(jsonTile))
                        TILE_TYPE_PLAYLIST -> tiles.add(PlaylistTile(jsonTile))
                        TILE_TYPE_PERSON -> tiles.add(PersonTile(jsonTile))
                        TILE_TYPE_GAME -> tiles.add(GameTile(jsonTile))
                        TILE_TYPE_LINK -> tiles.add(LinkTile(jsonTile))
                        TILE_TYPE_LIVE -> tiles.add(LiveTile(jsonTile))
                    }
                }

                // Assigned only after the whole loop, so a failure part-way leaves tiles null
                // rather than half filled.
                this.tiles = tiles
            }

            // Read only when the key exists, so the field otherwise stays 0; getLong throws if the
            // value is null or cannot be read as a number.
            if (json.has(KEY_HERO_REFRESH_LENGTH)) {
                heroRefreshLength = json.getLong(KEY_HERO_REFRESH_LENGTH)
            }

            recommendationId = JsonUtils.jsonString(json, KEY_RECOMMENDATION_ID)

            if (json.has(KEY_DESCRIPTORS) && !json.isNull(KEY_DESCRIPTORS)) {
                val jsonDescriptors = JsonUtils.jsonArray(json, KEY_DESCRIPTORS)
                val descriptors: MutableList<Descriptor> = mutableListOf()

                for (i in 0 until (jsonDescriptors?.length() ?: 0)) {
                    // optString turns each element into a string and fromValue maps anything
                    // unrecognised to UNKNOWN, so every array element adds exactly one descriptor.
                    val jsonDescriptorValue = jsonDescriptors?.optString(i)
                    jsonDescriptorValue?.let {
                        descriptors.add(Descriptor.fromValue(it))
                    }
                }

                this.descriptors = descriptors
            }
        } catch (e: JSONException) {
            Groot.error("Error parsing TileGroup: ${e.message}")
        }
    }

    /**
     * Equal only when both are exactly TileGroup, the superclass fields match and all six fields
     * here match; the tile and descriptor lists compare element by element in order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as TileGroup

        if (playlistId != other.playlistId) return false
        if (refreshSeconds != other.refreshSeconds) return false
        if (tiles != other.tiles) return false
        if (heroRefreshLength != other.heroRefreshLength) return false
        if (recommendationId != other.recommendationId) return false
        if (descriptors != other.descriptors) return false

        return true
    }

    /**
     * Sums the hash codes of the tile ids, so it ignores tile order and every other tile field;
     * ids hashing to 5 and 7 give 12, a null list gives 0, and large sums wrap around Int. It
     * plays no part in equals or hashCode.
     */
    val tileContents: Int
        get() = tiles?.fold(0) { result, tile ->
            result + tile.id.hashCode()
        } ?: 0

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (playlistId?.hashCode() ?: 0)
        result = 31 * result + refreshSeconds.hashCode()
        result = 31 * result + (tiles?.hashCode() ?: 0)
        result = 31 * result + heroRefreshLength.hashCode()
        result = 31 * result + (recommendationId?.hashCode() ?: 0)
        result = 31 * result + (descriptors?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Tilegroup(playlistId=$playlistId, refreshSeconds=$refreshSeconds, tiles=$tiles, heroRefreshLength=$heroRefreshLength, recommendationId=$recommendationId, descriptors=$descriptors)"
    }

    /**
     * The write order must match the Parcel constructor field for field; reordering, or adding a
     * field on only one side, shifts every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)

        dest.writeString(playlistId)
        dest.writeInt(refreshSeconds)
        ParcelUtils.writeParcelList(dest, tiles)
        dest.writeLong(heroRefreshLength)
        dest.writeString(recommendationId)
        ParcelUtils.writeParcelList(dest, descriptors)
    }

    /**
     * Counts parsed tiles only, so JSON tiles of unrecognised type are not included; 0 when tiles
     * is null.
     */
    val totalNumberOfTiles: Int
        get() = tiles?.size ?: 0

    // Tile descriptors
    enum class Descriptor(val value: String) {
        CHARACTER("character"),
        FAVORITE("favorite"),
        GAME("game"),
        VIDEO("video"),
        FEATURED("featured"),
        POSTER("poster"),
        ENDCARD_VIDEO("endcardVideo"),
        DISPLAY_SHOW_TITLE("displayShowTitle"),
        HERO("hero"),
        HOME_HERO("home_hero"),
        COLLECTION("collection"),
        FAVORITE_PICKER("favoritePicker"),
        LIVE("live"),
        MARKETING("marketing"),
        SLIM_MARKETING("marketingSpecial"),
        UNKNOWN("unknown"),
        LEFT("left"),
        RIGHT("right");

        companion object {
            /**
             * Exact, case-sensitive match on the wire value: "marketingSpecial" gives
             * SLIM_MARKETING, while "Hero" or any unlisted string gives UNKNOWN, so the result is
             * never null.
             */
            fun fromValue(value: String): Descriptor {
                return values().firstOrNull { it.value == value }
                        ?: UNKNOWN
            }
        }
    }

    companion object {
        const val KEY_TILES = "tiles"

        private const val KEY_PLAYLIST_ID = "playlistId"
        private const val KEY_REFRESH_SECONDS = "refreshSeconds"
        private const val KEY_HERO_REFRESH_LENGTH = "heroRefreshLength"
        private const val KEY_RECOMMENDATION_ID = "recommendationId"
        private const val KEY_DESCRIPTORS = "descriptors"

        private const val TILE_KEY_TYPE = "type"
        private const val TILE_TYPE_COLLECTION = "collection"
        private const val TILE_TYPE_SHOW = "show"
        private const val TILE_TYPE_VIDEO = "video"
        private const val TILE_TYPE_EVENT = "event"
        private const val TILE_TYPE_PLAYLIST = "playlist"
        private const val TILE_TYPE_PERSON = "person"
        private const val TILE_TYPE_GAME = "game"
        private const val TILE_TYPE_LINK = "link"
        private const val TILE_TYPE_LIVE = "live"

        @JvmField
        val CREATOR: Parcelable.Creator<TileGroup> = object : Parcelable.Creator<TileGroup> {
            override fun createFromParcel(source: Parcel): TileGroup? = TileGroup(source)
            override fun newArray(size: Int): Array<TileGroup?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads in the order writeToParcel writes: superclass data, playlistId, refreshSeconds, tiles,
     * heroRefreshLength, recommendationId, descriptors.
     */
    constructor(source: Parcel) : super(source) {
        playlistId = source.readString()
        refreshSeconds = source.readInt()
        // A leading byte of 1 marks a list that was written to the parcel
        tiles = if (source.readByte().toInt() == 1) {
            ArrayList<Tile>().apply { source.readList(this, Tile::class.java.classLoader) }
        } else {
            null
        }
        heroRefreshLength = source.readLong()
        recommendationId = source.readString()
        // Same marker-byte check as for tiles; any byte other than 1 leaves descriptors null.
        descriptors = if (source.readByte().toInt() == 1) {
            ArrayList<Descriptor>().apply { source.readList(this, Descriptor::class.java.classLoader) }
        } else {
            null
        }
    }
}
