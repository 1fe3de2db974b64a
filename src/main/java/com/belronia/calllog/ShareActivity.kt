/*
 * Takes in one shared audio stream, copies it into cache/uploads under a timestamped name, stores
 * a JSON record of it in a private preferences file, and sends an app-defined broadcast. onCreate
 * and onNewIntent both go through handleIncomingIntent, which checks the action and MIME type and
 * pulls out the stream Uri before processSharedAudioUri does the copy. Every path ends in
 * finish(). A fresh launch also brings up the launcher activity, even when the share was skipped
 * or failed.
 */
package com.belronia.calllog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.content.IntentCompat
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * Whether a shared Uri is served by this app's own provider or names a file in its private data
 * folder. Either would be read with the app's own rights, so both share paths refuse it before it
 * is queried or copied.
 */
internal fun Context.pointsAtOwnData(uri: Uri): Boolean {
    val servedByThisApp = uri.scheme == "content" &&
        uri.authority?.let { packageManager.resolveContentProvider(it, 0)?.packageName } == packageName
    val privateFile = uri.scheme == "file" &&
        File(uri.path ?: "").canonicalPath.startsWith(dataDir.canonicalPath + File.separator)
    return servedByThisApp || privateFile
}

/**
 * Ingestion activity for audio files received through ACTION_SEND.
 * The shared audio is copied into the app's cache directory, recorded in shared
 * preferences and announced with a broadcast, then the activity finishes.
 */
class ShareActivity : Activity() {

