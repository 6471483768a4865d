/*
 * Runs the ExoPlayer, its disk cache and the media library session that every controller connects
 * to. onCreate builds a cache-backed player and wraps it in RemoteCommandPlayer for the session,
 * so transport calls from other controllers become remote events for JavaScript, while the
 * module's own controller acts through the "trackplayer.*" custom commands handled in
 * onCustomCommand. Player listener callbacks and two self-rescheduling runnables on the main
 * handler turn player state into EventBroker events, post progress over HTTP, and drive the sleep
 * timer, whose fields are mirrored into preferences. Browsers see a two-level tree of categories
 * and items reloaded from storage. onDestroy tears down callbacks, background work, session,
 * player and cache.
 */
package com.norrivo.trackplayer

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.norrivo.trackplayer.models.BrowseTree
import com.norrivo.trackplayer.models.EmitEvent
import com.norrivo.trackplayer.models.EmitEventType
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.MediaItemTransitionEvent
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.QueueChangedEvent
import com.norrivo.trackplayer.models.TrackPlayerMediaItem
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Owns the player and the library session. The module reaches it through a MediaController and acts
 * through the `trackplayer.*` custom commands; media browsers (a car, a watch) browse the tree.
 */
@OptIn(UnstableApi::class)
class TrackPlayerPlaybackService : MediaLibraryService() {

  companion object {
    private const val TAG = "TrackPlayer"
    /**
     * onCustomCommand strips this prefix before matching, so "trackplayer.play" is handled as
     * "play".
     */
    private const val COMMAND_PREFIX = "trackplayer."
    private const val ROOT_ID = "root"
    private const val SLEEP_TIMER_KEY = "sleep_timer_state"
    /**
     * Only actions listed here are granted to controllers; an action missing from the list is not
     * available to send.
     */
    private val CUSTOM_COMMANDS = listOf(
      "play", "pause", "stop", "seek_to", "seek_by", "seek_to_next", "seek_to_previous", "seek_to_live_edge",
      "update_commands", "update_browse_tree", "update_progress_sync_headers",
      "sleep_after_time", "sleep_after_media_item", "cancel_sleep_timer", "preload", "cancel_preload",
    )

    // The player commands behind each command setCommands names. Play and pause share one.
    private val REMOTE_PLAYER_COMMANDS = mapOf(
      "stop" to listOf(Player.COMMAND_STOP),
      "next" to listOf(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM),
      "previous" to listOf(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM),
      "seek" to listOf(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM),
    )

    /** The cache the player reads through and preloads write into; null while no service runs. */
    @Volatile
    var sharedCache: SimpleCache? = null
      /**
       * Written only by the service; the module reads it in getProgress, and clearCache uses it.
       */
      private set
    /**
     * Kept so onDestroy can close the database after the cache that uses it has been released.
     */
    private var databaseProvider: StandaloneDatabaseProvider? = null

    /** Removes everything the cache holds. */
    fun clearCache() {
      // Each key is removed in turn; with no service running, nothing happens.
      sharedCache?.let { cache -> cache.keys.forEach(cache::removeResource) }
    }
  }

  private lateinit var player: ExoPlayer
  private lateinit var session: MediaLibrarySession
  private lateinit var cacheDataSourceFactory: CacheDataSource.Factory
  private lateinit var browseTree: BrowseTree
  /**
   * Runs progressTick and sleepTick on the main looper, the same thread that handles the player
   * callbacks.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Runs progress syncs and preloads; onDestroy shuts it down with shutdownNow.
   */
  private val background = Executors.newCachedThreadPool()
  /**
   * Keyed by uri; a second preload of the same uri replaces the entry, and each task removes only
   * its own writer when it ends.
   */
  private val preloads = ConcurrentHashMap<String, CacheWriter>()

  // The running sleep timer: a time timer's end on the elapsedRealtime clock, or an item's index.
  private var sleepEndMs: Long? = null
  /**
   * Fade length in milliseconds; a fade starts once the remaining time drops below it.
   */
  private var sleepFadeMs = 0L
  /**
   * The volume captured when a fade begins, restored by cancelSleepTimer; null while no fade is in
   * progress.
   */
  private var volumeBeforeFade: Float? = null
  /**
   * The queue index an item timer stops after; null when no item timer is set.
   */
  private var sleepIndex: Int? = null

