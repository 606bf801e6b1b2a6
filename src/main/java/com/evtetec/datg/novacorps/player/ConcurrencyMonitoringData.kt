/*
 * Immutable value that keeps the token, concurrency id and content id together.
 */
package com.evtetec.datg.novacorps.player

data class ConcurrencyMonitoringData(val token: String, val concurrencyId: String, val contentId: String)
