/*
 * Names the events sent to JavaScript and pairs each event with payload entries. The two
 * subclasses fix the type and payload of common events.
 */
package com.norrivo.trackplayer.models

import com.facebook.react.bridge.WritableMap

/** The event names JavaScript listens for. Remote ones start "event.remote-": they are never parked. */
enum class EmitEventType(val value: String) {
    PLAYBACK_STATE("event.playback-state"),
    PLAYBACK_PROGRESS_UPDATED("event.playback-progress-updated"),
    QUEUE_CHANGED("event.queue-changed"),
    MEDIA_ITEM_TRANSITION("event.media-item-transition"),
    PLAYBACK_ERROR("event.playback-error"),
    REMOTE_PLAY("event.remote-play"),
    REMOTE_PAUSE("event.remote-pause"),
    REMOTE_STOP("event.remote-stop"),
    REMOTE_NEXT("event.remote-next"),
    REMOTE_PREVIOUS("event.remote-previous"),
    REMOTE_SEEK("event.remote-seek"),
}

/** An event for JavaScript: its type and the payload's entries. */
open class EmitEvent(val type: EmitEventType, private vararg val payload: Pair<String, Any?>) {
    /**
     * Returns the entries in the order they were given.
     */
    fun pairs(): Array<out Pair<String, Any?>> = payload
}

/**
 * Carries an empty payload, so only its type matters.
 */
class QueueChangedEvent : EmitEvent(EmitEventType.QUEUE_CHANGED)

/**
 * A null mediaItem is still kept as an entry in the payload.
 */
class MediaItemTransitionEvent(mediaItem: WritableMap?, index: Int) :
    EmitEvent(EmitEventType.MEDIA_ITEM_TRANSITION, "mediaItem" to mediaItem, "index" to index)
