/*
 * Process-wide table of request headers keyed by uri. The concurrent map lets other threads read
 * while the bridge thread writes.
 */
package com.norrivo.trackplayer.models

import java.util.concurrent.ConcurrentHashMap

/**
 * HTTP headers by uri, from items whose url is a map with uri and headers. Every request for that
 * uri carries them, for playback and preload alike. The module and the service share the process.
 */
object MediaHeaders {
    private val byUri = ConcurrentHashMap<String, Map<String, String>>()

    fun put(uri: String, headers: Map<String, String>) {
        // A later item with the same uri replaces the earlier headers outright.
        byUri[uri] = headers
    }

    fun get(uri: String): Map<String, String>? = byUri[uri]

    fun clear() = byUri.clear()
}
