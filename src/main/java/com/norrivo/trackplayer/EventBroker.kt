package com.norrivo.trackplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.norrivo.trackplayer.extensions.writableMapOf
import com.norrivo.trackplayer.models.EmitEvent
import com.norrivo.trackplayer.models.EmitEventType
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * All mutable state below is read and written under `lock`. drain() always runs on the main
 * looper, so deliveries are serialized there and never happen under the lock.
 */
internal object EventBroker {
    /**
     * With at most 64 parked events, adding a 65th evicts the oldest. The TTL is 5 × 60 × 1000 =
     * 300000 ms.
     */
    private const val BACKLOG_CAP = 64
    private const val BACKLOG_TTL_MS = 5 * 60 * 1000L

    /**
     * Headless-task name. Must match the AppRegistry.registerHeadlessTask key on the JS side.
     */
    internal const val TASK_NAME = "TrackPlayerServiceBridge"

    /** Per-event ceiling for the JS task to finish. */
    internal const val TASK_TIMEOUT_MS = 5_000L

    private val lock = Any()
    private val queue = ArrayDeque<PendingEvent>()
    private val backlog = ArrayDeque<PendingEvent>()
    /**
     * True while a drain is posted or running, so at most one drain is queued on the main handler
     * at a time.
     */
    private var drainScheduled = false
    private var instanceListenerHost: ReactHost? = null
    private var instanceListener: ReactInstanceEventListener? = null
    private var appContext: Context? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var mainHandler = Handler(Looper.getMainLooper())

    /**
     * In-flight headless task ids, by headless task context. A task is removed on finish;
     * the wake lock is released only when every task for its context has finished, so
     * concurrent tasks never release the lock out from under one another. The map is weak on
     * the context.
     */
    private val headlessTaskRecords =
        WeakHashMap<HeadlessJsTaskContext, HeadlessTaskRecord>()

    private class HeadlessTaskRecord(
        val activeTaskIds: MutableSet<Int>,
        val listener: HeadlessJsTaskEventListener,
    )

    private var attachedContext: WeakReference<ReactApplicationContext>? = null

    // Seam so tests can exercise the headless-task path without a fully wired React Native
    // runtime. Production code never reassigns it.
    internal var headlessTaskStarter: (HeadlessJsTaskContext, HeadlessJsTaskConfig) -> Int =
        { ctx, config -> ctx.startTask(config) }

    fun submit(applicationContext: Context, event: EmitEvent) {
        val shouldSchedule: Boolean
        synchronized(lock) {
            // This is the only place appContext is set. Until a first submit, the wake lock and
            // React-host lookups have no context to work with.
            appContext = applicationContext.applicationContext
            queue.addLast(PendingEvent(event, nowMs()))
            shouldSchedule = !drainScheduled
            if (shouldSchedule) drainScheduled = true
        }
        if (shouldSchedule) {
            mainHandler.post(::drain)
        }
    }

    private fun drain() {
        var replayed = false
        while (true) {
            // A context without an active React instance is treated as absent, so the event is
            // parked instead of emitted.
            var reactContext = currentReactContext()
            if (reactContext?.hasActiveReactInstance() != true) {
                reactContext = null
            }

            val event = synchronized(lock) {
                // Parked events are replayed only once a context exists, and at most once per
                // drain, so an event that fails again waits for the next drain instead of looping.
                // Entries older than the TTL are dropped, and the rest are prepended in their
                // original order so they go out before newer events.
                if (reactContext != null && !replayed) {
                    replayed = true
                    val cutoff = nowMs() - BACKLOG_TTL_MS
                    val live = backlog.filterTo(ArrayList()) { it.enqueuedAtMs >= cutoff }
                    backlog.clear()
                    queue.addAll(0, live)
                }
                val next = queue.removeFirstOrNull()
                // The flag is cleared in the same locked step that finds the queue empty. A submit
                // racing right after sees false and posts a fresh drain, so no event is stranded.
                if (next == null) drainScheduled = false
                next
            } ?: return

            // Delivery happens outside the lock because emitting or starting a task can call back
            // into the broker.
            deliver(event, reactContext)
        }
    }

