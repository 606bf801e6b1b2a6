/*
 * Builds a programming guide module from programs, channels and an optional tile group, then
 * cross-links them: each airing gets its program by TMS id, and each program gets its tile by show
 * id. Both constructors run the same two linking steps after the fields are filled.
 * setAiringPrograms needs programs and channels, and setProgramTiles needs tileGroup, so the
 * linking steps must come last.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ListUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.pluto.model.Channel
import com.evtetec.datg.nebula.pluto.model.Program
import org.json.JSONException
import org.json.JSONObject

class Guide : LayoutModule {

    var programs: List<Program>? = null
        private set

    var channels: List<Channel>? = null
        private set

    var tileGroup: TileGroup? = null
        private set

    constructor(json: JSONObject) : super(json) {
        // A JSONException is logged and swallowed, so a guide is still built. Fields assigned
        // before the failure keep their values, the rest stay null, and no linking is done.
        try {
            programs = JsonUtils.getTypedListFromJsonObject(json, KEY_PROGRAMS, Program::class.java)
            channels = JsonUtils.getTypedListFromJsonObject(json, KEY_CHANNELS, Channel::class.java)

            if (json.has("tiles")) {
                // The tile group is built from this same JSON object, not from the "tiles" value
                // alone.
                tileGroup = TileGroup(json)
            }

            setAiringPrograms()
            setProgramTiles()
        } catch (ex: JSONException) {
            Groot.error("Error parsing Guide: ${ex.message}", ex)
        }
    }

    constructor(source: Parcel) : super(source) {
        programs = ParcelUtils.readParcelTypedList(source, Program.CREATOR)
        channels = ParcelUtils.readParcelTypedList(source, Channel.CREATOR)
        tileGroup = if (source.readByte() == 1.toByte()) source.readParcelable(TileGroup::class.java.classLoader) else null

        // Linking runs again here so that airings and programs refer to the instances just read
        // from the parcel.
        setAiringPrograms()
        setProgramTiles()
    }

    // Links every airing to the program with the same TMS id
    private fun setAiringPrograms() {
        programs?.let { programs ->
            val programMap = programs
                    .map { it.tmsid to it }
                    .toMap()

            channels?.filter { !ListUtils.isNullOrEmpty(it.airings) }
                    ?.flatMap { it.airings }
                    ?.forEach { it.program = programMap[it.tmsid] }
        }
    }

    // Links every program to the tile whose id matches the program's show id
    private fun setProgramTiles() {
        val tiles = tileGroup?.tiles
        // With no tiles, programs keep whatever tile they already had. Otherwise each program
        // takes the first tile whose id equals its show id, or null if none matches.
        if (ListUtils.isNullOrEmpty(tiles)) {
            return
        }

        programs?.forEach { program -> program.tile = tiles?.firstOrNull { it.id == program.showId } }
    }

    companion object {

        private const val KEY_PROGRAMS: String = "programs"
        private const val KEY_CHANNELS: String = "channels"

        @JvmField
        val CREATOR = object : Parcelable.Creator<Guide> {
            override fun createFromParcel(source: Parcel): Guide {
                return Guide(source)
            }

            override fun newArray(size: Int): Array<Guide?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as Guide

        if (programs != other.programs) return false
        if (channels != other.channels) return false
        if (tileGroup != other.tileGroup) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (programs?.hashCode() ?: 0)
        result = 31 * result + (channels?.hashCode() ?: 0)
        result = 31 * result + (tileGroup?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Guide(${propertiesToString()}, programs=$programs, channels=$channels, tileGroup=$tileGroup)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        ParcelUtils.writeParcelTypedList(dest, programs)
        ParcelUtils.writeParcelTypedList(dest, channels)
        ParcelUtils.writeParcelParcelable(dest, tileGroup, flags)
    }
}
