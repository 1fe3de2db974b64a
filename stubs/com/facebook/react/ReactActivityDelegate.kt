/*
 * Stand-in for React Native's activity delegate (React Native's runtime cannot run on the JVM): it
 * shows the root view of the main component, starts the app's React host and tells it which
 * activity is in the foreground. Back goes to JavaScript first, which, with no handler of its own
 * here, asks the activity for the default behaviour.
 */
package com.facebook.react

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout

class ReactRootView(context: Context, val jsModuleName: String?) : FrameLayout(context)

open class ReactActivityDelegate(
    private val activity: ReactActivity,
    private val mainComponentName: String?
) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost!!

  open fun onCreate(savedInstanceState: Bundle?) {
    activity.setContentView(ReactRootView(activity, mainComponentName))
    reactHost.start()
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onPause() = reactHost.onHostPause(activity)

  open fun onBackPressed() = activity.invokeDefaultOnBackPressed()
}
