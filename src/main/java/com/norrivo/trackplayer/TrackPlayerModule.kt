/*
 * Bridges JavaScript calls to the playback service through a Media3 MediaController. setupPlayer
 * stores the config and connects asynchronously to TrackPlayerPlaybackService, then hands the
 * connected controller to the holder; every other method passes a lambda to that holder, using run
 * for fire-and-forget calls and sync for the blocking methods that return a value. Transport,
 * sleep-timer and preload requests travel as "trackplayer.*" custom commands that the service
 * interprets, while queue edits, volume, speed, repeat and shuffle call Player methods on the
 * controller directly. Settings such as commands, the browse tree and sync headers are written to
 * storage first, and a custom command then tells the service to re-read them. When the lambda
 * receives null, the `?.` calls do nothing and the getters fall back to defaults.
 */
package com.norrivo.trackplayer

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.norrivo.trackplayer.models.BrowseTree
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.TrackPlayerMediaItem
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.Executors
import org.json.JSONObject

@OptIn(UnstableApi::class)
class TrackPlayerModule(private val context: ReactApplicationContext) : TrackPlayerSpec(context) {

  companion object {
    const val NAME = "TrackPlayer"
    const val PLAYER_PREFS_NAME = "TrackPlayerPrefs"
  }

  override fun getName() = NAME
  /**
   * Receives the MediaController once the connection started in setupPlayer completes; destroy
   * clears it with set(null), so later calls see null again.
   */
  private val controller = MainThreadMediaController()

  override fun initialize() {
    super.initialize()
    // EventBroker records this context and schedules a drain, so events parked while no React
    // context existed are replayed now instead of waiting for the host's own initialization
    // callback.
    EventBroker.onReactContextAvailable(context)
  }

  @ReactMethod
  override fun setupPlayer(map: ReadableMap) {
    // The config is stored before connecting because the service reads PlayerConfig from storage,
    // for example to work out the player commands it grants while the controller connects.
    PlayerConfig.fromReadableMap(map).store(context)
    controller.run {
      val token = SessionToken(context, ComponentName(context, TrackPlayerPlaybackService::class.java))
      val future = MediaController.Builder(context, token).buildAsync()
      // The listener runs only after the future completes, so future.get() returns at once; if the
      // connection failed, get() throws instead of returning a controller.
      future.addListener({ val mediaController = future.get()
      controller.set(mediaController)
      // Once connected, the service is asked to reload the stored browse tree and notify browsers,
      // so a tree stored before the service started becomes visible.
      mediaController.sendCustomCommand(SessionCommand("trackplayer.update_browse_tree", Bundle.EMPTY), Bundle.EMPTY) }, MoreExecutors.directExecutor())
    }
  }

  @ReactMethod
  override fun play() = controller.run { it?.sendCustomCommand(SessionCommand("trackplayer.play", Bundle.EMPTY), Bundle.EMPTY) }

  @ReactMethod
  override fun seekToLiveEdge() = controller.run { it?.sendCustomCommand(SessionCommand("trackplayer.seek_to_live_edge", Bundle.EMPTY), Bundle.EMPTY) }

  @ReactMethod
  override fun pause() = controller.run { it?.sendCustomCommand(SessionCommand("trackplayer.pause", Bundle.EMPTY), Bundle.EMPTY) }

  @ReactMethod
  override fun stop() = controller.run { it?.sendCustomCommand(SessionCommand("trackplayer.stop", Bundle.EMPTY), Bundle.EMPTY) }

  @ReactMethod
  override fun seekTo(position: Double) = controller.run {
    it?.sendCustomCommand(SessionCommand("trackplayer.seek_to", Bundle.EMPTY), Bundle().apply {
      // JavaScript passes seconds and the service expects milliseconds; for example, 12.5 becomes
      // 12500, and any fraction below one millisecond is truncated.
      putLong("positionMs", (position * 1000).toLong())
    })
  }

  @ReactMethod
  override fun seekBy(offset: Double) = controller.run {
    it?.sendCustomCommand(SessionCommand("trackplayer.seek_by", Bundle.EMPTY), Bundle().apply {
      // The offset stays in seconds; the service multiplies it by 1000 and adds it to the current
      // position, so -10.0 from 30 s seeks to 20000 ms.
      putDouble("offsetSeconds", offset)
    })
  }

