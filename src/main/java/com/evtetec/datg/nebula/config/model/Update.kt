/*
 * Pairs an optional and a required flag, with value equality from the data class.
 */
package com.evtetec.datg.nebula.config.model

data class Update(
        val optional: Boolean,
        val required: Boolean)
