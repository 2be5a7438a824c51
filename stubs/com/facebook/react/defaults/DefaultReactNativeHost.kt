// Stand-in for React Native's DefaultReactNativeHost.
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
    /**
     * These flags are only kept here; React Native's host uses them to pick new-architecture
     * pieces and the JS engine.
     */
    open val isNewArchEnabled: Boolean = false
    open val isHermesEnabled: Boolean = true
}
