/*
 * A string-keyed map that keeps its entries in insertion order.
 */
package com.evtetec.datg.groot

class EventProperties : LinkedHashMap<String, Any?> {
    constructor() : super()

    constructor(map: Map<String, Any?>) : super(map)
}
