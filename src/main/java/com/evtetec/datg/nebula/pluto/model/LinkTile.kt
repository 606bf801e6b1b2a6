/*
 * A Tile subtype that declares no fields of its own and forwards both its JSON and Parcel
 * constructors to Tile.
 */
package com.evtetec.datg.nebula.pluto.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class LinkTile : Tile {

    companion object {

        /**
         * Android uses this static CREATOR to rebuild a parcelled LinkTile through the Parcel
         * constructor.
         */
        @Suppress("UNUSED")
        @JvmField
        val CREATOR: Parcelable.Creator<LinkTile> = object : Parcelable.Creator<LinkTile> {
            override fun createFromParcel(source: Parcel): LinkTile =
                    LinkTile(source)

            override fun newArray(size: Int): Array<LinkTile?> =
                    arrayOfNulls(size)
        }
    }

    constructor(jsonObject: JSONObject) : super(jsonObject)

    constructor(source: Parcel) : super(source)
}
