/*
 * Declares the whole surface TrackPlayerModule implements, so the methods JavaScript can call are
 * fixed in one place. Positions, offsets, indexes, speeds and volumes all arrive as Double. Items
 * and options come as React Native readable maps and arrays. Results go back as writable maps and
 * arrays or as plain values.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * The module's contract with JavaScript: every method TrackPlayerModule exposes, with the types the
 * bridge passes (numbers arrive as Double).
 */
abstract class TrackPlayerSpec(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  abstract fun setupPlayer(map: ReadableMap)
  abstract fun play()
  abstract fun seekToLiveEdge()
  abstract fun pause()
  abstract fun stop()
  abstract fun seekTo(position: Double)
  abstract fun seekBy(offset: Double)
  abstract fun skipToNext()
  abstract fun skipToPrevious()
  /**
   * Indexes come as Double, so an index of 2 from JavaScript arrives here as 2.0.
   */
  abstract fun skipToIndex(index: Double)
  abstract fun retry()
  abstract fun clearCache()
  abstract fun setPlaybackSpeed(speed: Double)
  abstract fun setVolume(volume: Double)
  abstract fun setMediaItem(map: ReadableMap)
  abstract fun setMediaItems(data: ReadableArray, startIndex: Double)
  abstract fun addMediaItem(map: ReadableMap)
  abstract fun addMediaItems(data: ReadableArray)
  abstract fun insertMediaItem(index: Double, map: ReadableMap)
  abstract fun insertMediaItems(index: Double, data: ReadableArray)
  abstract fun removeMediaItem(index: Double)
  abstract fun removeMediaItems(fromIndex: Double, toIndex: Double)
  abstract fun clear()
  abstract fun replaceMediaItem(index: Double, map: ReadableMap)
  abstract fun moveMediaItem(fromIndex: Double, toIndex: Double)
  abstract fun updateMetadata(index: Double, metadata: ReadableMap)
  /**
   * The tests read this as a lowercase state name such as "ready" or "idle".
   */
  abstract fun getPlaybackState(): String
  abstract fun isPlaying(): Boolean
  /**
   * The returned map has at least "position" and "cached". The tests read "cached" in seconds: a
   * fully cached 2-second file gives 2.0.
   */
  abstract fun getProgress(): WritableMap
  abstract fun getPlaybackSpeed(): Double
  abstract fun getVolume(): Double
  abstract fun getActiveMediaItem(): WritableMap?
  abstract fun getActiveMediaItemIndex(): Double?
  abstract fun getQueue(): WritableArray
  abstract fun getRepeatMode(): String
  abstract fun isShuffleEnabled(): Boolean
  /**
   * Only the names in PlayerConfig.COMMANDS count, and a name left out of the map turns that
   * command back on.
   */
  abstract fun setCommands(commands: ReadableMap)
  abstract fun setRepeatMode(mode: String)
  abstract fun setShuffleEnabled(enabled: Boolean)
  abstract fun setBrowseTree(categories: ReadableArray)
  abstract fun updateProgressSyncHeaders(headers: ReadableMap)
  abstract fun sleepAfterTime(seconds: Double, fadeOutSeconds: Double)
  abstract fun sleepAfterMediaItemAtIndex(index: Double)
  abstract fun getSleepTimer(): WritableMap?
  abstract fun cancelSleepTimer()
  abstract fun preload(item: ReadableMap, duration: Double)
  abstract fun cancelPreload(item: ReadableMap)
  abstract fun destroy()
  /**
   * addListener and removeListeners are the pair React Native's NativeEventEmitter calls on a
   * native module; the events themselves leave through RCTDeviceEventEmitter.
   */
  abstract fun addListener(eventType: String)
  abstract fun removeListeners(count: Double)
}
