/*
 * Checks that playback progress is posted to a configured sync endpoint. playWithSync points
 * progressSyncUrl at a served /sync path with a 0.2-second update interval, stores the given
 * headers, queues one track with id track-1 and starts looping playback. The tests then inspect
 * the captured requests for the stored headers and a JSON body with id and position. They also
 * confirm that error responses leave playback running.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProgressSyncTest : HostTest() {

  private fun playWithSync(status: Int, headers: JavaOnlyMap = JavaOnlyMap()) {
    setupPlayer(JavaOnlyMap.of("progressSyncUrl", serve("/sync", ByteArray(0), status), "progressUpdateInterval", 0.2))
    module.updateProgressSyncHeaders(headers)
    module.setMediaItems(items(item(wavFile("a.wav", 2.0), "A", "id" to "track-1")), 0.0)
    // Under Robolectric a WAV plays far faster than in real time: repeat keeps it playing.
    module.setRepeatMode("one")
    module.play()
  }

  @Test
  fun progressIsSentWithTheStoredHeaders() {
    playWithSync(200, JavaOnlyMap.of("Authorization", "old"))
    assertTrue(idle { requests.isNotEmpty() })
    val (_, headers, body) = requests.first()
    assertEquals("old", headers["Authorization"])
    assertEquals("track-1", JSONObject(body).getString("id"))
    assertTrue(JSONObject(body).has("position"))

    // Replacing the headers replaces the whole set: the old Authorization must no longer be sent,
    // and a header whose value is null is not sent either.
    module.updateProgressSyncHeaders(JavaOnlyMap.of("X-Session", "new", "Dropped", null))
    // The short wait before clearing keeps posts made before the update from being counted against
    // the new headers.
    idle(100)
    requests.clear()
    assertTrue(idle { requests.isNotEmpty() })
    assertEquals("new", requests.first().second["X-session"])
    assertFalse(requests.first().second.containsKey("Authorization"))
    assertFalse(requests.first().second.containsKey("Dropped"))
  }

  @Test
  fun failingServerDoesNotStopPlayback() {
    playWithSync(500)
    // At least two attempts show posting keeps going after a 500 response.
    assertTrue(idle { requests.size >= 2 })
    assertTrue(module.isPlaying())
  }
}
