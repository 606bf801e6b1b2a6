/*
 * Wraps a single Game as a layout module, parsed from a required JSON key or restored from a
 * Parcel in the order writeToParcel writes it.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.nebula.pluto.model.Game
import org.json.JSONObject

class GamePlayer : LayoutModule {
    val game: Game?

    constructor(json: JSONObject): super(json) {
        // getJSONObject throws JSONException when "game" is missing or is not an object, so this
        // constructor fails instead of leaving game null.
        game = Game(json.getJSONObject(KEY_GAME))
    }

    private constructor(parcel: Parcel): super(parcel) {
        game = parcel.readParcelable(Game::class.java.getClassLoader())
    }

    companion object {
        private const val KEY_GAME = "game"

        @JvmField
        val CREATOR: Parcelable.Creator<GamePlayer> = object : Parcelable.Creator<GamePlayer> {
            override fun createFromParcel(source: Parcel): GamePlayer {
                return GamePlayer(source)
            }

            override fun newArray(size: Int): Array<GamePlayer?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Equality and hashing rest on game alone, and the superclass state is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as GamePlayer
        return game == other.game
    }

    override fun hashCode(): Int {
        return game?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "GamePlayer{" +
            "game=" + game + ",}"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Written after the superclass state to match the read order of the private Parcel
        // constructor.
        dest.writeParcelable(game, flags);
    }

    override fun describeContents(): Int {
        return 0
    }
}
