/*
 * One HTTP call to run: method, URL, optional body and per-request headers.
 */
package com.evtetec.datg.rocket

data class Request(val type: HttpType,
                   val url: String,
                   var body: RequestBody? = null,
                   var headers: MutableMap<String, String> = mutableMapOf())
