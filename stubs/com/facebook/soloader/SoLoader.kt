// Stand-in for SoLoader: the JVM has none of React Native's native libraries to load.
package com.facebook.soloader

import android.content.Context

object SoLoader {
    fun init(context: Context, externalSoMapping: ExternalSoMapping) {}
}