  @ReactMethod
  override fun skipToNext() = controller.run { it?.sendCustomCommand(SessionCommand("trackplayer.seek_to_next", Bundle.EMPTY), Bundle.EMPTY) }

  @ReactMethod
  override fun skipToPrevious() = controller.run { it?.sendCustomCommand(SessionCommand("trackplayer.seek_to_previous", Bundle.EMPTY), Bundle.EMPTY) }

  @ReactMethod
  override fun skipToIndex(index: Double) = controller.run { mediaController ->
    mediaController?.let {
      // toInt truncates, so 1.9 selects item 1; an index outside the queue, such as 3 in a
      // three-item queue, is ignored rather than passed on.
      val i = index.toInt()
      if (i in 0 until it.mediaItemCount) it.seekTo(i, 0)
    }
  }

  /**
   * After an error the player is idle, and prepare() makes it load the current item again.
   */
  @ReactMethod
  override fun retry() = controller.run { it?.prepare() }

  @ReactMethod
  override fun clearCache() {
    // The cache is cleared off the calling thread; when no service is running, sharedCache is null
    // and the task does nothing.
    Executors.newSingleThreadExecutor().execute {
      TrackPlayerPlaybackService.clearCache()
    }
  }

  @ReactMethod
  override fun setPlaybackSpeed(speed: Double) = controller.run { it?.setPlaybackSpeed(speed.toFloat()) }

  @ReactMethod
  override fun setVolume(volume: Double) {
    controller.run {
      // Values outside the player's range are clamped, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
      it?.volume = volume.toFloat().coerceIn(0f, 1f)
    }
  }

  @ReactMethod
  override fun setMediaItem(map: ReadableMap) {
    // The item is converted before run, so a malformed map fails here rather than inside the
    // controller lambda.
    val item = TrackPlayerMediaItem.fromReadableMap(map)
    controller.run {
      it?.setMediaItem(item.asMediaItem(context))
      it?.prepare()
    }
  }

  @ReactMethod
  override fun setMediaItems(data: ReadableArray, startIndex: Double) {
    val items = readableArrayToMediaItems(data)
    controller.run {
      // Replaces the whole queue and starts at the truncated start index, at position 0.
      it?.setMediaItems(items, startIndex.toInt(), 0L)
      it?.prepare()
    }
  }

  @ReactMethod
  override fun addMediaItem(map: ReadableMap) {
    val item = TrackPlayerMediaItem.fromReadableMap(map).asMediaItem(context)
    controller.run { mediaController ->
      mediaController?.let { c -> c.addToPlayerAndPrepareIfInitiallyEmpty(1) { c.addMediaItem(item) } }
    }
  }

  @ReactMethod
  override fun addMediaItems(data: ReadableArray) {
    val items = readableArrayToMediaItems(data)
    controller.run { mediaController ->
      mediaController?.let { c ->
        c.addToPlayerAndPrepareIfInitiallyEmpty(items.size) {
          c.addMediaItems(items)
        }
      }
    }
  }

  @ReactMethod
  override fun insertMediaItem(index: Double, map: ReadableMap) {
    val item = TrackPlayerMediaItem.fromReadableMap(map).asMediaItem(context)
    controller.run { mediaController ->
      mediaController?.let { c ->
        c.addToPlayerAndPrepareIfInitiallyEmpty(1) {
          c.addMediaItem(index.toInt(), item)
        }
      }
    }
  }

  @ReactMethod
  override fun insertMediaItems(index: Double, data: ReadableArray) {
    val items = readableArrayToMediaItems(data)
    controller.run { mediaController ->
      mediaController?.let { c ->
        c.addToPlayerAndPrepareIfInitiallyEmpty(items.size) {
          c.addMediaItems(index.toInt(), items)
        }
      }
    }
  }

  @ReactMethod
  override fun removeMediaItem(index: Double) = controller.run { it?.removeMediaItem(index.toInt()) }

