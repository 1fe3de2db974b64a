/* The app's Expo modules, as Expo's autolinking would generate this list. */
package expo.modules

import com.belronia.calllog.CalendarIntentModule
import expo.modules.kotlin.modules.Module

object ExpoModulesPackageList {
  val modulesList: List<Class<out Module>> = listOf(CalendarIntentModule::class.java)
}
