/*
 * Exposes an async "insertEvent" function to JavaScript that opens the device's new-calendar-event
 * screen, prefilled with a title, an optional description and start and end times. It needs an
 * activity in the foreground, and it reports failures by throwing rather than by returning a
 * value.
 */
package com.belronia.calllog

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.CalendarContract
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CalendarIntentModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("CalendarIntent")

        AsyncFunction(
            "insertEvent"
        ) { title: String, description: String?, startTime: Double, endTime: Double ->
            val activity =
                appContext.currentActivity
                    ?: throw IllegalStateException("The app is not in the foreground")
            // Times arrive as JavaScript numbers (Double) and are truncated to Long milliseconds,
            // so 1700000000000.9 becomes 1700000000000.
            val intent =
                Intent(Intent.ACTION_INSERT).apply {
                    data = CalendarContract.Events.CONTENT_URI
                    putExtra(CalendarContract.Events.TITLE, title)
                    // A null description adds no extra at all.
                    if (description != null) {
                        putExtra(CalendarContract.Events.DESCRIPTION, description)
                    }
                    putExtra(
                        CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                        startTime.toLong()
                    )
                    putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.toLong())
                }
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Reached when no installed activity handles ACTION_INSERT on the events URI, so
                // the call fails with this message.
                throw IllegalStateException("No calendar app is installed")
            }
        }
    }
}
