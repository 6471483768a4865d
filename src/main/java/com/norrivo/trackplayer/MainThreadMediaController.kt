/*
 * Moves every use of one MediaController onto the main looper. set stores the controller; run
 * fires a block there without waiting; sync runs a block there and blocks the caller until it has
 * the result. A block gets the controller that is current when it runs, which is null before set
 * or after set(null).
 */
package com.norrivo.trackplayer

import android.os.Handler
import android.os.Looper
import androidx.media3.session.MediaController
import java.util.concurrent.FutureTask

/**
 * A MediaController may only be used on the thread it was built on (the main thread), while the
 * bridge calls the module from its own threads. Every use goes through here.
 */
class MainThreadMediaController {
  private val handler = Handler(Looper.getMainLooper())

  // Only read and written on the main thread.
  private var controller: MediaController? = null

  fun set(mediaController: MediaController?) {
    controller = mediaController
  }

  /** Does the block on the main thread: at once when already there, else posted. */
  fun run(block: (MediaController?) -> Unit) {
    // A posted block reads controller only when it runs, so it sees any set made in between.
    if (Looper.myLooper() == Looper.getMainLooper()) block(controller) else handler.post { block(controller) }
  }

  /** Does the block on the main thread and hands its value back to the calling thread. */
  fun <T> sync(block: (MediaController?) -> T): T {
    if (Looper.myLooper() == Looper.getMainLooper()) return block(controller)
    val task = FutureTask { block(controller) }
    handler.post(task)
    // get blocks this thread until the main looper runs the task; an exception thrown in the block
    // comes back wrapped by FutureTask.get.
    return task.get()
  }
}
