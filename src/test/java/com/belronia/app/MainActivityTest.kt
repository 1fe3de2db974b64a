/*
 * Robolectric tests of the app's start-up. The application readies React Native but starts no
 * React context. The launcher activity shows the "main" component and becomes the host's current
 * activity. Back behaves differently by SDK level. Each test launches through the package's launch
 * intent, so the manifest's launcher entry must lead to MainActivity.
 */
package com.belronia.app

import android.content.Intent
import android.os.Build
import android.view.ViewGroup
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactRootView
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  /**
   * setup() runs create, start and resume. Resume reports the activity to the React host through
   * its delegate, which the current-activity assertion depends on.
   */
  private fun launch() =
      Robolectric.buildActivity(
              MainActivity::class.java,
              app.packageManager.getLaunchIntentForPackage(app.packageName))
          .setup()

  @Test
  fun applicationStartsReactNative() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(ReactNativeApplicationEntryPoint.isLoaded)
    // No activity has run yet, and only an activity's delegate starts the host, so there is no
    // context.
    assertNull(app.reactHost.currentReactContext)
  }

  @Test
  fun launcherHostsTheMainComponent() {
    val activity = launch().get()

    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    assertEquals("main", (root as ReactRootView).jsModuleName)
    assertNull(activity.actionBar)
    assertSame(activity, app.reactHost.currentReactContext!!.currentActivity)
  }

  @Test
  fun backFinishesOnSAndMovesTaskToBackOnR() {
    val onS = launch().get()
    onS.onBackPressed()
    assertTrue(onS.isFinishing)
    assertFalse(shadowOf(onS).isTaskMovedToBack)

    // With SDK_INT forced to R, the same back press must keep the activity and move its task to
    // the back instead.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val onR = launch().get()
    onR.onBackPressed()
    assertFalse(onR.isFinishing)
    assertTrue(shadowOf(onR).isTaskMovedToBack)
  }
}
