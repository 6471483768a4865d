/*
 * Checks EventBroker, which carries service events to JavaScript. Events go live through the
 * emitter while the app is in the foreground, start a headless task when it is in the background,
 * and are parked while no React context exists. The tests swap headlessTaskStarter to count starts
 * and pause the host to switch modes. They use resetForTesting and finishHeadlessTaskForTesting to
 * reach the broker's static state.
 */
package com.norrivo.trackplayer

import android.content.ComponentName
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.norrivo.trackplayer.models.EmitEvent
import com.norrivo.trackplayer.models.EmitEventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowPowerManager

class EventsTest : HostTest() {

  private fun names() = events.map { it.first }

  @Test
  fun serviceEventsReachJavaScript() {
    // A 0.2-second interval makes the first progress event arrive quickly.
    setupPlayer(JavaOnlyMap.of("progressUpdateInterval", 0.2))
    module.setMediaItems(items(item(wavFile("a.wav", 4.0), "A")), 0.0)
    module.play()
    assertTrue(idle { "event.playback-progress-updated" in names() })
    assertTrue(names().containsAll(listOf("event.queue-changed", "event.media-item-transition", "event.playback-state")))
    val transition = events.first { it.first == "event.media-item-transition" }.second as JavaOnlyMap
    assertEquals("A", transition.getMap("mediaItem")!!.getString("title"))
    assertTrue(events.any { it.first == "event.playback-state" && (it.second as JavaOnlyMap).getString("state") == "ready" })

    // With the app in the background, the same events start the headless task instead.
    var started = 0
    EventBroker.headlessTaskStarter = { _, _ -> ++started }
    // Pausing the host sends the broker down the headless path from here on.
    context.onHostPause()
    events.clear()
    module.stop()
    assertTrue(idle { started > 0 })
    // Nothing reaches the emitter once the app is in the background.
    assertTrue(events.isEmpty())
  }

  @Test
  fun otherControllersCommandsGoToJavaScript() {
    setupPlayer()
    module.setMediaItems(items(item(wavFile("a.wav", 4.0), "A")), 0.0)
    assertTrue(idle { module.getPlaybackState() == "ready" })
    val token = SessionToken(app, ComponentName(app, TrackPlayerPlaybackService::class.java))
    val future = MediaController.Builder(app, token).buildAsync()
    assertTrue(idle { future.isDone })
    val notification = future.get()
    notification.play()
    // seekTo takes milliseconds, so 2000 arrives in JavaScript as position 2.0.
    notification.seekTo(2_000)
    assertTrue(idle { "event.remote-seek" in names() })
    assertTrue("event.remote-play" in names())
    assertEquals(2.0, (events.first { it.first == "event.remote-seek" }.second as JavaOnlyMap).getDouble("position"), 0.0)
    // Remote commands are only reported: the player neither started nor moved.
    assertFalse(module.isPlaying())
    assertEquals(0.0, module.getProgress().getDouble("position"), 0.0)

    // Turning seek off removes the seek command from the controller, while play and pause stay
    // available.
    module.setCommands(JavaOnlyMap.of("seek", false))
    assertTrue(idle { !notification.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) })
    assertTrue(notification.isCommandAvailable(Player.COMMAND_PLAY_PAUSE))
    notification.release()
  }

  @Test
  fun brokerParksReplaysAndReleasesWakeLock() {
    // With no React context, events are parked: only the newest progress, and no remote event.
    EventBroker.resetForTesting()
    EventBroker.submit(app, EmitEvent(EmitEventType.PLAYBACK_STATE, "state" to "buffering"))
    EventBroker.submit(app, EmitEvent(EmitEventType.PLAYBACK_PROGRESS_UPDATED, "position" to 1.0))
    EventBroker.submit(app, EmitEvent(EmitEventType.REMOTE_PLAY))
    EventBroker.submit(app, EmitEvent(EmitEventType.PLAYBACK_PROGRESS_UPDATED, "position" to 2.0))
    idle(100)
    assertTrue(events.isEmpty())
    EventBroker.onReactContextAvailable(context)
    idle(100)
    // Of the four submissions, the remote event is dropped and the older progress is replaced by
    // the newer one, leaving state then progress.
    assertEquals(listOf("event.playback-state", "event.playback-progress-updated"), names())
    assertEquals(2.0, (events[1].second as JavaOnlyMap).getDouble("position"), 0.0)

    // At most 64 are parked: the oldest go first.
    EventBroker.resetForTesting()
    events.clear()
    // 70 events against 64 slots drop the oldest 70 - 64 = 6, so n runs from 6 through 69.
    repeat(70) { EventBroker.submit(app, EmitEvent(EmitEventType.QUEUE_CHANGED, "n" to it)) }
    idle(100)
    EventBroker.onReactContextAvailable(context)
    idle(100)
    assertEquals((6 until 70).toList(), events.map { (it.second as JavaOnlyMap).getInt("n") })

    // In the background each event starts a headless task; the wake lock waits for all of them.
    var taskId = 0
    // Each started task gets the next id, 1 and then 2 here, matching the finish calls below.
    EventBroker.headlessTaskStarter = { _, _ -> ++taskId }
    context.onHostPause()
    EventBroker.submit(app, EmitEvent(EmitEventType.PLAYBACK_STATE, "state" to "ready"))
    EventBroker.submit(app, EmitEvent(EmitEventType.PLAYBACK_STATE, "state" to "idle"))
    idle(50)
    assertEquals(2, taskId)
    val wakeLock = ShadowPowerManager.getLatestWakeLock()
    val headless = HeadlessJsTaskContext.getInstance(context)
    EventBroker.finishHeadlessTaskForTesting(headless, 1)
    // The wake lock stays held while task 2 is still open.
    assertTrue(wakeLock.isHeld)
    EventBroker.finishHeadlessTaskForTesting(headless, 2)
    assertFalse(wakeLock.isHeld)

    // A task that can't start is parked, not retried in the same drain; the next drain replays it.
    var calls = 0
    // The first four starts throw; after the first failure the event is parked rather than
    // retried.
    EventBroker.headlessTaskStarter = { _, _ -> if (++calls < 5) throw IllegalStateException() else calls }
    EventBroker.submit(app, EmitEvent(EmitEventType.PLAYBACK_STATE, "state" to "paused"))
    idle(50)
    assertEquals(1, calls)
    EventBroker.headlessTaskStarter = { _, _ -> ++calls }
    EventBroker.submit(app, EmitEvent(EmitEventType.PLAYBACK_STATE, "state" to "ready"))
    idle(50)
    // The next drain replays the parked event and then sends the new one, so calls goes from 1 to
    // 3.
    assertEquals(3, calls)
  }
}
