package com.norrivo.trackplayer

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SleepTimerTest : HostTest() {

  // Under Robolectric a WAV plays far faster than in real time: repeat keeps it playing.
  private fun play(repeatMode: String, vararg seconds: Double) {
    setupPlayer()
    module.setMediaItems(items(*seconds.mapIndexed { i, s -> item(wavFile("$i.wav", s), "$i") }.toTypedArray()), 0.0)
    module.setRepeatMode(repeatMode)
    module.play()
    assertTrue(idle { module.isPlaying() })
  }

  @Test
  fun timeTimerFadesOutThenPausesAndRestoresVolume() {
    play("one", 2.0)
    module.setVolume(0.8)
    // A two-second timer with a one-second fade. At 0.5 s about 1.5 s remain and the volume is
    // still 0.8. In the last second it falls below 0.4 while still playing, then playback pauses.
    module.sleepAfterTime(2.0, 1.0)
    idle(500)
    assertEquals(1.5, module.getSleepTimer()!!.getDouble("remainingSeconds"), 0.3)
    assertEquals(0.8, module.getVolume(), 0.0001)
    assertTrue(idle { module.getVolume() < 0.4 })
    assertTrue(module.isPlaying())
    assertTrue(idle { !module.isPlaying() })
    assertNull(module.getSleepTimer())
    // After the pause the volume is back at the 0.8 set before the fade.
    assertEquals(0.8, module.getVolume(), 0.0001)
  }

  @Test
  fun itemTimerPausesWhenThatItemEnds() {
    setupPlayer()
    module.setMediaItems(items(item(wavFile("a.wav", 1.0), "A"), item(wavFile("b.wav", 60.0), "B")), 0.0)
    module.sleepAfterMediaItemAtIndex(0.0)
    // Once registered, the timer reports the item index it waits on.
    assertTrue(idle { module.getSleepTimer()?.getInt("index") == 0 })
    module.play()
    assertTrue(idle { !module.isPlaying() && module.getProgress().getDouble("position") > 0.5 })
    // Paused at the end of that item, not before it and not in the next one.
    assertEquals(0.0, module.getActiveMediaItemIndex())
    assertEquals(1.0, module.getProgress().getDouble("position"), 0.05)
    assertNull(module.getSleepTimer())
  }

  @Test
  fun cancelKeepsPlayingAndMalformedStateIsNoTimer() {
    play("one", 2.0)
    module.sleepAfterTime(1.0, 0.5)
    module.cancelSleepTimer()
    idle(1500)
    assertTrue(module.isPlaying())
    assertNull(module.getSleepTimer())
    // Stored state missing its fields reads as no timer rather than an error.
    app.getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, Context.MODE_PRIVATE).edit()
      .putString("sleep_timer_state", "{\"type\":\"time\"}").commit()
    assertNull(module.getSleepTimer())
  }
}
