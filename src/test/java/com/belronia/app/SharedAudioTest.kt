/*
 * Robolectric tests of how MainActivity and ShareActivity take audio sent with ACTION_SEND. The
 * stream is copied into cache/uploads under a new name, described as JSON in the shared-audio
 * preferences, and announced by a broadcast limited to this package. RecordingProvider plays the
 * sending app, reading each share's name, size and content from the content URI that share()
 * builds. Non-audio types, unopenable streams, this app's own provider and files in its private
 * folder must leave no trace.
 */
package com.belronia.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.belronia.calllog.ShareActivity
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A dialer's or recorder's provider: /<display name or "-">/<size>/<bytes, or "-" for no stream>. */
class RecordingProvider : ContentProvider() {
  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
      MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
        addRow(arrayOf<Any?>(uri.pathSegments[0].takeIf { it != "-" }, uri.pathSegments[1].toLong()))
      }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
    // A null descriptor stands for a sender whose stream can't be opened, and the tests expect
    // such a share to be refused.
    val bytes = uri.pathSegments[2].takeIf { it != "-" } ?: return null
    val file = File.createTempFile("recording", null).apply { writeText(bytes) }
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun getType(uri: Uri) = null
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class SharedAudioTest {
  private val app = RuntimeEnvironment.getApplication()
  private val uploads = File(app.cacheDir, "uploads")
  private val prefs = app.getSharedPreferences(MainActivity.PREFS_SHARED_AUDIO, 0)

  @Before
  fun registerProvider() {
    Robolectric.setupContentProvider(RecordingProvider::class.java, "recordings")
    // The same provider, served as one of this app's own.
    Robolectric.setupContentProvider(RecordingProvider::class.java, "own")
    // Listing the provider under this app's package name is what lets the code under test see
    // shares from "own" as coming from the app itself.
    shadowOf(app.packageManager).addOrUpdateProvider(
        ProviderInfo().apply { authority = "own"; packageName = app.packageName; name = "Own" })
  }

  private fun share(name: String, size: Long, bytes: String, type: String = "audio/mp4", authority: String = "recordings") =
      Intent(Intent.ACTION_SEND)
          .setType(type)
          .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://$authority/$name/$size/$bytes"))

  private fun broadcasts() =
      shadowOf(app).broadcastIntents.filter { it.action == MainActivity.ACTION_SHARED_AUDIO_BROADCAST }

  private fun record(key: String) = JSONObject(prefs.getString(key, null)!!)

  private fun assertCopied(record: JSONObject, originalName: String, bytes: String, mime: String) {
    val file = File(uploads, record.getString("fileName"))
    // Copies are named shared-<sharedAt>-<cleaned name>. \Q and \E make the dots and parentheses
    // in the name match literally.
    assertTrue(file.name.matches(Regex("shared-${record.getLong("sharedAt")}-\\Q$originalName\\E")))
    assertArrayEquals(bytes.toByteArray(), file.readBytes())
    assertEquals(Uri.fromFile(file).toString(), record.getString("fileUri"))
    assertEquals(mime, record.getString("mimeType"))
  }

  @Test
  fun mainActivityCopiesSharesAtLaunchAndOnNewIntent() {
    val controller = Robolectric.buildActivity(MainActivity::class.java, share("Call 01 (2).m4a", 5, "hello")).setup()
    // A second share delivered to the running activity must also give its own record and
    // broadcast.
    controller.newIntent(share("second.ogg", 3, "abc", "application/ogg"))

    val payloads = broadcasts().map {
      assertEquals(app.packageName, it.`package`)
      JSONObject(it.getStringExtra("payload")!!)
    }
    assertEquals(2, payloads.size)
    // MainActivity stores each record under its fileName, and the broadcast payload must equal
    // that stored JSON.
    val first = record(payloads[0].getString("fileName"))
    assertEquals(payloads[0].toString(), first.toString())
    // Spaces and parentheses become underscores, so "Call 01 (2).m4a" gives "Call_01__2_.m4a". The
    // originalFileName field keeps the name as sent.
    assertCopied(first, "Call_01__2_.m4a", "hello", "audio/mp4")
    assertEquals("Call 01 (2).m4a", first.getString("originalFileName"))
    assertEquals(5, first.getLong("sizeBytes"))
    assertCopied(record(payloads[1].getString("fileName")), "second.ogg", "abc", "application/ogg")
  }

  @Test
  fun shareActivityCopiesThenBringsUpTheLauncherOnlyOnAFreshLaunch() {
    val controller = Robolectric.buildActivity(ShareActivity::class.java, share("memo.amr", 4, "amr!", "audio/amr")).create()

    val record = record(prefs.all.keys.single())
    // ShareActivity keys its record as share_<sharedAt>, not by file name, and its broadcast
    // carries no extras.
    assertEquals("share_${record.getLong("sharedAt")}", prefs.all.keys.single())
    assertCopied(record, "memo.amr", "amr!", "audio/amr")
    assertNull(broadcasts().single().extras)
    val launcher = shadowOf(controller.get()).nextStartedActivity
    assertEquals(MainActivity::class.java.name, launcher.component!!.className)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP, launcher.flags)
    assertTrue(controller.get().isFinishing)

    // A later share is still stored, giving two entries, but MainActivity is not started again.
    controller.newIntent(share("again.wav", 2, "ok", "audio/wav"))
    assertEquals(2, prefs.all.size)
    assertNull(shadowOf(controller.get()).nextStartedActivity)
  }

  private fun shareInto(activity: Class<out Activity>, intent: Intent) {
    // commit() writes synchronously, so each case starts with cleared preferences, no copies and
    // no recorded broadcasts.
    prefs.edit().clear().commit()
    uploads.deleteRecursively()
    shadowOf(app).clearBroadcastIntents()
    Robolectric.buildActivity(activity, intent).create()
  }

  @Test
  fun bothActivitiesNameSizeAndFilterShares() {
    for (activity in listOf(MainActivity::class.java, ShareActivity::class.java)) {
      shareInto(activity, share("-", 0, "twelve bytes", "audio/3gpp"))
      val record = record(prefs.all.keys.single())
      // A nameless share becomes google_dialer_share_<sharedAt>.3gp, with the extension following
      // audio/3gpp. The \1 back-reference requires both numbers to match.
      assertTrue(record.getString("fileName").matches(Regex("shared-(\\d+)-google_dialer_share_\\1\\.3gp")))
      // The provider reports size 0, so the size must come from the bytes copied: "twelve bytes"
      // is 12.
      assertEquals(12, record.getLong("sizeBytes"))

      // Not audio, no stream, this app's own provider, and a file in its private folder.
      val privateFile = Uri.fromFile(File(app.filesDir, "notes.m4a").apply { writeText("private") })
      // These are refused in turn: a text/plain share, a stream that won't open, a stream from the
      // app's own provider, and a file URI into filesDir.
      for (refused in listOf(share("a.txt", 1, "x", "text/plain"), share("a.m4a", 1, "-"),
          share("own.m4a", 3, "own", authority = "own"), share("-", 0, "x").putExtra(Intent.EXTRA_STREAM, privateFile))) {
        shareInto(activity, refused)
        assertTrue(prefs.all.isEmpty())
        // The uploads folder may exist, but it must hold nothing.
        assertFalse(uploads.exists() && uploads.list()!!.isNotEmpty())
        assertTrue(broadcasts().isEmpty())
      }
    }
  }
}
