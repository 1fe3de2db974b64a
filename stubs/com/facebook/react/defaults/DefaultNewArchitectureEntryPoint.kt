/*
 * Stand-in for React Native's defaults for the new architecture (React Native's runtime cannot run
 * on the JVM): the release level that the application sets, and the default activity delegate.
 */
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  lateinit var releaseLevel: ReleaseLevel

  val fabricEnabled = true
}

open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    fabricEnabled: Boolean
) : ReactActivityDelegate(activity, mainComponentName)
