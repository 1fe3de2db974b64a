/*
 * Schedules and runs background work that executes the headless JS task "VaadaCallSync" through
 * the app's React host. enqueue builds a network-constrained, expedited one-time request under a
 * unique name. WorkManager then calls doWork, which bounds runHeadlessTask with a timeout and maps
 * the outcome to success, retry or failure. runHeadlessTask moves to the main thread, reuses or
 * starts a React context, registers a finish listener and starts the task, resuming only when that
 * task's id finishes. getForegroundInfo supplies the notification used when the work runs in the
 * foreground.
 */
package com.belronia.calllog

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs the "VaadaCallSync" headless JS task on the app's React host as
 * expedited background work, showing a foreground notification when needed.
 */
class CallSyncWorker(
  context: Context,
  params: WorkerParameters,
) : CoroutineWorker(context, params) {

  override suspend fun doWork(): Result {
    // If the application object is not a ReactApplication, the work fails at once and is never
    // retried.
    val app = applicationContext as? ReactApplication ?: return Result.failure()
    return try {
      // The outer limit is 480,000 + 30,000 = 510,000 ms, so the JS task's own 480,000 ms timeout
      // can expire and report its finish before this one fires.
      withTimeout(TASK_TIMEOUT_MS + 30_000) { runHeadlessTask(app) }
      Result.success()
    } catch (e: TimeoutCancellationException) {
      // Timed out; don't retry.
      Result.success()
    } catch (e: Throwable) {
      Log.w(TAG, "post-call sync failed", e)
      // Cap retries: three attempts, then give up.
      if (runAttemptCount < 2) Result.retry() else Result.failure()
    }
  }

  /**
   * Starts the React context if needed and runs the VaadaCallSync task,
   * completing once the task manager reports that task finished.
   */
  private suspend fun runHeadlessTask(app: ReactApplication) {
    // The coroutine stays suspended until the listener, the missing-host path or an exception
    // resumes it.
    suspendCancellableCoroutine { cont ->
      val mainHandler = Handler(Looper.getMainLooper())
      mainHandler.post {
        try {
          val reactHost = app.reactHost
          // With no host, the coroutine resumes normally, so doWork reports success without
          // running any task.
          if (reactHost == null) {
            cont.resume(Unit)
            return@post
          }

          fun startTask(reactContext: ReactContext) {
            val taskManager = HeadlessJsTaskContext.getInstance(reactContext)
            // This starts at -1 and is set only after startTask returns, so the listener matches
            // only once the id of the started task is known.
            var taskId = -1
            val listener = object : HeadlessJsTaskEventListener {
              override fun onHeadlessJsTaskStart(id: Int) = Unit
              override fun onHeadlessJsTaskFinish(id: Int) {
                if (id == taskId) {
                  taskManager.removeTaskEventListener(this)
                  if (cont.isActive) cont.resume(Unit)
                }
              }
            }
            taskManager.addTaskEventListener(listener)
            // If the coroutine is cancelled, for example by the timeout, the listener is passed to
            // removeTaskEventListener on the main thread, where it was registered.
            cont.invokeOnCancellation { mainHandler.post { taskManager.removeTaskEventListener(listener) } }

            // The "reason" value defaults to "call_ended" when the input data lacks it.
            val args = Arguments.createMap().apply {
              // Passed to the JS task as its data.
              putString("reason", inputData.getString(KEY_REASON) ?: "call_ended")
            }
            taskId = taskManager.startTask(
              HeadlessJsTaskConfig(TASK_KEY, args, TASK_TIMEOUT_MS, true)
            )
          }

          val existing = reactHost.currentReactContext
          if (existing != null) {
            startTask(existing)
          } else {
            // No context exists yet, so a one-shot listener is registered and the host is started.
            // On initialisation the listener passes itself to removeReactInstanceEventListener and
            // posts startTask back to the main thread.
            reactHost.addReactInstanceEventListener(object : ReactInstanceEventListener {
              override fun onReactContextInitialized(context: ReactContext) {
                reactHost.removeReactInstanceEventListener(this)
                mainHandler.post { startTask(context) }
              }
            })
            reactHost.start()
          }
        } catch (e: Throwable) {
          // Only exceptions thrown while this block runs are forwarded. They reach doWork's
          // Throwable catch and count toward the retry cap.
          if (cont.isActive) cont.resumeWithException(e)
        }
      }
    }
  }

  override suspend fun getForegroundInfo(): ForegroundInfo = foregroundInfo(applicationContext)

  private fun foregroundInfo(context: Context): ForegroundInfo {
    val manager = context.getSystemService(NotificationManager::class.java)
    // Notification channels exist only from API 26, and the channel is created only if its id is
    // not already registered.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      manager?.getNotificationChannel(CHANNEL_ID) == null
    ) {
      manager?.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Call processing", NotificationManager.IMPORTANCE_LOW)
      )
    }
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(context.applicationInfo.icon)
      .setContentTitle("Analysing your call…")
      .setOngoing(true)
      .setSilent(true)
      .build()
    // The foreground service type argument exists only from API 29, so older versions use the
    // two-argument constructor.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      ForegroundInfo(NOTIFICATION_ID, notification)
    }
  }

  companion object {
    private const val TAG = "VaadaCallSync"

    const val TASK_KEY = "VaadaCallSync"
    private const val KEY_REASON = "reason"

    private const val CHANNEL_ID = "vaada_background"
    private const val NOTIFICATION_ID = 7341
    private const val TASK_TIMEOUT_MS = 480_000L
    private const val UNIQUE_WORK = "vaada-post-call-sync"

    /**
     * Enqueue an expedited sync that needs a network connection, queued
     * after any existing sync (APPEND_OR_REPLACE).
     */
    fun enqueue(context: Context, reason: String) {
      Log.i(TAG, "Enqueueing expedited CallSyncWorker for reason: $reason")
      val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
      // When the expedited quota is used up, the request runs as ordinary work instead of being
      // dropped.
      val request = OneTimeWorkRequestBuilder<CallSyncWorker>()
        .setConstraints(constraints)
        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        .setInputData(workDataOf(KEY_REASON to reason))
        .build()
      // With APPEND_OR_REPLACE, a new request waits behind unfinished work of the same name. It
      // replaces that chain if the earlier work failed or was cancelled.
      WorkManager.getInstance(context)
        .enqueueUniqueWork(UNIQUE_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
  }
}
