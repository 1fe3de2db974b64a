/*
 * Stand-in for Expo's modules core (built by Gradle and CMake against React Native's native
 * runtime, so it cannot run on the JVM): the React package that gives the app's Expo modules an
 * app context, the host factory, and the activity delegate wrapper. ApplicationLifecycleDispatcher
 * has nothing to forward: no linked Expo package listens to the application's lifecycle.
 */
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactContext): List<Any> =
      listOf(AppContext(reactContext, ExpoModulesPackageList.modulesList))
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>) =
      ReactHost(context, packageList)
}

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) = Unit

  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, null) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onBackPressed() = delegate.onBackPressed()
}
