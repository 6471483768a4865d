/*
 * Turns Kotlin pairs into a React Native map, choosing the put call from each value's runtime
 * type.
 */
package com.norrivo.trackplayer.extensions

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

/** Builds a WritableMap from pairs; values may be strings, numbers, booleans, nested maps or null. */
fun writableMapOf(vararg pairs: Pair<String, Any?>): WritableMap =
    Arguments.createMap().apply {
        for ((key, value) in pairs) {
            // Int is matched before Number, so 3 stays an int while 3L or 2.5f become doubles. A
            // value of any other type, such as a list, adds no key.
            when (value) {
                null -> putNull(key)
                is String -> putString(key, value)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Number -> putDouble(key, value.toDouble())
                is ReadableMap -> putMap(key, value)
            }
        }
    }
