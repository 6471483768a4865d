package com.norrivo.trackplayer

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.norrivo.trackplayer.models.MediaItemTransitionEvent
import com.norrivo.trackplayer.models.QueueChangedEvent
import com.norrivo.trackplayer.models.TrackPlayerMediaItem
import com.facebook.react.bridge.WritableMap

internal fun emitQueueChangedForTimelineReason(
    reason: Int,
    emit: (QueueChangedEvent) -> Unit,
) {
    // Only playlist edits emit a queue change. Source-update timeline changes are ignored.
    if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) {
        emit(QueueChangedEvent())
    }
}

/**
 * Maps a Media3 playback state to the string delivered to JS ("idle" for
 * [Player.STATE_IDLE] and any unknown state).
 */
internal fun playbackStateString(playbackState: Int): String =
    when (playbackState) {
        Player.STATE_BUFFERING -> "buffering"
        Player.STATE_READY -> "ready"
        Player.STATE_ENDED -> "ended"
        else -> "idle"
    }

internal fun mediaItemTransitionEvent(
    mediaItem: MediaItem?,
    index: Int,
): MediaItemTransitionEvent {
    // A null media item yields a null map, and the index is still reported.
    val map: WritableMap? = mediaItem?.let { TrackPlayerMediaItem.fromMediaItem(it) }?.toWritableMap()
    return MediaItemTransitionEvent(map, index)
}

/**
 * Classifies a [PlaybackException] into a coarser category ("network", "source",
 * "renderer", or "unknown") by integer error-code range, avoiding dependence on
 * Media3's per-version error-code constants.
 */
internal fun classifyPlaybackError(error: PlaybackException): String =
    when (error.errorCode) {
        // These are plain integer ranges. For example, 1002 maps to "network", 2005 to "source",
        // and 4003 to "renderer". 6000..6008 is also "source", and anything outside the listed
        // ranges, such as 1001 or 7000, is "unknown".
        1002, 1003,
        in 2000..2002,
        -> "network"

        in 2003..2008,
        in 3001..3004,
        -> "source"

        in 4001..4006,
        in 5001..5004,
        -> "renderer"

        in 6000..6008 -> "source"

        else -> "unknown"
    }
