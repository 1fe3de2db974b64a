/*
 * Stand-in for React Native's application side (React Native's runtime is Android-native code that
 * cannot run on the JVM): the application's host, the packages it links, and loading React Native.
 * The host's start creates the React context that running the JavaScript bundle would give.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.ReactContext

interface ReactApplication {
  val reactHost: ReactHost?
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactContext): List<Any>
}

interface ReactInstanceEventListener {
  fun onReactContextInitialized(context: ReactContext)
}

object ReactNativeApplicationEntryPoint {
  var isLoaded = false
    private set

  fun loadReactNative(context: Context) {
    isLoaded = true
  }
}

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  private val listeners = mutableListOf<ReactInstanceEventListener>()

  var currentReactContext: ReactContext? = null
    private set

  /** The activity in the foreground, as the activity's delegate reports it. */
  var currentActivity: Activity? = null
    private set

  fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners += listener
  }

  fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners -= listener
  }

  /** Creates the React context once; listeners hear of it on the main thread. */
  fun start() {
    if (currentReactContext != null) return
    check(ReactNativeApplicationEntryPoint.isLoaded) { "React Native is not loaded" }
    val reactContext = ReactContext(context, this)
    packages.forEach { reactContext.nativeModules.addAll(it.createNativeModules(reactContext)) }
    currentReactContext = reactContext
    Log.i("ReactHost", "React context started with ${packages.size} package(s)")
    Handler(Looper.getMainLooper()).post {
      listeners.toList().forEach { it.onReactContextInitialized(reactContext) }
    }
  }

  fun onHostResume(activity: Activity) {
    currentActivity = activity
  }

  fun onHostPause(activity: Activity) {
    if (currentActivity === activity) currentActivity = null
  }
}
