/*
 * Starts the React Native runtime for the app process. The host is a DefaultReactNativeHost
 * wrapped by Expo's ReactNativeHostWrapper, with autolinked packages, developer support off, and
 * new architecture and Hermes on. onCreate initializes SoLoader, loads the new-architecture entry
 * point and notifies Expo modules. Configuration changes are forwarded to Expo the same way.
 */
package com.caldato.ak79

import android.app.Application
import android.content.res.Configuration
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  /**
   * getPackages returns the autolinked package list. The JS entry is the Expo virtual Metro
   * module.
   */
  override val reactNativeHost: ReactNativeHost = ReactNativeHostWrapper(
      this,
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = PackageList(this).packages
        override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"
        override fun getUseDeveloperSupport(): Boolean = false
        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      },
  )

  override fun onCreate() {
    super.onCreate()
    // SoLoader has to be ready before DefaultNewArchitectureEntryPoint.load, which loads native
    // libraries through it.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
    // Called last, so Expo modules see a fully initialized native runtime.
    ApplicationLifecycleDispatcher.onApplicationCreated(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  /**
   * A getter, so each access builds the host again from applicationContext and the wrapped
   * reactNativeHost instead of storing one.
   */
  override val reactHost: com.facebook.react.ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)
}
