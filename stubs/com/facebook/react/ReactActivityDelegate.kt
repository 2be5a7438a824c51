// Stand-in for React Native's ReactActivityDelegate: there is no React view to create on the JVM.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String) {
    open fun onCreate(savedInstanceState: Bundle?) {}
}
