// Stand-in for React Native's ReactHost: it runs no JS here, it only keeps the JS entry it was built for.
package com.facebook.react

class ReactHost(val jsMainModulePath: String)