    private fun deliver(pending: PendingEvent, reactContext: ReactApplicationContext?) {
        if (reactContext == null) {
            toBacklog(pending)
            return
        }

        // A resumed app gets the event on the live emitter. Any other state goes through a
        // headless JS task.
        if (reactContext.lifecycleState == LifecycleState.RESUMED) {
            emitDirect(reactContext, pending.event)
        } else {
            startHeadlessTask(reactContext, pending)
        }
    }

    private fun emitDirect(reactContext: ReactContext, event: EmitEvent) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event.type.value, writableMapOf(*event.pairs()))
    }

    private fun startHeadlessTask(reactContext: ReactContext, pending: PendingEvent) {
        val taskData = writableMapOf(
            "event" to pending.event.type.value,
            "payload" to writableMapOf(*pending.event.pairs()),
        )
        // Acquire the wake lock first; finishHeadlessTask releases it once the task reports back.
        acquireWakeLock()

        try {
            val headlessContext = HeadlessJsTaskContext.getInstance(reactContext)
            val record: HeadlessTaskRecord
            val needsRegistration: Boolean
            // Each headless context gets one record and one listener. Later tasks reuse them, so
            // finish callbacks are never doubled.
            synchronized(lock) {
                val existing = headlessTaskRecords[headlessContext]
                if (existing != null) {
                    record = existing
                    needsRegistration = false
                } else {
                    val ids = mutableSetOf<Int>()
                    val listener = object : HeadlessJsTaskEventListener {
                        override fun onHeadlessJsTaskStart(taskId: Int) = Unit

                        override fun onHeadlessJsTaskFinish(taskId: Int) {
                            finishHeadlessTask(ids, taskId)
                        }
                    }
                    record = HeadlessTaskRecord(ids, listener)
                    headlessTaskRecords[headlessContext] = record
                    needsRegistration = true
                }
            }
            // The listener is added outside the lock, after the record is visible in the map.
            if (needsRegistration) {
                headlessContext.addTaskEventListener(record.listener)
            }
            val taskId = headlessTaskStarter(
                headlessContext,
                HeadlessJsTaskConfig(TASK_NAME, taskData, TASK_TIMEOUT_MS, true),
            )
            // Record the in-flight task so a later finish receipt can release the lock.
            synchronized(lock) { record.activeTaskIds.add(taskId) }
            // No release here: the wake lock is released by finishHeadlessTask once every
            // task has finished.
        } catch (e: IllegalStateException) {
            // The headless task could not be started. Park the event for later replay
            // instead of crashing.
            toBacklog(pending)
            // Balance the acquireWakeLock() above: onTaskFinish will never fire for a task that
            // never started.
            releaseWakeLockIfIdle()
        }
    }

    private fun toBacklog(pending: PendingEvent) {
        // Remote-command events mean "perform this action right now". Replaying one minutes
        // later would act on a playback state that may no longer exist. Drop them loudly.
        if (pending.event.type.value.startsWith("event.remote-")) {
            Log.w(
                "TrackPlayer",
                "Dropping ${pending.event.type.value}: no React context; " +
                    "stale remote commands are never replayed.",
            )
            return
        }

        synchronized(lock) {
            if (pending.event.type == EmitEventType.PLAYBACK_PROGRESS_UPDATED) {
                backlog.removeAll { it.event.type == EmitEventType.PLAYBACK_PROGRESS_UPDATED }
            }
            backlog.addLast(pending)
            while (backlog.size > BACKLOG_CAP) {
                backlog.removeFirst()
            }
        }

        // Parking an event arms a one-shot hook that schedules a drain when React comes up.
        listenForReactContext()
    }

    private fun listenForReactContext() {
        // This does nothing unless the application is a ReactApplication with a non-null
        // reactHost.
        val reactApplication = appContext as? ReactApplication ?: return
        val reactHost = reactApplication.reactHost ?: return

        val listener: ReactInstanceEventListener
        synchronized(lock) {
            // Only one listener is kept per host, so repeated parking never stacks registrations.
            if (instanceListenerHost === reactHost) return
            instanceListenerHost = reactHost
            listener = object : ReactInstanceEventListener {
                override fun onReactContextInitialized(context: ReactContext) {
                    // The listener unregisters itself before scheduling the drain, so it fires at
                    // most once.
                    stopListeningForReactContext(reactHost, this)
                    scheduleDrain()
                }
            }
            instanceListener = listener
        }

        // If the method can't be found or called reflectively, the bookkeeping is cleared so a
        // later parked event can try again.
        if (!addReactInstanceEventListener(reactHost, listener)) {
            clearInstanceListener(reactHost, listener)
            return
        }

        // The context may have appeared between the earlier checks and this registration.
        // Rechecking avoids waiting for an initialization callback that has already happened.
        if (currentReactContext() != null) {
            stopListeningForReactContext(reactHost, listener)
            scheduleDrain()
        }
    }

    /**
     * Records the attached ReactApplicationContext and wakes the drain directly, so parked
     * events don't wait on ReactHost's internal timing. [listenForReactContext]'s
     * onReactContextInitialized hook stays as a backup path.
     */
    fun onReactContextAvailable(context: ReactApplicationContext) {
        val pending: Pair<ReactHost, ReactInstanceEventListener>?
        synchronized(lock) {
            attachedContext = WeakReference(context)
            val host = instanceListenerHost
            val listener = instanceListener
            // The host and listener are snapshotted under the lock and removed outside it,
            // matching the other reflective calls.
            pending = if (host != null && listener != null) host to listener else null
        }
        if (pending != null) {
            stopListeningForReactContext(pending.first, pending.second)
        }
        scheduleDrain()
    }

    private fun scheduleDrain() {
        val shouldSchedule: Boolean
        synchronized(lock) {
            shouldSchedule = !drainScheduled
            if (shouldSchedule) drainScheduled = true
        }
        if (shouldSchedule) {
            mainHandler.post(::drain)
        }
    }

    private fun stopListeningForReactContext(reactHost: ReactHost, listener: ReactInstanceEventListener) {
        removeReactInstanceEventListener(reactHost, listener)
        clearInstanceListener(reactHost, listener)
    }

    private fun clearInstanceListener(reactHost: ReactHost, listener: ReactInstanceEventListener) {
        synchronized(lock) {
            // The identity check keeps a stale listener from clearing a newer registration.
            if (instanceListenerHost === reactHost && instanceListener === listener) {
                instanceListenerHost = null
                instanceListener = null
            }
        }
    }

    /**
     * This looks the method up by name at runtime. Any ReflectiveOperationException, including an
     * exception thrown by the method itself, yields false.
     */
    private fun addReactInstanceEventListener(
        reactHost: ReactHost,
        listener: ReactInstanceEventListener,
    ): Boolean =
        try {
            reactHost
                .javaClass
                .getMethod(
                    "addReactInstanceEventListener",
                    ReactInstanceEventListener::class.java,
                ).invoke(reactHost, listener)
            true
        } catch (ignored: ReflectiveOperationException) {
            false
        }

    private fun removeReactInstanceEventListener(
        reactHost: ReactHost,
        listener: ReactInstanceEventListener,
    ) {
        try {
            reactHost
                .javaClass
                .getMethod(
                    "removeReactInstanceEventListener",
                    ReactInstanceEventListener::class.java,
                ).invoke(reactHost, listener)
        } catch (ignored: ReflectiveOperationException) {
        }
    }

    private fun acquireWakeLock() {
        synchronized(lock) {
            // If no event was ever submitted, no wake lock is acquired.
            val context = appContext ?: return
            val partialWakeLock = wakeLock ?: (
                context.getSystemService(Context.POWER_SERVICE) as PowerManager
                )
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "trackplayer:EventBroker")
                .also {
                    // The lock is not reference-counted, so one release() drops every acquisition.
                    // Each acquire restarts the 6000 ms timeout.
                    it.setReferenceCounted(false)
                    wakeLock = it
                }
            // Upper bound the lock only as a safety net against a malformed task that never
            // reports back. It is NOT the normal release path: a well-formed headless task that
            // finishes before this expires releases the lock earlier via finishHeadlessTask. Kept
            // just above TASK_TIMEOUT_MS so the real onTaskFinish release claims it.
            partialWakeLock.acquire(TASK_TIMEOUT_MS + 1_000L)
        }
    }

    /**
     * Release the wake lock only when no headless task is in flight, so a later event never
     * runs with no lock held. Checked at task finish and at a failed start. Lock-guarded for
     * the cross-thread / reentrant iteration.
     */
    private fun releaseWakeLockIfIdle() {
        synchronized(lock) {
            // The lock is released only if no record in any context still has an in-flight task
            // id.
            if (headlessTaskRecords.values.none { it.activeTaskIds.isNotEmpty() }) {
                if (wakeLock?.isHeld == true) wakeLock?.release()
            }
        }
    }

    /**
     * Reap a finished task from its record and release the lock if none remain in flight.
     * Lock-guarded like every other teardown point.
     */
    private fun finishHeadlessTask(activeTaskIds: MutableSet<Int>, taskId: Int) {
        // Only a recorded id triggers the idle check. Unknown or repeated finish ids change
        // nothing.
        val removed = synchronized(lock) { activeTaskIds.remove(taskId) }
        if (removed) releaseWakeLockIfIdle()
    }

    /**
     * Test-only seam: drive the registered onTaskFinish listener the way the framework would,
     * without synthesizing a fake background-JS lifecycle. No-ops if no task is recorded for
     * the given context.
     */
    internal fun finishHeadlessTaskForTesting(
        headlessContext: HeadlessJsTaskContext,
        taskId: Int,
    ) {
        // Snapshot under the lock, then invoke the listener outside it.
        val listener = synchronized(lock) { headlessTaskRecords[headlessContext]?.listener }
        listener?.onHeadlessJsTaskFinish(taskId)
    }

    /**
     * The host's current context is preferred. The weakly held attached context is used only while
     * its instance is active.
     */
    private fun currentReactContext(): ReactApplicationContext? {
        val hostContext = (appContext as? ReactApplication)
            ?.reactHost
            ?.currentReactContext
            as? ReactApplicationContext
        if (hostContext != null) return hostContext
        val attached = synchronized(lock) { attachedContext?.get() }
        return attached?.takeIf { it.hasActiveReactInstance() }
    }

    /**
     * This clock is monotonic and counts deep sleep, so backlog ages survive wall-clock changes
     * and device sleep.
     */
    private fun nowMs(): Long = SystemClock.elapsedRealtime()

    /**
     * Restores the broker's initial state between tests.
     */
    internal fun resetForTesting() {
        synchronized(lock) {
            queue.clear()
            backlog.clear()
            drainScheduled = false
            instanceListenerHost = null
            instanceListener = null
            attachedContext = null
            appContext = null
            wakeLock = null
            headlessTaskRecords.clear()
            // This restores the default starter, so a replacement from one test doesn't leak into
            // the next.
            headlessTaskStarter = { ctx, config -> ctx.startTask(config) }
        }
        mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * enqueuedAtMs is on the nowMs() clock and is compared only against BACKLOG_TTL_MS.
     */
    private class PendingEvent(
        val event: EmitEvent,
        val enqueuedAtMs: Long,
    )
}
