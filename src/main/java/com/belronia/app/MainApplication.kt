/*
 * Sets up the application process for React Native. The host is built lazily from the autolinked
 * package list. Startup sets the release level, loads React Native, then calls
 * ApplicationLifecycleDispatcher.onApplicationCreate, and configuration changes are forwarded to
 * ApplicationLifecycleDispatcher.onConfigurationChanged.
 */
package com.belronia.app

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages
    ExpoReactHostFactory.getDefaultReactHost(
        applicationContext,
        packages
    )
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()
    // "STABLE" is parsed by name; if valueOf throws IllegalArgumentException, ReleaseLevel.STABLE
    // is used instead.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

}
