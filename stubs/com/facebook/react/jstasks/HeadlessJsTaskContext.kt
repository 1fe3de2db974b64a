/*
 * Stand-in for React Native's headless JS tasks (React Native's runtime cannot run on the JVM). The
 * JavaScript bundle that would register a task is not part of this project, so, as React Native
 * does for a key with no registered task, each started task finishes at once: listeners hear of
 * the finish on the main thread, after startTask has returned its id.
 */
package com.facebook.react.jstasks

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import java.util.WeakHashMap

interface HeadlessJsTaskEventListener {
  fun onHeadlessJsTaskStart(id: Int)

  fun onHeadlessJsTaskFinish(id: Int)
}

class HeadlessJsTaskConfig(
    val taskKey: String,
    val data: WritableMap,
    timeout: Long,
    isAllowedInForeground: Boolean
)

class HeadlessJsTaskContext private constructor() {
  private val listeners = mutableListOf<HeadlessJsTaskEventListener>()
  private var lastTaskId = 0

  fun addTaskEventListener(listener: HeadlessJsTaskEventListener) {
    listeners += listener
  }

  fun removeTaskEventListener(listener: HeadlessJsTaskEventListener) {
    listeners -= listener
  }

  fun startTask(config: HeadlessJsTaskConfig): Int {
    val taskId = ++lastTaskId
    Log.i("ReactNativeJS", "Running \"${config.taskKey}\" with ${config.data}")
    listeners.toList().forEach { it.onHeadlessJsTaskStart(taskId) }
    Handler(Looper.getMainLooper()).post {
      listeners.toList().forEach { it.onHeadlessJsTaskFinish(taskId) }
    }
    return taskId
  }

  companion object {
    private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    fun getInstance(context: ReactContext): HeadlessJsTaskContext =
        instances.getOrPut(context) { HeadlessJsTaskContext() }
  }
}
