// Stand-in for Expo's ApplicationLifecycleDispatcher: no Expo module is linked, so no listener is called.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
    fun onApplicationCreated(application: Application) {}

    fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
