// Stand-in for Expo's ReactNativeHostWrapper: hands the wrapped host's answers on.
package expo.modules

import android.app.Application
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class ReactNativeHostWrapper(application: Application, val host: ReactNativeHost) : ReactNativeHost(application) {
    override fun getPackages(): List<ReactPackage> = host.getPackages()

    override fun getJSMainModuleName(): String = host.getJSMainModuleName()

    override fun getUseDeveloperSupport(): Boolean = host.getUseDeveloperSupport()

    companion object {
        // Builds a new host on each call that keeps only the given host's JS main module name,
        // while Expo's version builds a host that runs the app's JS.
        fun createReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
            ReactHost(reactNativeHost.getJSMainModuleName())
    }
}
