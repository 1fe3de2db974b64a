/*
 * Robolectric tests of post-call syncing. A phone-state receiver enqueues CallSyncWorker when a
 * call ends, and each request joins the unique "vaada-post-call-sync" chain as expedited,
 * network-bound work. Running it starts the VaadaCallSync headless task on the application's React
 * host. The foreground notification, failure outside a React application and the retry limit are
 * also checked. Work completes only after main-thread posts run, so waits go through idleUntil and
 * await.
 */
package com.belronia.calllog

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.belronia.app.MainApplication
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import java.util.concurrent.Future
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** A React application whose host can't be had, so that running the task throws. */
class BrokenHostApplication : Application(), ReactApplication {
  override val reactHost: ReactHost
    get() = throw IllegalStateException("no host")
}

@RunWith(RobolectricTestRunner::class)
class CallSyncTest {
  private val app = RuntimeEnvironment.getApplication()
  private val workManager get() = WorkManager.getInstance(app)

  @Before
  fun initWorkManager() {
    // On a device the library's manifest initialises WorkManager; here the host does.
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
  }

  private fun syncs() = workManager.getWorkInfosForUniqueWork("vaada-post-call-sync").get()

  /** Lets the main thread run, as the worker needs it, until [done] or about ten seconds. */
  private fun idleUntil(done: () -> Boolean) {
    // 2000 rounds of 5 ms give the ten seconds. done is checked first, so a finished wait returns
    // without idling.
    repeat(2000) {
      if (done()) return
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    fail("timed out")
  }

  /**
   * A plain get() would block the main thread, which the test runs on, so the posted work the
   * future waits for would never run.
   */
  private fun <T> Future<T>.await(): T = also { idleUntil(::isDone) }.get()

  @Test
  fun callEndReceiverEnqueuesOnlyWhenACallEnds() {
    fun phoneState(state: String) {
      app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
      shadowOf(Looper.getMainLooper()).idle()
    }
    val idle = TelephonyManager.EXTRA_STATE_IDLE
    val counts = listOf(idle, TelephonyManager.EXTRA_STATE_OFFHOOK, idle, idle, TelephonyManager.EXTRA_STATE_RINGING, idle)
        .map { phoneState(it); syncs().size }
    // Only an IDLE after OFFHOOK or RINGING enqueues. The first IDLE and the repeated IDLE add
    // nothing, and the counts include finished work in the chain.
    assertEquals(listOf(0, 0, 1, 1, 1, 2), counts)
  }

  @Test
  fun enqueueAppendsOneExpeditedNetworkBoundRequest() {
    CallSyncWorker.enqueue(app, "call_ended")
    CallSyncWorker.enqueue(app, "call_ended")

    val byState = syncs().associateBy { it.state }
    // The second request is appended behind the first and waits BLOCKED. Two distinct states also
    // prove there are exactly two requests.
    assertEquals(setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED), byState.keys)
    val first = byState.getValue(WorkInfo.State.ENQUEUED)
    assertEquals(NetworkType.CONNECTED, first.constraints.requiredNetworkType)
    val spec = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(first.id.toString())!!
    assertTrue(spec.expedited)
    assertEquals(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST, spec.outOfQuotaPolicy)
    assertEquals("call_ended", spec.input.getString("reason"))

    // After the chain is cancelled, a new request must not take on its cancelled state.
    workManager.cancelUniqueWork("vaada-post-call-sync").result.get()
    CallSyncWorker.enqueue(app, "call_ended")
    assertTrue(syncs().any { it.state == WorkInfo.State.ENQUEUED })
  }

  @Test
  fun workManagerRunsTheHeadlessTaskOnTheAppsHost() {
    val host = (app as MainApplication).reactHost
    repeat(2) {
      CallSyncWorker.enqueue(app, "call_ended")
      val id = syncs().single { !it.state.isFinished }.id
      // The test driver runs the work only once its network constraint is declared met.
      WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
      val state = { workManager.getWorkInfoById(id).get()!!.state }
      idleUntil { state().isFinished }
      assertEquals(WorkInfo.State.SUCCEEDED, state())
    }
    // No activity was launched, so the worker started the host itself. The second round finds the
    // host already started, where start() posts no initialised event.
    assertNotNull(host.currentReactContext)
    val runs = ShadowLog.getLogsForTag("ReactNativeJS").map { it.msg }
    // There is one log line per run, with the reason passed as the task's data.
    assertEquals(List(2) { "Running \"VaadaCallSync\" with {\"reason\":\"call_ended\"}" }, runs)
  }

  @Test
  fun foregroundInfoIsASilentOngoingDataSyncNotification() {
    val worker = TestListenableWorkerBuilder<CallSyncWorker>(app).build()
    // It is asked twice because a repeat call must still leave a single channel.
    worker.foregroundInfoAsync.get()
    val info = worker.foregroundInfoAsync.get()

    val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels
    assertEquals(listOf("vaada_background"), channels.map { it.id })
    assertEquals("Call processing", channels[0].name)
    assertEquals(NotificationManager.IMPORTANCE_LOW, channels[0].importance)
    assertEquals(7341, info.notificationId)
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, info.foregroundServiceType)
    val notification = info.notification
    assertEquals("Analysing your call…", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(app.applicationInfo.icon, notification.smallIcon.resId)
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
  }

  @Test
  @Config(application = Application::class)
  fun workFailsOutsideAReactApplication() {
    val worker = TestListenableWorkerBuilder<CallSyncWorker>(app).build()
    // A plain Application is not a ReactApplication, so the work fails outright, with no retry.
    assertEquals(Result.failure(), worker.startWork().await())
  }

  @Test
  @Config(application = BrokenHostApplication::class)
  fun workRetriesTwiceThenFails() {
    // Attempts 0 and 1 retry and attempt 2 fails, each time because the host getter throws.
    val results = (0..2).map { TestListenableWorkerBuilder<CallSyncWorker>(app).setRunAttemptCount(it).build().startWork().await() }
    assertEquals(listOf(Result.retry(), Result.retry(), Result.failure()), results)
  }
}