    companion object {
        private const val TAG = "VaadaShareActivity"
        /**
         * These are public constants, so code outside this class can open the same preferences
         * file and match the same broadcast action.
         */
        const val PREFS_SHARED_AUDIO = "vaada_shared_audio"
        const val ACTION_SHARED_AUDIO_BROADCAST = "com.belronia.app.SHARED_AUDIO_RECEIVED"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // The finally block makes the launcher start and finish() run even if intent parsing
            // throws; processSharedAudioUri already catches its own exceptions.
            handleIncomingIntent(intent)
        } finally {
            // Bring the app's launcher activity to the front, then close this activity
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                // SINGLE_TOP reuses the launcher activity when it is already on top instead of
                // stacking another copy.
                launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(launchIntent)
            }
            finish()
        }
    }

    /**
     * This runs only when an existing instance is reused, and unlike onCreate it does not bring up
     * the launcher activity.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent != null) {
            handleIncomingIntent(intent)
        }
        finish()
    }

    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.action != Intent.ACTION_SEND) return

        val mimeType = intent.type
        if (mimeType == null || (!mimeType.startsWith("audio/") && mimeType != "application/ogg" && mimeType != "application/octet-stream")) {
            Log.d(TAG, "Ignoring non-audio ACTION_SEND with mimeType: $mimeType")
            return
        }

        // Retrieve shared audio Uri (Android TIRAMISU+ compatible)
        val uri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_STREAM)
        }

        if (uri == null) {
            Log.w(TAG, "ACTION_SEND had no EXTRA_STREAM Uri")
            return
        }

        processSharedAudioUri(uri, mimeType)
    }

    private fun processSharedAudioUri(sharedUri: Uri, sourceMime: String?) {
        try {
            if (pointsAtOwnData(sharedUri)) {
                Log.w(TAG, "Refusing shared Uri that points at this app's own data: $sharedUri")
                return
            }

            val resolver = contentResolver
            // The only caller passes a non-null type, so the resolver lookup and the audio/mp4
            // default are reached only if that changes.
            val mimeType = sourceMime ?: (resolver.getType(sharedUri) ?: "audio/mp4")

            var fileName: String? = null
            // A size of zero means unknown, and it is filled in from the copied file further down.
            var totalSize: Long = 0

            // Query OpenableColumns to extract original filename and size
            try {
                val cursor = resolver.query(
                    sharedUri,
                    arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                    null,
                    null,
                    null
                )
                cursor?.use {
                    if (it.moveToFirst()) {
                        val nameIdx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (nameIdx >= 0) fileName = it.getString(nameIdx)

                        val sizeIdx = it.getColumnIndex(OpenableColumns.SIZE)
                        if (sizeIdx >= 0) totalSize = it.getLong(sizeIdx)
                    }
                }
            } catch (e: Exception) {
                // A failed metadata query is not fatal; the name stays null and the size stays
                // zero.
                Log.w(TAG, "Failed to query OpenableColumns: ${e.message}")
            }

            // Map extension based on extracted filename or mime type
            val extension = when {
                // The extension is used only in the fallback name below, because any non-blank
                // display name is kept as is. Check order matters: "audio/ogg; codecs=opus"
                // matches ogg before opus, and "audio/mpeg" gives mp3.
                fileName != null && fileName!!.contains(".") -> fileName!!.substringAfterLast(".")
                mimeType.contains("amr") -> "amr"
                mimeType.contains("3gpp") || mimeType.contains("3gp") -> "3gp"
                mimeType.contains("wav") -> "wav"
                mimeType.contains("ogg") -> "ogg"
                mimeType.contains("opus") -> "opus"
                mimeType.contains("aac") -> "aac"
                mimeType.contains("mpeg") || mimeType.contains("mp3") -> "mp3"
                else -> "m4a"
            }

            val timestamp = System.currentTimeMillis()
            val targetFileName = if (fileName != null && fileName!!.isNotBlank()) {
                // Every character outside the allowed set becomes an underscore, so "my call
                // (1).m4a" becomes "my_call__1_.m4a" and no path separator can leave uploads.
                fileName!!.replace(Regex("[^A-Za-z0-9._-]"), "_")
            } else {
                "google_dialer_share_${timestamp}.${extension}"
            }

            // Create or retrieve target local upload directory
            val uploadsDir = File(cacheDir, "uploads")
            if (!uploadsDir.exists()) {
                // The result of mkdirs is ignored; if it fails, FileOutputStream throws and the
                // outer catch logs it.
                uploadsDir.mkdirs()
            }

            // The millisecond timestamp prefix keeps repeated shares of the same file name apart.
            val destinationFile = File(uploadsDir, "shared-${timestamp}-${targetFileName}")

            // Stream content from intent Uri into the cache file
            val inputStream = resolver.openInputStream(sharedUri)
            if (inputStream == null) {
                Log.w(TAG, "Could not open InputStream for Uri: $sharedUri")
                // Returning here happens before any file, record or broadcast is created.
                return
            }

            inputStream.use { input ->
                FileOutputStream(destinationFile).use { output ->
                    input.copyTo(output)
                }
            }

            // When the provider's size is missing or non-positive, it is replaced by the number of
            // bytes actually written.
            if (totalSize <= 0 && destinationFile.exists()) {
                totalSize = destinationFile.length()
            }

            // Generate share metadata record
            val metadata = JSONObject().apply {
                put("fileUri", "file://${destinationFile.absolutePath}")
                put("fileName", destinationFile.name)
                put("originalFileName", fileName ?: destinationFile.name)
                put("sizeBytes", totalSize)
                put("mimeType", mimeType)
                // The millisecond timestamp is stored as a double rather than a long.
                put("sharedAt", timestamp.toDouble())
            }

            // Commit to SharedPreferences queue
            val prefs = getSharedPreferences(PREFS_SHARED_AUDIO, MODE_PRIVATE)
            val shareId = "share_${timestamp}"
            // apply() writes to disk asynchronously, and a second share in the same millisecond
            // replaces this record under the same key.
            prefs.edit().putString(shareId, metadata.toString()).apply()

            // Announce the newly stored share
            val broadcastIntent = Intent(ACTION_SHARED_AUDIO_BROADCAST)
            // The intent carries no extras, so the share details exist only in the preferences
            // record.
            sendBroadcast(broadcastIntent)

            Log.i(TAG, "Successfully ingested shared audio: ${destinationFile.absolutePath} (${totalSize}b)")

        } catch (e: Exception) {
            // A failure after the copy has started can leave a partial file in uploads with no
            // record.
            Log.e(TAG, "Error ingesting shared audio: ${e.message}", e)
        }
    }
}
