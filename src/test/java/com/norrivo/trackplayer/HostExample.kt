/*
 * Makes the calls a JavaScript app makes on start, against two locally served items, and prints
 * what the module reports. It asserts nothing.
 */
package com.norrivo.trackplayer

import org.junit.Test

/**
 * The host's part, run by `mvn -B -ntp test -Dtest=HostExample`: what a React Native app's JavaScript
 * does on start, through the package, the module and the real service (see HostTest's stand-ins).
 */
class HostExample : HostTest() {
  @Test
  fun playTwoServedItems() {
    setupPlayer()
    val first = serve("/first.wav", wav(3.0))
    val second = serve("/second.wav", wav(3.0))
    module.addMediaItems(items(item(first, "First", "artist" to "Example"), item(second, "Second")))
    // idle's result is ignored, so the printout shows whatever state was reached when time ran
    // out.
    idle { module.getPlaybackState() == "ready" }
    module.play()
    module.skipToNext()
    idle { module.getActiveMediaItemIndex() == 1.0 && module.isPlaying() }
    println("state: ${module.getPlaybackState()}, playing: ${module.isPlaying()}")
    println("queue: ${module.getQueue()}")
    println("active index: ${module.getActiveMediaItemIndex()}")
    println("progress: ${module.getProgress()}")
  }
}
