package com.norrivo.trackplayer

import com.facebook.react.bridge.JavaOnlyMap
import com.norrivo.trackplayer.models.EmitEvent
import com.norrivo.trackplayer.models.EmitEventType
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.PlayerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackPlayerModuleTest : HostTest() {

  private fun queueTwo() {
    module.setMediaItems(items(item(wavFile("a.wav", 4.0), "A"), item(wavFile("b.wav", 4.0), "B")), 0.0)
    assertTrue(idle { module.getPlaybackState() == "ready" })
  }

  @Test
  fun packageRegistersModuleThatHandsContextToBroker() {
    assertEquals("TrackPlayer", module.name)
    // An event submitted with the app context arrives as event.playback-state, which shows the
    // module has handed the broker its context.
    EventBroker.submit(app, EmitEvent(EmitEventType.PLAYBACK_STATE, "state" to "ready"))
    idle(100)
    assertEquals("event.playback-state", events.single().first)
  }

  @Test
  fun setupStoresConfigAndConnectsController() {
    setupPlayer(JavaOnlyMap.of("progressUpdateInterval", 0.5))
    // The interval is persisted: a fresh PlayerConfig loaded from the app context reads back 0.5.
    assertEquals(0.5, PlayerConfig().load(app).progressUpdateInterval, 0.0)
    queueTwo()
    assertEquals(listOf("A", "B"), titles())
  }

  @Test
  fun transportActsOnThePlayer() {
    setupPlayer()
    queueTwo()
    // Under Robolectric a WAV plays far faster than in real time: repeat keeps it playing.
    module.setRepeatMode("one")
    module.play()
    assertTrue(idle { module.isPlaying() })
    module.pause()
    assertTrue(idle { !module.isPlaying() })
    module.seekTo(1.0)
    assertTrue(idle { module.getProgress().getDouble("position") == 1.0 })
    module.seekBy(0.5)
    assertTrue(idle { module.getProgress().getDouble("position") == 1.5 })
    module.skipToNext()
    assertTrue(idle { module.getActiveMediaItemIndex() == 1.0 })
    module.skipToPrevious()
    assertTrue(idle { module.getActiveMediaItemIndex() == 0.0 })
    // Index 1.9 selects item 1 (B), so the index is truncated, not rounded.
    module.skipToIndex(1.9)
    assertTrue(idle { module.getActiveMediaItem()?.getString("title") == "B" })
    // An index outside the queue is ignored.
    module.skipToIndex(5.0)
    idle(200)
    assertEquals(1.0, module.getActiveMediaItemIndex())
    module.stop()
    assertTrue(idle { module.getPlaybackState() == "idle" })
    // Stop leaves the player idle, and retry prepares it again until it is ready.
    module.retry()
    assertTrue(idle { module.getPlaybackState() == "ready" })
  }

  @Test
  fun queueEditsReachThePlayer() {
    setupPlayer()
    val url = wavFile("a.wav", 1.0)
    // The first add to an empty player prepares it.
    module.addMediaItem(item(url, "A"))
    assertTrue(idle { module.getPlaybackState() == "ready" })
    module.addMediaItems(items(item(url, "C"), item(url, "D")))
    module.insertMediaItem(1.0, item(url, "B"))
    module.insertMediaItems(0.0, items(item(url, "Z")))
    // A, then C and D appended, B inserted at 1 and Z at 0, gives Z, A, B, C, D.
    assertTrue(idle { titles() == listOf("Z", "A", "B", "C", "D") })
    module.removeMediaItem(0.0)
    // Removing index 0 leaves A, B, C, D. Removing 2 to 4 drops only C and D, so the end is
    // exclusive. Moving 0 to 1 gives B, A.
    module.removeMediaItems(2.0, 4.0)
    module.moveMediaItem(0.0, 1.0)
    assertTrue(idle { titles() == listOf("B", "A") })
    module.replaceMediaItem(0.0, item(url, "X"))
    // A null title clears that field, while fields not named, such as url, are kept.
    module.updateMetadata(1.0, JavaOnlyMap.of("artist", "Someone", "title", null))
    assertTrue(idle { titles() == listOf("X", null) })
    val updated = module.getQueue().getMap(1)
    assertEquals("Someone", updated.getString("artist"))
    assertEquals(url, updated.getString("url"))
    module.clear()
    assertTrue(idle { titles().isEmpty() })
    // With the queue empty there is no active index, and null is returned.
    assertNull(module.getActiveMediaItemIndex())
  }

  @Test
  fun bundledAssetNamesPlayFromTheAppsRawResources() {
    setupPlayer()
    // A url with no scheme is taken as a raw resource name and resolved to an android.resource
    // URI.
    module.setMediaItem(item("bundled_song", "Bundled"))
    assertTrue(idle { module.getPlaybackState() == "ready" })
    assertEquals("android.resource://${app.packageName}/${R.raw.bundled_song}", module.getActiveMediaItem()!!.getString("url"))
  }

  @Test
  fun settingsAreAppliedAndClamped() {
    setupPlayer()
    queueTwo()
    module.setPlaybackSpeed(1.5)
    // Volume 1.5 is clamped to 1.0.
    module.setVolume(1.5)
    module.setRepeatMode("all")
    module.setShuffleEnabled(true)
    assertTrue(idle { module.getRepeatMode() == "all" })
    assertEquals(1.5, module.getPlaybackSpeed(), 0.0)
    assertEquals(1.0, module.getVolume(), 0.0)
    assertTrue(module.isShuffleEnabled())
    // Volume -0.2 is clamped to 0.0, and an unknown repeat mode falls back to off.
    module.setVolume(-0.2)
    module.setRepeatMode("sometimes")
    assertTrue(idle { module.getRepeatMode() == "off" })
    assertEquals(0.0, module.getVolume(), 0.0)
  }

  @Test
  fun destroyReleasesControllerAndHeaders() {
    setupPlayer()
    val headers = JavaOnlyMap.of("Authorization", "Bearer t")
    // The item's headers are registered in MediaHeaders under its uri, and destroy must remove
    // them.
    module.setMediaItem(item(JavaOnlyMap.of("uri", "http://127.0.0.1:1/a.wav", "headers", headers), "A"))
    assertTrue(idle { titles() == listOf("A") })
    module.destroy()
    assertNull(MediaHeaders.get("http://127.0.0.1:1/a.wav"))
    // After destroy, queue calls no longer reach a player: nothing is added and the state stays
    // idle.
    module.addMediaItem(item(wavFile("b.wav", 1.0), "B"))
    idle(200)
    assertTrue(titles().isEmpty())
    assertEquals("idle", module.getPlaybackState())
    assertFalse(module.isPlaying())
  }
}
