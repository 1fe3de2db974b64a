/* Stand-in for React Native's release levels (React Native's runtime cannot run on the JVM). */
package com.facebook.react.common

enum class ReleaseLevel {
  STABLE
}
