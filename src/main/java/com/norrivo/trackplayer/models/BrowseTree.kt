/*
 * Carries the browse categories from JavaScript into SharedPreferences as JSON and back.
 * fromReadableArray parses the bridge array, store writes it, and load rebuilds it, so store and
 * load must agree on the keys id, title and items. Each item goes through TrackPlayerMediaItem's
 * own JSON form.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import com.facebook.react.bridge.ReadableArray
import org.json.JSONArray
import org.json.JSONObject

/** What media browsers see: categories, each with an id, a title and its playable items. */
class BrowseTree(val categories: List<Category>) {
    class Category(val id: String, val title: String, val items: List<TrackPlayerMediaItem>)

    /**
     * The whole tree replaces whatever was stored. apply writes to disk later, but the in-memory
     * preferences see the new tree at once.
     */
    fun store(context: Context) {
        val json = JSONArray(
            categories.map { category ->
                JSONObject().put("id", category.id).put("title", category.title)
                    .put("items", JSONArray(category.items.map { it.toJson() }))
            },
        )
        PlayerConfig.prefs(context).edit().putString(KEY, json.toString()).apply()
    }

    companion object {
        private const val KEY = "browse_tree"

        /**
         * Entries that are not maps are skipped, a missing id or title becomes "", and a category
         * without an items array gets no items.
         */
        fun fromReadableArray(array: ReadableArray) = BrowseTree(
            (0 until array.size()).mapNotNull { array.getMap(it) }.map { category ->
                val items = category.getArray("items")
                Category(
                    category.stringOrNull("id") ?: "",
                    category.stringOrNull("title") ?: "",
                    (0 until (items?.size() ?: 0)).mapNotNull { items?.getMap(it) }.map(TrackPlayerMediaItem::fromReadableMap),
                )
            },
        )

        /** The stored tree, empty when none is stored. */
        fun load(context: Context): BrowseTree {
            // With nothing stored, the "[]" default gives a tree with no categories. getString and
            // getJSONArray expect exactly the layout that store writes.
            val json = JSONArray(PlayerConfig.prefs(context).getString(KEY, null) ?: "[]")
            return BrowseTree(
                (0 until json.length()).map { json.getJSONObject(it) }.map { category ->
                    val items = category.getJSONArray("items")
                    Category(
                        category.getString("id"),
                        category.getString("title"),
                        (0 until items.length()).map { TrackPlayerMediaItem.fromJson(items.getJSONObject(it)) },
                    )
                },
            )
        }
    }
}