  override fun onCreate() {
    super.onCreate()
    val provider = StandaloneDatabaseProvider(this)
    databaseProvider = provider
    // NoOpCacheEvictor never evicts, so cached data stays until clearCache or removal.
    val cache = SimpleCache(File(cacheDir, "trackplayer"), NoOpCacheEvictor(), provider)
    // Published before anything else uses it, so getProgress in the module and clearCache can
    // reach the live cache.
    sharedCache = cache
    // Requests for a uri that came with headers carry them, for playback and preload alike.
    val upstream = ResolvingDataSource.Factory(DefaultDataSource.Factory(this)) { spec ->
      MediaHeaders.get(spec.uri.toString())?.let(spec::withAdditionalHeaders) ?: spec
    }
    cacheDataSourceFactory = CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(upstream)
    // The player reads every item through the cache data source, so preloaded bytes are served
    // from disk.
    player = ExoPlayer.Builder(this).setMediaSourceFactory(DefaultMediaSourceFactory(cacheDataSourceFactory)).build()
    player.addListener(playerListener)
    browseTree = BrowseTree.load(this)
    // The session exposes RemoteCommandPlayer, while custom commands act on `player` directly,
    // bypassing the interception.
    session = MediaLibrarySession.Builder(this, RemoteCommandPlayer(player), SessionCallback()).build()
  }

  /**
   * Every controller and browser gets the same session.
   */
  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

  override fun onDestroy() {
    // Pending ticks are removed first so neither runnable touches the player after release.
    handler.removeCallbacksAndMessages(null)
    // Running preloads are cancelled before the pool shuts down, so their writers stop as well as
    // their threads.
    preloads.values.forEach(CacheWriter::cancel)
    background.shutdownNow()
    session.release()
    player.release()
    // The cache is released before its database provider is closed, and both references are
    // cleared so the module sees null.
    sharedCache?.release()
    sharedCache = null
    databaseProvider?.close()
    databaseProvider = null
    super.onDestroy()
  }

  private fun submit(event: EmitEvent) = EventBroker.submit(applicationContext, event)

