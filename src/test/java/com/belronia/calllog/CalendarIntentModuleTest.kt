/*
 * Robolectric tests of the CalendarIntent module's insertEvent, called through the Expo app
 * context as JavaScript would call it. Success starts the calendar's new-event screen with the
 * given details, and a null description leaves that extra out. A missing calendar app or a paused
 * activity makes the call throw.
 */
package com.belronia.calllog

import android.content.Intent
import android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME
import android.provider.CalendarContract.EXTRA_EVENT_END_TIME
import android.provider.CalendarContract.Events
import com.belronia.app.MainActivity
import com.belronia.app.MainApplication
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarIntentModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * This must precede expo. Launching the activity starts the React host, whose context is null
   * until then, and its resume makes it the activity that intents are started from.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val expo = app.reactHost.currentReactContext!!.getNativeModule(AppContext::class.java)!!

  /** What JavaScript's `CalendarIntent.insertEvent(...)` does. */
  private fun insertEvent(description: String?) =
      expo.callAsyncFunction("CalendarIntent", "insertEvent", listOf("Call with Asha", description, 1700000000000.9, 1700003600000.0))

  @Test
  fun insertEventOpensTheCalendarsNewEventScreen() {
    insertEvent("Follow up on the quote")

    val intent = shadowOf(activity.get()).nextStartedActivity
    assertEquals(Intent.ACTION_INSERT, intent.action)
    assertEquals(Events.CONTENT_URI, intent.data)
    assertEquals("Call with Asha", intent.getStringExtra(Events.TITLE))
    assertEquals("Follow up on the quote", intent.getStringExtra(Events.DESCRIPTION))
    assertEquals(1700000000000L, intent.getLongExtra(EXTRA_EVENT_BEGIN_TIME, 0))
    assertEquals(1700003600000L, intent.getLongExtra(EXTRA_EVENT_END_TIME, 0))
  }

  @Test
  fun insertEventErrorPaths() {
    insertEvent(null)
    assertFalse(shadowOf(activity.get()).nextStartedActivity.hasExtra(Events.DESCRIPTION))

    // Robolectric now checks that started intents resolve, and nothing here handles the insert
    // intent.
    shadowOf(app).checkActivities(true)
    assertEquals("No calendar app is installed", assertThrows(IllegalStateException::class.java) { insertEvent("x") }.message)

    // Pausing clears the host's current activity. The expected message shows that the foreground
    // check wins over the missing calendar app.
    activity.pause()
    assertEquals("The app is not in the foreground", assertThrows(IllegalStateException::class.java) { insertEvent("x") }.message)
  }
}
