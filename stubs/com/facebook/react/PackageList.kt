// Stand-in for the autolinked PackageList: no native package is linked on the JVM.
package com.facebook.react

class PackageList(val reactNativeHost: ReactNativeHost) {
    /**
     * Always empty, unlike React Native's, which lists the linked packages.
     */
    val packages: List<ReactPackage> = emptyList()
}
