/* The app's React packages, as React Native's autolinking would generate this list. */
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage

class PackageList(application: Application) {
  val packages: List<ReactPackage> = listOf(ExpoModulesPackage())
}
