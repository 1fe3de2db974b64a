/*
 * Stand-in for Expo's app context (Expo's modules core cannot run on the JVM): it creates the app's
 * modules for a React context and does JavaScript's part in calling them.
 */
package expo.modules.kotlin

import android.app.Activity
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.modules.Module

class AppContext(private val reactContext: ReactContext, moduleClasses: List<Class<out Module>>) {
  private val definitions =
      moduleClasses
          .map { it.getDeclaredConstructor().newInstance().also { module -> module.appContext = this } }
          .map { it.definition() }
          .associateBy { it.name }

  /** The activity in the foreground, or null when none is. */
  val currentActivity: Activity?
    get() = reactContext.currentActivity

  /**
   * Calls a module's async function as JavaScript does, with its numbers as Double: returns what
   * the promise would resolve with and throws what it would reject with.
   */
  fun callAsyncFunction(moduleName: String, functionName: String, args: List<Any?>): Any? =
      definitions.getValue(moduleName).asyncFunctions.getValue(functionName)(args)
}
