// Stand-in for React Native's DefaultNewArchitectureEntryPoint: load() only switches Fabric on.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    var fabricEnabled: Boolean = false
        private set

    fun load() {
        fabricEnabled = true
    }
}