  private val playerListener = object : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
      // Every state change is reported; the string comes from playbackStateString.
      submit(EmitEvent(EmitEventType.PLAYBACK_STATE, "state" to playbackStateString(playbackState)))
      // An item timer on the last item ends with the queue.
      if (playbackState == Player.STATE_ENDED && sleepIndex == player.currentMediaItemIndex) cancelSleepTimer()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
      // Removing first keeps at most one progress chain alive; playing starts a new one
      // immediately, and pausing leaves it stopped.
      handler.removeCallbacks(progressTick)
      if (isPlaying) handler.post(progressTick)
    }

    // Only playlist edits emit a queue event; source updates of the same items do not.
    override fun onTimelineChanged(timeline: Timeline, reason: Int) = emitQueueChangedForTimelineReason(reason, ::submit)

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
      submit(mediaItemTransitionEvent(mediaItem, player.currentMediaItemIndex))
      // Recomputed on each transition: with sleepIndex 2, moving to item 2 sets it to true, and
      // moving to item 3 sets it back to false.
      player.pauseAtEndOfMediaItems = player.currentMediaItemIndex == sleepIndex
    }

    // An item timer pauses the player at the end of its item; then it is done.
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
      // This reason is reported when pauseAtEndOfMediaItems has paused the player, which ends an
      // item timer.
      if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM && sleepIndex != null) cancelSleepTimer()
    }

    override fun onPlayerError(error: PlaybackException) =
      submit(EmitEvent(EmitEventType.PLAYBACK_ERROR, "category" to classifyPlaybackError(error), "message" to error.message))
  }

  private val progressTick = object : Runnable {
    override fun run() {
      // The config is read on every tick, so changes to the interval or sync URL apply without a
      // restart.
      val config = PlayerConfig().load(this@TrackPlayerPlaybackService)
      val position = player.currentPosition / 1000.0
      // An unknown duration is negative in Media3 and is reported as 0.
      val duration = player.duration.coerceAtLeast(0) / 1000.0
      submit(
        EmitEvent(
          EmitEventType.PLAYBACK_PROGRESS_UPDATED,
          "position" to position, "duration" to duration, "buffered" to player.bufferedPosition / 1000.0,
        ),
      )
      // The sync uses the item's media id and the same seconds values sent in the event.
      player.currentMediaItem?.let { syncProgress(config, it.mediaId, position, duration) }
      // The tick re-posts itself, and the chain ends only when onIsPlayingChanged or onDestroy
      // removes it; an interval of 0.5 s gives 500 ms.
      handler.postDelayed(this, (config.progressUpdateInterval * 1000).toLong())
    }
  }

  /** Sends the progress to the configured URL off the main thread; a failure is only logged. */
  private fun syncProgress(config: PlayerConfig, id: String, position: Double, duration: Double) {
    // Without a configured URL, nothing is sent.
    val url = config.progressSyncUrl ?: return
    // The body is {"id": ..., "position": ..., "duration": ...}, with position and duration in
    // seconds.
    val body = JSONObject().put("id", id).put("position", position).put("duration", duration).toString()
    background.execute {
      try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // Custom headers are set after the content type, so a stored Content-Type header overrides
        // it.
        config.progressSyncHeaders.forEach(connection::setRequestProperty)
        connection.outputStream.use { it.write(body.toByteArray()) }
        // Reading responseCode waits for the reply; a non-2xx status is logged and not retried.
        if (connection.responseCode !in 200..299) Log.w(TAG, "Progress sync answered ${connection.responseCode}")
        connection.disconnect()
      } catch (e: IOException) {
        Log.w(TAG, "Progress sync failed", e)
      }
    }
  }

  private val sleepTick = object : Runnable {
    override fun run() {
      // Timing uses elapsedRealtime, so wall-clock changes do not shift the timer; with no end
      // set, the tick stops.
      val remaining = (sleepEndMs ?: return) - SystemClock.elapsedRealtime()
      if (remaining <= 0) {
        // Pausing before cancelling lets cancel restore the pre-fade volume, so the next playback
        // is not silent.
        player.pause()
        cancelSleepTimer()
        return
      }
      if (remaining < sleepFadeMs) {
        // The current volume is captured on the first fading tick and reused afterwards, so the
        // fade stays linear from that level.
        val volume = volumeBeforeFade ?: player.volume.also { volumeBeforeFade = it }
        // For example, a 10000 ms fade from volume 0.8 with 2500 ms left gives 0.8 × 2500 / 10000
        // = 0.2.
        player.volume = volume * remaining / sleepFadeMs
      }
      // The state is rewritten on every tick, so getSleepTimer lags by at most one 250 ms tick.
      storeSleepTimer(
        JSONObject().put("type", "time").put("remainingSeconds", remaining / 1000.0).put("fadeOutSeconds", sleepFadeMs / 1000.0),
      )
      handler.postDelayed(this, 250)
    }
  }

  private fun storeSleepTimer(state: JSONObject) =
    PlayerConfig.prefs(this).edit().putString(SLEEP_TIMER_KEY, state.toString()).apply()

  /** Stops a running timer, puts back the volume from before its fade, and forgets its state. */
  private fun cancelSleepTimer() {
    // Clears both kinds of timer: time timers by stopping the tick, item timers by clearing the
    // index and pauseAtEndOfMediaItems.
    handler.removeCallbacks(sleepTick)
    volumeBeforeFade?.let { player.volume = it }
    volumeBeforeFade = null
    sleepEndMs = null
    sleepIndex = null
    player.pauseAtEndOfMediaItems = false
    // Removing the key makes getSleepTimer in the module return null.
    PlayerConfig.prefs(this).edit().remove(SLEEP_TIMER_KEY).apply()
  }

  /** Writes the uri's data into the shared cache in the background, until done or cancelled. */
  private fun preload(uri: String) {
    // The writer uses the cache data source, so it fills the shared cache and sends the same
    // registered headers as playback.
    val writer = CacheWriter(cacheDataSourceFactory.createDataSource(), DataSpec(Uri.parse(uri)), null, null)
    preloads[uri] = writer
    background.execute {
      try {
        // cache() blocks until the whole resource is written or the writer is cancelled; a cancel
        // surfaces as an IOException and is logged.
        writer.cache()
      } catch (e: IOException) {
        Log.w(TAG, "Preload of $uri stopped", e)
      } finally {
        // The two-argument remove leaves a newer writer for the same uri in place.
        preloads.remove(uri, writer)
      }
    }
  }

  private fun sessionCommands(controller: MediaSession.ControllerInfo): SessionCommands =
    MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon().apply {
      // Only the app's own controllers may send the module's commands.
      if (controller.packageName == packageName) CUSTOM_COMMANDS.forEach { add(SessionCommand(COMMAND_PREFIX + it, Bundle.EMPTY)) }
    }.build()

  /**
   * The player commands minus those setCommands turned off. The module's controller never uses
   * them (it sends custom commands), so they limit only the other controllers and the notification.
   */
  private fun playerCommands(): Player.Commands {
    // Read from storage on every call, so update_commands reflects the latest setCommands.
    val config = PlayerConfig().load(this)
    return MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon().apply {
      // Play and pause share one command, which is removed only when both are disabled; disabling
      // play alone keeps it.
      if (!config.isCommandEnabled("play") && !config.isCommandEnabled("pause")) remove(Player.COMMAND_PLAY_PAUSE)
      REMOTE_PLAYER_COMMANDS.forEach { (name, commands) -> if (!config.isCommandEnabled(name)) commands.forEach(::remove) }
    }.build()
  }

  /**
   * The session's player. Play, pause, stop, next, previous and seek that reach it come from other
   * controllers (notification, headset, car): they go to JavaScript, which decides.
   */
  private inner class RemoteCommandPlayer(player: Player) : ForwardingPlayer(player) {
    private fun remote(command: String, type: EmitEventType, vararg payload: Pair<String, Any?>) {
      // The enabled check runs per call; a disabled command is ignored, and an enabled one only
      // emits an event, without moving the player.
      if (PlayerConfig().load(this@TrackPlayerPlaybackService).isCommandEnabled(command)) submit(EmitEvent(type, *payload))
    }

    /**
     * EventBroker drops remote-command events when no React context exists, so these events are
     * never replayed later.
     */
    override fun play() = remote("play", EmitEventType.REMOTE_PLAY)
    override fun pause() = remote("pause", EmitEventType.REMOTE_PAUSE)
    override fun stop() = remote("stop", EmitEventType.REMOTE_STOP)
    override fun seekToNext() = remote("next", EmitEventType.REMOTE_NEXT)
    override fun seekToNextMediaItem() = remote("next", EmitEventType.REMOTE_NEXT)
    override fun seekToPrevious() = remote("previous", EmitEventType.REMOTE_PREVIOUS)
    override fun seekToPreviousMediaItem() = remote("previous", EmitEventType.REMOTE_PREVIOUS)
    /**
     * Only the single-argument seekTo is overridden; for example, 90500 ms is sent as 90.5
     * seconds, and other seek forms reach the player unchanged.
     */
    override fun seekTo(positionMs: Long) = remote("seek", EmitEventType.REMOTE_SEEK, "position" to positionMs / 1000.0)
  }

  /**
   * Browsable and not playable, so browsers open these nodes rather than queueing them.
   */
  private fun browsable(id: String, title: String) =
    MediaItem.Builder().setMediaId(id)
      .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setIsBrowsable(true).setIsPlayable(false).build())
      .build()

  /**
   * Categories are searched in order, and the first item with the id wins.
   */
  private fun findBrowseItem(id: String) = browseTree.categories.firstNotNullOfOrNull { c -> c.items.find { it.id == id } }

  private inner class SessionCallback : MediaLibrarySession.Callback {
    /**
     * Each controller gets its own session commands, by package, and the player commands derived
     * from the current config.
     */
    override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult =
      MediaSession.ConnectionResult.AcceptedResultBuilder(session)
        .setAvailableSessionCommands(sessionCommands(controller))
        .setAvailablePlayerCommands(playerCommands())
        .build()

    override fun onCustomCommand(
      session: MediaSession,
      controller: MediaSession.ControllerInfo,
      customCommand: SessionCommand,
      args: Bundle,
    ): ListenableFuture<SessionResult> {
      // removePrefix leaves an unprefixed action unchanged; any unmatched action returns
      // RESULT_ERROR_NOT_SUPPORTED.
      when (customCommand.customAction.removePrefix(COMMAND_PREFIX)) {
        "play" -> player.play()
        "pause" -> player.pause()
        "stop" -> player.stop()
        "seek_to" -> player.seekTo(args.getLong("positionMs"))
        "seek_by" -> player.seekTo(player.currentPosition + (args.getDouble("offsetSeconds") * 1000).toLong())
        "seek_to_next" -> player.seekToNext()
        "seek_to_previous" -> player.seekToPrevious()
        "seek_to_live_edge" -> player.seekToDefaultPosition()
        "update_commands" -> session.connectedControllers.forEach {
          // Recomputes the commands for every connected controller, so setCommands also reaches
          // controllers that are already connected.
          session.setAvailableCommands(it, sessionCommands(it), playerCommands())
        }
        "update_browse_tree" -> {
          browseTree = BrowseTree.load(this@TrackPlayerPlaybackService)
          // The root is notified with the new category count, then each category with its item
          // count.
          this@TrackPlayerPlaybackService.session.notifyChildrenChanged(ROOT_ID, browseTree.categories.size, null)
          browseTree.categories.forEach { this@TrackPlayerPlaybackService.session.notifyChildrenChanged(it.id, it.items.size, null) }
        }
        // The headers are read from the stored config on each sync.
        "update_progress_sync_headers" -> Unit
        "sleep_after_time" -> {
          // Any previous timer is cancelled first, so its fade volume is restored and its stored
          // state cleared.
          cancelSleepTimer()
          sleepEndMs = SystemClock.elapsedRealtime() + (args.getDouble("seconds") * 1000).toLong()
          sleepFadeMs = (args.getDouble("fadeOutSeconds") * 1000).toLong()
          // The first tick runs at once: it stores the state and schedules the next tick, or
          // pauses immediately if seconds is 0 or less.
          sleepTick.run()
        }
        "sleep_after_media_item" -> {
          cancelSleepTimer()
          sleepIndex = args.getInt("index")
          // If the player is already on that item, it pauses at the item's end now; otherwise
          // onMediaItemTransition sets the flag when the player reaches it.
          player.pauseAtEndOfMediaItems = player.currentMediaItemIndex == sleepIndex
          storeSleepTimer(JSONObject().put("type", "mediaItem").put("index", sleepIndex))
        }
        "cancel_sleep_timer" -> cancelSleepTimer()
        "preload" -> preload(args.getString("uri") ?: "")
        // What the preload wrote stays in the cache.
        "cancel_preload" -> preloads.remove(args.getString("uri"))?.cancel()
        else -> return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
      }
      // Every handled action answers RESULT_SUCCESS immediately, before any background work
      // finishes.
      return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }

    // Items sent by a controller arrive without their uri: it is rebuilt from the request metadata,
    // or, for a browser's item given by id alone, from the browse tree.
    override fun onAddMediaItems(
      mediaSession: MediaSession,
      controller: MediaSession.ControllerInfo,
      mediaItems: MutableList<MediaItem>,
    ): ListenableFuture<MutableList<MediaItem>> =
      Futures.immediateFuture(
        mediaItems.mapTo(ArrayList()) { item ->
          item.requestMetadata.mediaUri?.let { item.buildUpon().setUri(it).build() }
            ?: findBrowseItem(item.mediaId)?.asMediaItem(this@TrackPlayerPlaybackService)
            ?: return super.onAddMediaItems(mediaSession, controller, mediaItems)
        },
      )

    /**
     * The root is a fixed browsable node; its children come from onGetChildren.
     */
    override fun onGetLibraryRoot(
      session: MediaLibrarySession,
      browser: MediaSession.ControllerInfo,
      params: LibraryParams?,
    ): ListenableFuture<LibraryResult<MediaItem>> = Futures.immediateFuture(LibraryResult.ofItem(browsable(ROOT_ID, "Root"), params))

    // The root's children are the categories; a category's are its items.
    override fun onGetChildren(
      session: MediaLibrarySession,
      browser: MediaSession.ControllerInfo,
      parentId: String,
      page: Int,
      pageSize: Int,
      params: LibraryParams?,
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
      // The root lists categories, and any other id must name a category, or the result is
      // RESULT_ERROR_BAD_VALUE.
      val children = if (parentId == ROOT_ID) {
        browseTree.categories.map { browsable(it.id, it.title) }
      } else {
        browseTree.categories.find { it.id == parentId }?.items?.map { it.asMediaItem(this@TrackPlayerPlaybackService) }
          ?: return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
      }
      // Paging is zero-based: page 2 with size 10 returns children 20 to 29, and a page past the
      // end is empty.
      return Futures.immediateFuture(LibraryResult.ofItemList(children.drop(page * pageSize).take(pageSize), params))
    }

    override fun onGetItem(
      session: MediaLibrarySession,
      browser: MediaSession.ControllerInfo,
      mediaId: String,
    ): ListenableFuture<LibraryResult<MediaItem>> {
      // The root and the categories are found too: a browser subscribes to one only once it is.
      val item = when (mediaId) {
        // Lookup order is root, then category, then item, so a category shadows an item with the
        // same id.
        ROOT_ID -> browsable(ROOT_ID, "Root")
        else -> browseTree.categories.find { it.id == mediaId }?.let { browsable(it.id, it.title) }
          ?: findBrowseItem(mediaId)?.asMediaItem(this@TrackPlayerPlaybackService)
      }
      return Futures.immediateFuture(
        item?.let { LibraryResult.ofItem(it, null) } ?: LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE),
      )
    }
  }
}

internal fun emitQueueChangedForTimelineReason(
    reason: Int,
    emit: (QueueChangedEvent) -> Unit,
) {
    // Other reasons, such as a source update, emit nothing.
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
    // A null item yields a null map, but the index is still sent.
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
        // The first matching branch wins: 2001 gives "network", 2005 "source", 4003 "renderer",
        // 6003 "source", and 9999 "unknown".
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
