/*
 * Holds the player settings as an immutable value. fromReadableMap builds it from setupPlayer's
 * options, and withCommands and copy derive changed versions. store and load round-trip it through
 * one JSON string in SharedPreferences, so other code in the process reads what the module wrote.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import com.facebook.react.bridge.ReadableMap
import com.norrivo.trackplayer.TrackPlayerModule
import org.json.JSONObject

/**
 * What setupPlayer, setCommands and updateProgressSyncHeaders configure, kept in the app's
 * SharedPreferences so the playback service reads the same values.
 */
data class PlayerConfig(
    /** Seconds between progress events (and progress syncs) while playing. */
    val progressUpdateInterval: Double = 1.0,
    val progressSyncUrl: String? = null,
    val progressSyncHeaders: Map<String, String> = emptyMap(),
    /** Which remote commands external controllers get; a command not named is on. */
    val commands: Map<String, Boolean> = emptyMap(),
) {
    /**
     * Example: with commands {seek=false}, "seek" is off while "play" and any unknown name are on.
     */
    fun isCommandEnabled(command: String) = commands[command] ?: true

    /**
     * The new map replaces the old one and keeps only known names present in map. For example
     * {"seek": false, "foo": true} gives {seek=false}, and a command turned off earlier but absent
     * now is on again.
     */
    fun withCommands(map: ReadableMap) =
        copy(commands = COMMANDS.filter { map.hasKey(it) }.associateWith { map.getBoolean(it) })

    /** The stored config, or this one when none is stored. */
    fun load(context: Context): PlayerConfig {
        // The receiver is the fallback, so the caller decides the defaults for when nothing was
        // stored.
        val json = prefs(context).getString(KEY, null)?.let(::JSONObject) ?: return this
        val headers = json.getJSONObject("progressSyncHeaders")
        val commands = json.getJSONObject("commands")
        return PlayerConfig(
            json.getDouble("progressUpdateInterval"),
            json.stringOrNull("progressSyncUrl"),
            headers.keys().asSequence().associateWith { headers.getString(it) },
            commands.keys().asSequence().associateWith { commands.getBoolean(it) },
        )
    }

    fun store(context: Context) {
        val json = JSONObject()
            .put("progressUpdateInterval", progressUpdateInterval)
            .put("progressSyncUrl", progressSyncUrl)
            .put("progressSyncHeaders", JSONObject(progressSyncHeaders))
            .put("commands", JSONObject(commands))
        prefs(context).edit().putString(KEY, json.toString()).apply()
    }

    companion object {
        private const val KEY = "player_config"

        /** The remote commands setCommands may turn off. */
        val COMMANDS = listOf("play", "pause", "stop", "next", "previous", "seek")

        /**
         * Headers and commands keep their empty defaults here, because they are set by their own
         * calls.
         */
        fun fromReadableMap(map: ReadableMap) = PlayerConfig(
            progressUpdateInterval = if (map.hasKey("progressUpdateInterval")) map.getDouble("progressUpdateInterval") else 1.0,
            progressSyncUrl = map.stringOrNull("progressSyncUrl"),
        )

        internal fun prefs(context: Context) =
            context.getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, Context.MODE_PRIVATE)
    }
}
