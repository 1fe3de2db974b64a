/*
 * Sets up the application process for React Native. The host is built lazily from the autolinked
 * package list. Startup sets the release level, loads React Native, then calls a_2.b, and
 * configuration changes are forwarded to a_2.c.
 */
package com.belronia.app

import E4.d_2
import S7.a_2
import S7.h_2
import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages
    h_2.b(
        applicationContext,
        packages
    )
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    a_2.c(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()
    // "STABLE" is parsed by name; if valueOf throws IllegalArgumentException, d_2.STABLE is used
    // instead.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      d_2.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      d_2.STABLE
    }
    loadReactNative(this)
    a_2.b(this)
  }

}