  @ReactMethod
  override fun removeMediaItems(fromIndex: Double, toIndex: Double) = controller.run {
    // Media3 treats fromIndex as inclusive and toIndex as exclusive, so (1, 3) removes items 1 and
    // 2.
    it?.removeMediaItems(fromIndex.toInt(), toIndex.toInt())
  }

  @ReactMethod
  override fun clear() = controller.run { it?.clearMediaItems() }

  @ReactMethod
  override fun replaceMediaItem(index: Double, map: ReadableMap) {
    val item = TrackPlayerMediaItem.fromReadableMap(map).asMediaItem(context)
    controller.run {
      it?.replaceMediaItem(index.toInt(), item)
    }
  }

  @ReactMethod
  override fun moveMediaItem(fromIndex: Double, toIndex: Double) = controller.run {
    it?.moveMediaItem(fromIndex.toInt(), toIndex.toInt())
  }

  @ReactMethod
  override fun updateMetadata(index: Double, metadata: ReadableMap) = controller.run { mediaController ->
    mediaController?.let {
      // Indices outside the queue are ignored; for a valid index only the keys present in the map
      // are changed.
      val i = index.toInt()
      if (i in 0 until it.mediaItemCount) {
        val current = it.getMediaItemAt(i)
        // populate copies the current metadata first, so fields not named in the map keep their
        // values; a key given with a null value sets that field to null.
        val updated = MediaMetadata.Builder()
          .populate(current.mediaMetadata)
          .apply {
            if (metadata.hasKey("title")) setTitle(metadata.getString("title"))
            if (metadata.hasKey("artist")) setArtist(metadata.getString("artist"))
            if (metadata.hasKey("albumTitle")) setAlbumTitle(metadata.getString("albumTitle"))
            if (metadata.hasKey("artworkUrl")) setArtworkUri(metadata.getString("artworkUrl")?.let { url -> Uri.parse(url) })
          }
          .build()
        // buildUpon keeps the item's id, uri and other settings; only the metadata is swapped
        // before replacing it at the same index.
        val newItem = current.buildUpon().setMediaMetadata(updated).build()
        it.replaceMediaItem(i, newItem)
      }
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  override fun getPlaybackState(): String = controller.sync {
    when (it?.playbackState) {
      Player.STATE_IDLE -> "idle"
      Player.STATE_BUFFERING -> "buffering"
      Player.STATE_READY -> "ready"
      Player.STATE_ENDED -> "ended"
      else -> "idle"
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  override fun isPlaying(): Boolean = controller.sync { it?.isPlaying ?: false }

  @ReactMethod(isBlockingSynchronousMethod = true)
  override fun getProgress(): WritableMap = controller.sync { mediaController ->
    Arguments.createMap().apply {
      mediaController?.let { c ->
        val duration = c.duration
        // Media3 reports milliseconds, so each value is divided by 1000 to give seconds.
        putDouble("position", c.currentPosition / 1000.0)
        putDouble("duration", duration / 1000.0)
        putDouble("buffered", c.bufferedPosition / 1000.0)
        val sharedCache = TrackPlayerPlaybackService.sharedCache
        val uri = c.currentMediaItem?.localConfiguration?.uri?.toString()
        // The cached amount is estimated only when a running service's cache, a current uri and a
        // positive duration all exist; otherwise it is 0.
        if (sharedCache != null && uri != null && duration > 0L) {
          val metadata = sharedCache.getContentMetadata(uri)
          val contentLength = ContentMetadata.getContentLength(metadata)
          if (contentLength > 0) {
            val cachedBytes = sharedCache.getCachedBytes(uri, 0, contentLength)
            // The cached byte fraction is scaled to the duration: 3 MB cached of 6 MB with a 240 s
            // duration gives 120.0 seconds.
            putDouble("cached", (cachedBytes.toDouble() / contentLength) * (duration / 1000.0))
          } else {
            putDouble("cached", 0.0)
          }
        } else {
          putDouble("cached", 0.0)
        }
      } ?: run {
        // With no controller, all four fields are still present, as zeros.
        putDouble("position", 0.0)
        putDouble("duration", 0.0)
        putDouble("buffered", 0.0)
        putDouble("cached", 0.0)
      }
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  override fun getPlaybackSpeed(): Double = controller.sync {
    // Without a controller the defaults are normal speed and full volume.
    it?.playbackParameters?.speed?.toDouble() ?: 1.0
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  override fun getVolume(): Double = controller.sync {
    it?.volume?.toDouble() ?: 1.0
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  override fun getActiveMediaItem(): WritableMap? = controller.sync {
    it?.currentMediaItem?.let { item -> TrackPlayerMediaItem.fromMediaItem(item).toWritableMap() }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  override fun getActiveMediaItemIndex(): Double? = controller.sync { mediaController ->
    mediaController?.let { if (it.mediaItemCount == 0) null else it.currentMediaItemIndex.toDouble() }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  override fun getQueue(): WritableArray = controller.sync { mediaController ->
    Arguments.createArray().apply {
      // Items are pushed in queue order, so array positions match the indices the other queue
      // methods take.
      mediaController?.let { c ->
        for (i in 0 until c.mediaItemCount) {
          pushMap(TrackPlayerMediaItem.fromMediaItem(c.getMediaItemAt(i)).toWritableMap())
        }
      }
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  override fun getRepeatMode(): String = controller.sync {
    // Any value other than one or all, including a null controller, reads as "off".
    when (it?.repeatMode) {
      Player.REPEAT_MODE_ONE -> "one"
      Player.REPEAT_MODE_ALL -> "all"
      else -> "off"
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  override fun isShuffleEnabled(): Boolean = controller.sync {
    it?.shuffleModeEnabled ?: false
  }

  @ReactMethod
  override fun setCommands(commands: ReadableMap) {
    // The stored config is loaded, merged with the new commands and stored again; update_commands
    // then makes the service recompute the commands of every connected controller.
    PlayerConfig().load(context).withCommands(commands).store(context)
    controller.run { it?.sendCustomCommand(SessionCommand("trackplayer.update_commands", Bundle.EMPTY), Bundle.EMPTY) }
  }

  @ReactMethod
  override fun setRepeatMode(mode: String) = controller.run {
    it?.repeatMode = when (mode) {
      "one" -> Player.REPEAT_MODE_ONE
      "all" -> Player.REPEAT_MODE_ALL
      else -> Player.REPEAT_MODE_OFF
    }
  }

  @ReactMethod
  override fun setShuffleEnabled(enabled: Boolean) {
    controller.run {
      it?.shuffleModeEnabled = enabled
    }
  }

  @ReactMethod
  override fun setBrowseTree(categories: ReadableArray) {
    // The service reloads the tree from storage on update_browse_tree, so storing must come first.
    BrowseTree.fromReadableArray(categories).store(context)
    controller.run { it?.sendCustomCommand(SessionCommand("trackplayer.update_browse_tree", Bundle.EMPTY), Bundle.EMPTY) }
  }

  @ReactMethod
  override fun updateProgressSyncHeaders(headers: ReadableMap) {
    val config = PlayerConfig().load(context)
    // The new map replaces all previously stored headers; entries whose value reads as null are
    // left out.
    config.copy(progressSyncHeaders = buildMap {
      headers.keySetIterator().let { iter ->
        while (iter.hasNextKey()) {
          val key = iter.nextKey()
          headers.getString(key)?.let { put(key, it) }
        }
      }
    }).store(context)
    controller.run {
      // The service reads headers from the stored config on each sync, so this command only
      // acknowledges the change.
      it?.sendCustomCommand(SessionCommand("trackplayer.update_progress_sync_headers", Bundle.EMPTY), Bundle.EMPTY)
    }
  }

  @ReactMethod
  override fun sleepAfterTime(seconds: Double, fadeOutSeconds: Double) = controller.run {
    // Both values stay in seconds; the service derives the end time and fade length in
    // milliseconds.
    it?.sendCustomCommand(SessionCommand("trackplayer.sleep_after_time", Bundle.EMPTY), Bundle().apply {
      putDouble("seconds", seconds)
      putDouble("fadeOutSeconds", fadeOutSeconds)
    })
  }

  @ReactMethod
  override fun sleepAfterMediaItemAtIndex(index: Double) = controller.run {
    it?.sendCustomCommand(SessionCommand("trackplayer.sleep_after_media_item", Bundle.EMPTY), Bundle().apply {
      putInt("index", index.toInt())
    })
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  override fun getSleepTimer(): WritableMap? {
    // The service writes this key on every sleep-timer tick and removes it on cancel, so a missing
    // entry means no timer is running.
    val json = context.getSharedPreferences(PLAYER_PREFS_NAME, Context.MODE_PRIVATE)
      .getString("sleep_timer_state", null)
      ?: return null
    return try {
      val timer = JSONObject(json)
      val type = timer.getString("type")
      Arguments.createMap().apply {
        putString("type", type)
        if (type == "time") {
          // remainingSeconds is the value from the last write, not recomputed here.
          putDouble("remainingSeconds", timer.getDouble("remainingSeconds"))
          putDouble("fadeOutSeconds", timer.getDouble("fadeOutSeconds"))
        } else {
          // Any type other than "time" is read as an item timer with an index.
          putInt("index", timer.getInt("index"))
        }
      }
    } catch (e: Exception) {
      // Malformed or incomplete JSON reads as no timer.
      null
    }
  }

  @ReactMethod
  override fun cancelSleepTimer() = controller.run {
    it?.sendCustomCommand(SessionCommand(
      "trackplayer.cancel_sleep_timer", Bundle.EMPTY
    ), Bundle.EMPTY)
  }

  @ReactMethod
  override fun preload(item: ReadableMap, duration: Double) {
    // Without a resolvable url, nothing is preloaded and the headers are not registered.
    val url = extractUrl(item) ?: return
    // The preload's requests carry the item's headers, as its playback's do.
    TrackPlayerMediaItem.fromReadableMap(item).registerHeaders(context)
    controller.run {
      it?.sendCustomCommand(SessionCommand("trackplayer.preload", Bundle.EMPTY), Bundle().apply {
        putString("uri", url)
      })
    }
  }

  @ReactMethod
  override fun cancelPreload(item: ReadableMap) {
    // The url is resolved exactly as in preload, because the service looks up the running preload
    // by this string.
    val url = extractUrl(item) ?: return
    controller.run {
      it?.sendCustomCommand(SessionCommand("trackplayer.cancel_preload", Bundle.EMPTY), Bundle().apply {
        putString("uri", url)
      })
    }
  }

  // The "url" entry is either a plain string or a map holding a "uri" string.
  private fun extractUrl(item: ReadableMap): String? {
    if (!item.hasKey("url")) return null
    val dynamic: Dynamic = item.getDynamic("url")
    val url = when (dynamic.type) {
      ReadableType.String -> dynamic.asString()
      ReadableType.Map -> item.getMap("url")?.getString("uri")
      else -> null
    } ?: return null
    // Both forms pass through resolveAssetUrl, so preload and cancelPreload key on the same
    // resolved value.
    return TrackPlayerMediaItem.resolveAssetUrl(context, url)
  }

  @ReactMethod
  override fun destroy() {
    controller.run {
      // The controller is released and then cleared, so later calls receive null and do nothing
      // until setupPlayer runs again.
      it?.release()
      controller.set(null)
    }
    MediaHeaders.clear()
  }

  private fun readableArrayToMediaItems(data: ReadableArray): List<MediaItem> {
    val items = mutableListOf<MediaItem>()
    for (i in 0 until data.size()) {
      // Null entries are skipped, so positions in the result can differ from those in the input
      // array.
      data.getMap(i)?.let {
        items.add(TrackPlayerMediaItem.fromReadableMap(it).asMediaItem(context))
      }
    }
    return items
  }

  /**
   * Event emission in EventBroker does not consult these counts, so nothing is tracked here.
   */
  override fun addListener(eventType: String) {}
  override fun removeListeners(count: Double) {}
}

internal fun Player.addToPlayerAndPrepareIfInitiallyEmpty(
    addedItemCount: Int,
    add: () -> Unit,
) {
    // The check runs before add(), because afterwards the count is no longer zero. For example, an
    // empty queue plus two items prepares; a queue of three plus one does not; an empty queue plus
    // zero items does not.
    val shouldPrepare = mediaItemCount == 0 && addedItemCount > 0
    add()

    if (shouldPrepare) {
        prepare()
    }
}
