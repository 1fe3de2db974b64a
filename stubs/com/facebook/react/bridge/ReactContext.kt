/*
 * Stand-in for React Native's bridge types (React Native's runtime cannot run on the JVM): the React
 * context with the native modules that the linked packages made, and the maps handed to JavaScript.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.ReactHost
import org.json.JSONObject

class ReactContext(base: Context, private val host: ReactHost) : ContextWrapper(base) {
  internal val nativeModules = mutableListOf<Any>()

  val currentActivity: Activity?
    get() = host.currentActivity

  fun <T> getNativeModule(moduleClass: Class<T>): T? =
      moduleClass.cast(nativeModules.firstOrNull(moduleClass::isInstance))
}

object Arguments {
  fun createMap() = WritableMap()
}

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putString(key: String, value: String?) {
    values[key] = value
  }

  override fun toString() = JSONObject(values as Map<*, *>).toString()
}
