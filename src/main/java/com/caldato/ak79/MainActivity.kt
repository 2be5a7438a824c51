/*
 * Hosts the React Native component "main" through an Expo-wrapped activity delegate. It applies
 * the app theme and, on a fresh launch, shows the splash screen before the superclass onCreate
 * runs. On Android 11 and below, the default back action moves the task to the background instead
 * of finishing the activity.
 */
package com.caldato.ak79

import android.os.Build
import android.os.Bundle
import expo.modules.ReactActivityDelegateWrapper
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import splashscreen.SplashScreen

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "main"

  /**
   * A DefaultReactActivityDelegate that takes its Fabric setting from
   * DefaultNewArchitectureEntryPoint, wrapped in ReactActivityDelegateWrapper.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // 在 super.onCreate 之前设置主题
    setTheme(R.style.AppTheme)
    // A null bundle means a fresh start, so recreation after a configuration change or process
    // restore does not show the splash again.
    if (savedInstanceState == null) {
        SplashScreen.show(this)
    }
    // null is passed instead of savedInstanceState, so the superclass restores no saved state even
    // when the activity is recreated.
    super.onCreate(null)
  }

  /**
    * Android 12 (API 31) 及以上版本：
    *   使用标准的 super.invokeDefaultOnBackPressed()。
    * Android 11 (API 30) 及以下版本：
    *   直接将 Activity 移动到后台。
    *   当 moveTaskToBack 失败时，回退到系统默认行为。
  */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
