/*
 * Extension operators that turn a Single of Response into decoded JSON, or into objects built
 * through a constructor that takes one JSONObject. json and jsonArray decode the body, and model
 * and models are built on top of them. The model overload with a callback hands the built instance
 * to func and emits the original Response instead.
 */
package com.evtetec.datg.rocket

import org.json.JSONArray
import org.json.JSONObject
import io.reactivex.Single

internal fun Single<Response>.json(): Single<JSONObject> {
    return this.map {
        // A null body fails the Single with RocketException rather than emitting a value.
        it.body?.let(ByteArrayUtils::decodeJsonObject) ?: throw RocketException("Response body is null: $it")
    }
}

internal fun Single<Response>.jsonArray(): Single<JSONArray> {
    return this.map {
        it.body?.let(ByteArrayUtils::decodeJsonArray) ?: throw RocketException("Response body is null: $it")
    }
}

fun <T: Any> Single<Response>.model(clazz: Class<T>): Single<T> {
    // clazz needs a public constructor taking a JSONObject; otherwise getConstructor throws
    // NoSuchMethodException and the Single errors.
    return this.json().map { json -> clazz.getConstructor(JSONObject::class.java).newInstance(json) }
}

fun <T> Single<Response>.models(clazz: Class<T>): Single<List<T>> {
    return this.jsonArray().map { array ->
        (0 until array.length()).map {
            val obj = array.getJSONObject(it)
            clazz.getConstructor(JSONObject::class.java).newInstance(obj)
        }
    }
}

fun <T> Single<Response>.models(clazz: Class<T>, func: (JSONObject) -> JSONArray): Single<List<T>> {
    return this.json().map { json ->
        val array = func(json)
        (0 until array.length()).map {
            val obj = array.getJSONObject(it)
            clazz.getConstructor(JSONObject::class.java).newInstance(obj)
        }
    }
}

fun <T: Any> Single<Response>.model(clazz: Class<T>, func: (T) -> Unit): Single<Response> {
    return this.map { response ->
        val json = ByteArrayUtils.decodeJsonObject(response.body) ?: throw RocketException("Response body is null: $response")
        func(clazz.getConstructor(JSONObject::class.java).newInstance(json))
        response
    }
}
