/*
 * Carries an integer start, end and duration together as one immutable value.
 */
package com.evtetec.datg.novacorps.player.ad

data class AdjustedStreamValues(val start: Int, val end: Int, val duration: Int)
