/*
 * Provides the Robolectric host that every test shares. startHost builds a React context on a
 * mocked CatalystInstance whose RCTDeviceEventEmitter records into events. It also creates the
 * module through TrackPlayerPackage and starts a local HTTP server. setupPlayer binds the service
 * so MediaControllers can reach it, and idle drives the main looper while real threads run.
 * stopHost tears all of this down after each test.
 */
package com.norrivo.trackplayer

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.eq
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the React Native host, which cannot run on a desktop JVM; Robolectric is the Android
 * host. React Native's native maps are replaced by its Java-only ones (Arguments is mocked to answer
 * them), a mocked CatalystInstance makes the React context active, and a recording
 * RCTDeviceEventEmitter stands for the JS runtime. Everything else is the project's own code: the
 * module comes from TrackPlayerPackage and reaches the real service through a MediaController.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  val app = RuntimeEnvironment.getApplication()

  /** What the JS runtime received: event name and payload. */
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()
  lateinit var context: BridgeReactContext
  lateinit var module: TrackPlayerModule
  /**
   * Built lazily, so a test that never calls setupPlayer creates it only when stopHost destroys
   * it.
   */
  val service by lazy { Robolectric.buildService(TrackPlayerPlaybackService::class.java).create() }
  /**
   * Port 0 lets the system pick a free port, which is read back from server.address.
   */
  val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  /** Requests that reached the local server: path, headers, body. */
  val requests = CopyOnWriteArrayList<Triple<String, Map<String, String>, String>>()
  private lateinit var arguments: MockedStatic<Arguments>

  @Before
  fun startHost() {
    // Arguments normally builds native maps; the static mock answers with Java-only ones and must
    // be closed after the test to undo it.
    arguments = Mockito.mockStatic(Arguments::class.java)
    arguments.`when`<Any> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    arguments.`when`<Any> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
    val queues = Mockito.mock(ReactQueueConfiguration::class.java)
    val thread = Mockito.mock(MessageQueueThread::class.java)
    // Every queue lookup returns the same mocked thread.
    Mockito.`when`(queues.uiQueueThread).thenReturn(thread)
    Mockito.`when`(queues.nativeModulesQueueThread).thenReturn(thread)
    Mockito.`when`(queues.jsQueueThread).thenReturn(thread)
    val instance = Mockito.mock(CatalystInstance::class.java)
    Mockito.`when`(instance.reactQueueConfiguration).thenReturn(queues)
    val emitter = RCTDeviceEventEmitter { name, data -> events += name to data }
    // Mockito's eq returns null in Kotlin, so the elvis supplies a non-null argument while the
    // matcher stays registered.
    Mockito.`when`(instance.getJSModule(eq(RCTDeviceEventEmitter::class.java) ?: RCTDeviceEventEmitter::class.java)).thenReturn(emitter)
    context = BridgeReactContext(app).apply { initializeWithInstance(instance) }
    // The app is in the foreground, so events go to the live emitter.
    context.onHostResume(null)
    // The broker keeps static state between tests, so it is reset before the module exists.
    EventBroker.resetForTesting()
    module = TrackPlayerPackage().createNativeModules(context).single() as TrackPlayerModule
    module.initialize()
    server.start()
  }

  @After
  fun stopHost() {
    module.destroy()
    service.destroy()
    server.stop(0)
    arguments.close()
  }

  /** Starts the service, binds it for MediaControllers, and sets the player up through the module. */
  fun setupPlayer(options: JavaOnlyMap = JavaOnlyMap()) {
    // The binder returned for SERVICE_INTERFACE is the session's, and Robolectric hands it to any
    // bindService for the service's component.
    val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackPlayerPlaybackService::class.java), binder)
    module.setupPlayer(options)
    // Gives the controller 300 ms to connect before the test goes on.
    idle(300)
  }

  /** Runs the main looper in 10 ms steps, giving the player's threads real time, until [done] or [ms]. */
  fun idle(ms: Long = 10_000, done: () -> Boolean = { false }): Boolean {
    // The default of 10000 ms gives 1000 steps. Each step advances the looper 10 ms and sleeps 2
    // ms of real time.
    repeat((ms / 10).toInt()) {
      if (done()) return true
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(2)
    }
    return done()
  }

  /** Serves [bytes] at [path] on 127.0.0.1, recording each request; the url to it. */
  fun serve(path: String, bytes: ByteArray, status: Int = 200): String {
    server.createContext(path) { exchange ->
      val headers = exchange.requestHeaders.mapValues { it.value.first() }
      requests += Triple(path, headers, exchange.requestBody.readBytes().decodeToString())
      // An empty body is sent with length -1, which the JDK server takes as no body; 0 would mean
      // chunked.
      exchange.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
      exchange.responseBody.use { it.write(bytes) }
    }
    return "http://127.0.0.1:${server.address.port}$path"
  }

  /** A JS item map, as the bridge would hand it over. */
  fun item(url: Any, title: String, vararg more: Pair<String, Any>) =
    JavaOnlyMap.of("url", url, "title", title, *more.flatMap { it.toList() }.toTypedArray())

  fun items(vararg maps: JavaOnlyMap) = JavaOnlyArray.from(maps.toList())

  fun titles() = module.getQueue().toArrayList().map { (it as JavaOnlyMap).getString("title") }

  /** A silent 16-bit mono PCM WAV: it plays without codecs. */
  fun wav(seconds: Double, rate: Int = 8000): ByteArray {
    // Example: 1.0 second at 8000 Hz is 8000 samples of 2 bytes, which is 16000 bytes of data.
    val data = (seconds * rate).toInt() * 2
    // The 44-byte RIFF header follows the WAV layout: chunk size 36 + data, PCM format 1, one
    // channel, the rate, byte rate rate * 2, block align 2 and 16 bits.
    return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
      .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
      .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
      .put("data".toByteArray()).putInt(data).array()
  }

  /**
   * toURI gives a file: URI, whose scheme keeps resolveAssetUrl from changing it.
   */
  fun wavFile(name: String, seconds: Double) =
    File(app.cacheDir, name).apply { writeBytes(wav(seconds)) }.toURI().toString()
}
