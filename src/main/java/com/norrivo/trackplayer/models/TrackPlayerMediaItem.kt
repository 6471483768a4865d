/*
 * Converts one queue item between four forms: the bridge map from JavaScript, the JSON stored with
 * the browse tree, the Media3 MediaItem the player plays, and the map returned to JavaScript.
 * fromReadableMap and fromJson share withKeys for the optional fields. asMediaItem resolves the
 * url and registers its headers in MediaHeaders before building the item. fromMediaItem reads an
 * item back from the player and recovers the id from the media id.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.norrivo.trackplayer.extensions.writableMapOf
import org.json.JSONObject

/**
 * An item as JavaScript describes it: `url` (a string, or a map with `uri` and `headers`), an
 * optional `id`, and its metadata.
 */
data class TrackPlayerMediaItem(
    val url: String,
    val id: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val title: String? = null,
    val artist: String? = null,
    val albumTitle: String? = null,
    val artworkUrl: String? = null,
) {
    /** Resolves the url and makes every request for it carry this item's headers; the uri. */
    fun registerHeaders(context: Context): String =
        resolveAssetUrl(context, url).also { if (headers.isNotEmpty()) MediaHeaders.put(it, headers) }

    /**
     * Headers are registered here as a side effect, so they are in MediaHeaders before the player
     * can request the uri.
     */
    fun asMediaItem(context: Context): MediaItem {
        val uri = registerHeaders(context)
        // Without an id, the resolved uri becomes the media id, which fromMediaItem later
        // recognizes and drops.
        return MediaItem.Builder()
            .setMediaId(id ?: uri)
            .setUri(uri)
            // Items sent by a controller reach the session without their uri; the service rebuilds
            // it from the request metadata, which does cross.
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(Uri.parse(uri)).build())
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist(artist)
                    .setAlbumTitle(albumTitle)
                    .setArtworkUri(artworkUrl?.let(Uri::parse))
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .build(),
            )
            .build()
    }

    /** The keys JavaScript gave, those without a value left out. */
    fun toWritableMap(): WritableMap =
        writableMapOf(
            *listOf("id" to id, "url" to url, "title" to title, "artist" to artist, "albumTitle" to albumTitle, "artworkUrl" to artworkUrl)
                .filter { it.second != null }.toTypedArray(),
        )

    /**
     * put with a null value removes the key, so absent fields are simply missing and fromJson
     * reads them back as null. Headers become a nested object.
     */
    fun toJson(): JSONObject =
        JSONObject().put("url", url).put("id", id).put("headers", JSONObject(headers)).put("title", title)
            .put("artist", artist).put("albumTitle", albumTitle).put("artworkUrl", artworkUrl)

    companion object {
        fun fromReadableMap(map: ReadableMap): TrackPlayerMediaItem {
            // url may be a string or a map holding uri and headers; a value of any other type
            // counts as absent.
            val urlMap = if (map.hasKey("url") && map.getType("url") == ReadableType.Map) map.getMap("url") else null
            // Header values are turned to text with toString, whatever their bridge type.
            val headers = urlMap?.takeIf { it.hasKey("headers") }?.getMap("headers")?.toHashMap()
            return withKeys(
                (if (urlMap != null) urlMap.stringOrNull("uri") else map.stringOrNull("url")) ?: "",
                headers?.mapValues { it.value.toString() } ?: emptyMap(),
                map::stringOrNull,
            )
        }

        fun fromJson(json: JSONObject): TrackPlayerMediaItem {
            // An item stored without headers gives null here and ends up with an empty map.
            val headers = json.optJSONObject("headers")
            return withKeys(
                json.getString("url"),
                headers?.keys()?.asSequence()?.associateWith { headers.getString(it) } ?: emptyMap(),
                json::stringOrNull,
            )
        }

        // The JS map and its stored JSON name the optional fields by the same keys.
        private fun withKeys(url: String, headers: Map<String, String>, value: (String) -> String?) =
            TrackPlayerMediaItem(url, value("id"), headers, value("title"), value("artist"), value("albumTitle"), value("artworkUrl"))

        fun fromMediaItem(item: MediaItem): TrackPlayerMediaItem {
            // An item sent through a controller may have no localConfiguration, so the uri kept in
            // its request metadata is used next, and "" when neither exists.
            val url = (item.localConfiguration?.uri ?: item.requestMetadata.mediaUri)?.toString() ?: ""
            val metadata = item.mediaMetadata
            return TrackPlayerMediaItem(
                url = url,
                // An item given without an id took its uri as media id.
                id = item.mediaId.takeIf { it != url },
                title = metadata.title?.toString(),
                artist = metadata.artist?.toString(),
                albumTitle = metadata.albumTitle?.toString(),
                artworkUrl = metadata.artworkUri?.toString(),
            )
        }

        /**
         * React Native bundles an app's assets as raw resources named after their path (for example
         * "src_assets_song"); such a name becomes that resource's uri. Anything with a scheme, or no
         * such resource, is left as it is.
         */
        fun resolveAssetUrl(context: Context, url: String): String {
            // A url with a scheme, such as http:, https: or file:, is returned unchanged before
            // any resource lookup.
            if (Uri.parse(url).scheme != null) return url
            val id = context.resources.getIdentifier(url, "raw", context.packageName)
            // getIdentifier answers 0 when no raw resource has that name, and then the url stays
            // as given.
            return if (id == 0) url else "android.resource://${context.packageName}/$id"
        }
    }
}

/**
 * Only string values count, so a number under "id" reads as null.
 */
internal fun ReadableMap.stringOrNull(key: String): String? =
    if (hasKey(key) && getType(key) == ReadableType.String) getString(key) else null

/**
 * A missing key and a JSON null both read as null.
 */
internal fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)
