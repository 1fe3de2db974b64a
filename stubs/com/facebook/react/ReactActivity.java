/*
 * Stand-in for React Native's ReactActivity (React Native's runtime cannot run on the JVM): a plain
 * Activity that hands its life and the back button to its delegate. It is Java because its
 * subclasses read getMainComponentName() as the property mainComponentName.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private final ReactActivityDelegate mDelegate;

  protected ReactActivity() {
    mDelegate = createReactActivityDelegate();
  }

  protected abstract String getMainComponentName();

  protected abstract ReactActivityDelegate createReactActivityDelegate();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mDelegate.onResume();
  }

  @Override
  protected void onPause() {
    mDelegate.onPause();
    super.onPause();
  }

  @Override
  public void onBackPressed() {
    mDelegate.onBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
