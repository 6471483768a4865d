/*
 * Checks the browse tree end to end through a real MediaBrowser bound to the playback service. The
 * tree set through the module appears under the library root, an item chosen by the browser plays
 * and is reported by the module, and replacing the tree notifies subscribers.
 */
package com.norrivo.trackplayer

import android.content.ComponentName
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.SessionToken
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.google.common.util.concurrent.ListenableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BrowseTreeTest : HostTest() {

  /**
   * Pumps the main looper until the future is done, since the browser's answers arrive there;
   * running out of time fails the assert.
   */
  private fun <T> ListenableFuture<T>.await(): T {
    assertTrue(idle { isDone })
    return get()
  }

  private fun category(id: String, title: String, vararg items: JavaOnlyMap) =
    JavaOnlyMap.of("id", id, "title", title, "items", items(*items))

  @Test
  fun browsersSeeTheTreeAndPlayItsItems() {
    setupPlayer()
    val url = wavFile("a.wav", 1.0)
    // The second category has no items, yet it is still listed under the root.
    module.setBrowseTree(
      JavaOnlyArray.of(category("songs", "Songs", item(url, "One", "id" to "s1"), item(url, "Two", "id" to "s2")), category("talks", "Talks")),
    )
    val changed = mutableListOf<String>()
    val token = SessionToken(app, ComponentName(app, TrackPlayerPlaybackService::class.java))
    // Records every parent id the service reports as changed.
    val browser = MediaBrowser.Builder(app, token).setListener(object : MediaBrowser.Listener {
      override fun onChildrenChanged(browser: MediaBrowser, parentId: String, itemCount: Int, params: LibraryParams?) {
        changed += parentId
      }
    }).buildAsync().await()
    // Asks for the first page of up to 100 children and keeps only their titles.
    fun children(id: String) = browser.getChildren(id, 0, 100, null).await().value!!.map { it.mediaMetadata.title.toString() }

    // The root id is taken from the service rather than assumed.
    val root = browser.getLibraryRoot(null).await().value!!.mediaId
    assertEquals(listOf("Songs", "Talks"), children(root))
    assertEquals(listOf("One", "Two"), children("songs"))
    // An id found in no category is answered with RESULT_ERROR_BAD_VALUE.
    assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, browser.getItem("nothing").await().resultCode)
    val chosen = browser.getItem("s2").await().value!!
    assertEquals("Two", chosen.mediaMetadata.title)

    // The browser sends back the item it received, so the service must rebuild its uri before it
    // can play.
    browser.setMediaItem(chosen)
    assertTrue(idle { module.getActiveMediaItem()?.getString("title") == "Two" })
    // The url the module reports is the file URI that was given.
    assertEquals(url, module.getActiveMediaItem()!!.getString("url"))

    // The subscription comes first, so the service has a subscriber to notify when the tree
    // changes.
    assertEquals(LibraryResult.RESULT_SUCCESS, browser.subscribe("songs", null).await().resultCode)
    module.setBrowseTree(JavaOnlyArray.of(category("songs", "New songs", item(url, "Three", "id" to "s3"))))
    assertTrue(idle { "songs" in changed })
    assertEquals(listOf("New songs"), children(root))
    assertEquals(listOf("Three"), children("songs"))
    browser.release()
  }
}
