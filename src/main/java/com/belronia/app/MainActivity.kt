/*
 * Receives audio shared into the app through ACTION_SEND, both at launch and on later intents,
 * copies it into cache, and announces it to the rest of the app. handleIncomingShare filters the
 * intent and pulls out the stream URI. processSharedAudioUri then reads the file's name and size,
 * picks an extension, and copies the bytes to cache/uploads. It writes a JSON record to the shared
 * preferences file and broadcasts the same JSON to this package only. The activity also hosts the
 * React root component "main" and changes back behavior on older Android versions.
 */
package com.belronia.app

import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.content.IntentCompat
import com.belronia.calllog.pointsAtOwnData
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  companion object {
    private const val TAG = "MainActivity"
    /**
     * Preferences file holding one JSON record per captured file, keyed by the cached file's name;
     * receivers of ACTION_SHARED_AUDIO_BROADCAST get the same JSON under the "payload" extra.
     */
    const val PREFS_SHARED_AUDIO = "vaada_shared_audio"
    const val ACTION_SHARED_AUDIO_BROADCAST = "com.belronia.app.SHARED_AUDIO_RECEIVED"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set the theme to AppTheme BEFORE onCreate.
    setTheme(R.style.AppTheme);
    // The saved state is not handed to the superclass, so a recreated activity starts without it.
    super.onCreate(null)

    // Intercept audio shares invoked immediately upon launch
    handleIncomingShare(intent)
  }

  override fun onNewIntent(intent: android.content.Intent) {
    super.onNewIntent(intent)
    // setIntent makes later getIntent calls return this share rather than the launch intent.
    setIntent(intent)

    // Intercept audio shares while app is active in the background or already focused
    handleIncomingShare(intent)
  }

  private fun handleIncomingShare(intent: android.content.Intent?) {
    if (intent?.action == android.content.Intent.ACTION_SEND) {
      val isAudio = intent.type?.startsWith("audio/") == true ||
                    intent.type == "application/ogg" ||
                    intent.type == "application/octet-stream"

      if (isAudio) {
        // API 33 and later use the typed lookup through IntentCompat.getParcelableExtra; older
        // versions use the deprecated untyped lookup.
        val uri = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
          IntentCompat.getParcelableExtra(intent, android.content.Intent.EXTRA_STREAM, android.net.Uri::class.java)
        } else {
          @Suppress("DEPRECATION")
          intent.getParcelableExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)
        }

        if (uri != null) {
          processSharedAudioUri(uri, intent.type)
        }
      }
    }
  }

  private fun processSharedAudioUri(uri: android.net.Uri, sourceMime: String?) {
    try {
      if (pointsAtOwnData(uri)) {
        Log.w(TAG, "Refusing shared Uri that points at this app's own data: $uri")
        return
      }

      val resolver = contentResolver
      // The intent type wins, then the provider's type, then audio/mp4; shares arriving from
      // handleIncomingShare always carry a non-null type.
      val mime = sourceMime ?: resolver.getType(uri) ?: "audio/mp4"
      
      // Get original display name and file size metadata
      var originalFileName: String? = null
      var fileSize: Long = 0L
      // Metadata is best effort: a failed query is only logged and leaves the name null and the
      // size 0, and later steps fall back from both.
      try {
        val cursor = resolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE), null, null, null)
        cursor?.use {
          if (it.moveToFirst()) {
            val nameIdx = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (nameIdx >= 0) {
              originalFileName = it.getString(nameIdx)
            }
            val sizeIdx = it.getColumnIndex(android.provider.OpenableColumns.SIZE)
            if (sizeIdx >= 0) {
              fileSize = it.getLong(sizeIdx)
            }
          }
        }
      } catch (e: Exception) {
        Log.w(TAG, "Failed to query OpenableColumns: ${e.message}")
      }

      // The original name's last suffix wins, e.g. "rec.final.ogg" gives "ogg"; otherwise the MIME
      // substrings are tested in order, so "audio/amr" gives "amr", "audio/3gpp" gives "3gp",
      // "audio/mpeg" gives "mp3", and anything unmatched, including the audio/mp4 default, gives
      // "m4a".
      val extension = when {
        originalFileName != null && originalFileName!!.contains(".") -> {
          originalFileName!!.substringAfterLast(".")
        }
        mime.contains("amr") -> "amr"
        mime.contains("3gpp") || mime.contains("3gp") -> "3gp"
        mime.contains("wav") -> "wav"
        mime.contains("ogg") -> "ogg"
        mime.contains("opus") -> "opus"
        mime.contains("aac") -> "aac"
        mime.contains("mpeg") || mime.contains("mp3") -> "mp3"
        else -> "m4a"
      }

      val timestamp = System.currentTimeMillis()
      // Every character outside letters, digits, dot, underscore and hyphen becomes an underscore,
      // e.g. "Call 01 (2).m4a" becomes "Call_01__2_.m4a"; a null or blank name is replaced by a
      // generated one built from the timestamp and extension.
      val safeOriginal = if (originalFileName.isNullOrBlank()) {
        "google_dialer_share_$timestamp.$extension"
      } else {
        originalFileName!!.replace(Regex("[^A-Za-z0-9._-]"), "_")
      }

      val uploadsDir = java.io.File(cacheDir, "uploads")
      if (!uploadsDir.exists()) {
        uploadsDir.mkdirs()
      }

      // The millisecond timestamp prefix keeps repeated shares of the same name apart in
      // cache/uploads.
      val destinationFile = java.io.File(uploadsDir, "shared-$timestamp-$safeOriginal")
      
      // Copy the shared audio into the cache storage synchronously
      resolver.openInputStream(uri)?.use { inputStream ->
        java.io.FileOutputStream(destinationFile).use { outputStream ->
          inputStream.copyTo(outputStream)
        }
      } ?: run {
        // When the provider gives no stream, nothing is written, stored or broadcast; the
        // destination file is only created after the stream opens.
        Log.e(TAG, "Unable to open input stream for audio URI: $uri")
        return
      }

      // A size of 0 means the provider reported none or the query failed, so the copied file's
      // length is used instead.
      if (fileSize == 0L) {
        fileSize = destinationFile.length()
      }

      // Construct JSON metadata
      val jsonPayload = org.json.JSONObject()
      jsonPayload.put("fileUri", android.net.Uri.fromFile(destinationFile).toString())
      jsonPayload.put("fileName", destinationFile.name)
      jsonPayload.put("originalFileName", originalFileName ?: destinationFile.name)
      jsonPayload.put("sizeBytes", fileSize)
      jsonPayload.put("mimeType", mime)
      jsonPayload.put("sharedAt", timestamp)

      // Store payload inside SharedPreferences
      val prefs = getSharedPreferences(PREFS_SHARED_AUDIO, android.content.Context.MODE_PRIVATE)
      // apply writes asynchronously; the record stays under the cached name, so a consumer that
      // missed the broadcast can still read it here.
      prefs.edit().putString(destinationFile.name, jsonPayload.toString()).apply()

      // Broadcast the payload within the app
      val broadcast = android.content.Intent(ACTION_SHARED_AUDIO_BROADCAST)
      broadcast.setPackage(packageName) // Restrict to this app
      broadcast.putExtra("payload", jsonPayload.toString())
      sendBroadcast(broadcast)

      Log.i(TAG, "Successfully captured shared audio: ${destinationFile.name} (${fileSize} bytes)")

    } catch (e: Exception) {
      // Failures while copying or recording are logged and the share is dropped.
      Log.e(TAG, "Error processing shared audio from Google Dialer", e)
    }
  }

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    // The delegate is an anonymous DefaultReactActivityDelegate subclass built from
    // mainComponentName and fabricEnabled; it is passed with this activity and true to
    // ReactActivityDelegateWrapper, whose result is returned.
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              fabricEnabled
          ){})
  }

  /**
    * On Android R and below, move root activities to the background
    * instead of finishing them.
    */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      // Use the default back button implementation on Android S and above.
      super.invokeDefaultOnBackPressed()
  }

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  override fun getMainComponentName(): String = "main"
}
