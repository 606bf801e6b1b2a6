/*
 * A data class gathering player creation results, so equals, hashCode, copy and toString come from
 * all eight properties, which default to null except restrictions.
 */
package com.evtetec.datg.novacorps.player.model

import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.nebula.entitlement.model.PlayManifest
import com.evtetec.datg.novacorps.auth.AuthenticationStatus
import com.evtetec.datg.novacorps.auth.AuthorizationStatus
import com.evtetec.datg.novacorps.geo.GeoStatus

data class PlayerCreationSequenceResult(
        val geoStatus: GeoStatus? = null,
        val authenticationStatus: AuthenticationStatus? = null,
        val authorizationStatus: AuthorizationStatus? = null,
        val playManifest: PlayManifest? = null,
        val authorizeUrl: String? = null,
        val adBreaks: List<AdBreak>? = null,
        val restrictions: MutableList<Restriction> = mutableListOf(),
        val frequencyCappingId: String? = null)
