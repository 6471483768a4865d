/*
 * Gives React Native its one native module, built on the app's React context, and no view
 * managers.
 */
package com.norrivo.trackplayer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** What a React Native app registers to get the TrackPlayer module; the service comes from the manifest. */
class TrackPlayerPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(TrackPlayerModule(reactContext))

  /**
   * The module draws nothing, so it registers no views.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
