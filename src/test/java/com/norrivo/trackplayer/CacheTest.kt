/*
 * Checks the shared disk cache that preload and playback both use. Preloaded bytes play without a
 * new request, an item's headers go out on its requests, clearCache empties the cache, and
 * cancelPreload stops a download partway.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CacheTest : HostTest() {

  /**
   * Counts the bytes cached under the url as key, from position 0 onward.
   */
  private fun cachedBytes(url: String) = TrackPlayerPlaybackService.sharedCache!!.getCachedBytes(url, 0, Long.MAX_VALUE)

  private fun itemWithHeader(url: String, token: String) =
    item(JavaOnlyMap.of("uri", url, "headers", JavaOnlyMap.of("X-Token", token)), "A")

  @Test
  fun preloadFillsTheCacheThatPlaybackReadsAndClearEmptiesIt() {
    setupPlayer()
    val bytes = wav(2.0)
    val url = serve("/a.wav", bytes)
    val item = itemWithHeader(url, "t1")
    module.preload(item, 0.0)
    // wav(2.0) is 16000 samples of 2 bytes plus the 44-byte header, so the full file is 32044
    // bytes.
    assertTrue(idle { cachedBytes(url) == bytes.size.toLong() })
    // The JDK server stores header names with only the first letter upper case, hence "X-token".
    assertEquals("t1", requests.single().second["X-token"])
    module.setMediaItem(item)
    // "cached" is in seconds: the whole 2-second file gives 2.0.
    assertTrue(idle { module.getProgress().getDouble("cached") == 2.0 })
    // Played from the cache: no second request.
    assertEquals(1, requests.size)
    module.clearCache()
    assertTrue(idle { cachedBytes(url) == 0L })
    assertEquals(0.0, module.getProgress().getDouble("cached"), 0.0)
  }

  @Test
  fun playbackSendsTheItemsHeadersAndCachesWhatItReads() {
    setupPlayer()
    val url = serve("/b.wav", wav(2.0))
    module.setMediaItem(itemWithHeader(url, "t2"))
    module.play()
    assertTrue(idle { module.getProgress().getDouble("cached") > 0.0 })
    assertEquals("t2", requests.first().second["X-token"])
  }

  @Test
  fun cancelStopsAPreloadUnderWay() {
    setupPlayer()
    // Sends 200 chunks of 1 KiB about 10 ms apart, so the full response takes over two seconds.
    server.createContext("/slow") { exchange ->
      exchange.sendResponseHeaders(200, 200 * 1024L)
      exchange.responseBody.use { body ->
        repeat(200) {
          body.write(ByteArray(1024))
          body.flush()
          Thread.sleep(10)
        }
      }
    }
    val url = "http://127.0.0.1:${server.address.port}/slow"
    module.preload(JavaOnlyMap.of("url", url), 0.0)
    Thread.sleep(300)
    module.cancelPreload(JavaOnlyMap.of("url", url))
    Thread.sleep(2500)
    // The response has long been sent; what the preload wrote before the cancel stays.
    assertTrue(idle { cachedBytes(url) in 1 until 200 * 1024L })
  }
}
