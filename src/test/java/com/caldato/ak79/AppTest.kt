/*
 * Starts MainApplication and MainActivity under Robolectric on top of the React Native and Expo
 * stubs. The tests check that app start switches Fabric on and builds the React host with the Expo
 * virtual Metro entry, that the splash dialog and a ReactActivityDelegateWrapper for "main" appear
 * on a fresh launch, that no splash appears with saved state, and that back handling depends on
 * the SDK level.
 */
package com.caldato.ak79

import android.os.Build
import android.os.Bundle
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun appStartRunsOnCreateAndBuildsTheReactHostFromTheNativeHost() {
        val app = RuntimeEnvironment.getApplication() as MainApplication

        // fabricEnabled only turns true through DefaultNewArchitectureEntryPoint.load(), so this
        // shows application start called it.
        assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
        assertEquals(".expo/.virtual-metro-entry", app.reactHost.jsMainModulePath)
        // Two reads give different objects, so reactHost is built anew on each access rather than
        // cached.
        assertNotSame(app.reactHost, app.reactHost)
    }

    @Test
    fun freshLaunchShowsTheSplashAndWrapsTheDelegateForMain() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The latest dialog is the full-screen splash that SplashScreen.show opened.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val delegate = activity.reactActivityDelegate
        assertTrue(delegate is ReactActivityDelegateWrapper)
        assertEquals("main", delegate.mainComponentName)
    }

    @Test
    fun launchWithSavedStateShowsNoSplash() {
        // A non-null bundle stands for a recreated activity, which must skip the splash, so no
        // dialog exists afterwards.
        Robolectric.buildActivity(MainActivity::class.java).setup(Bundle()).get()

        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun backFinishesTheActivityOnSdk31AndUp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The test runs at the SDK level the next test restores, 35, so this takes the path for 31
        // and up.
        activity.onBackPressed()

        assertTrue(activity.isFinishing)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun backMovesTheTaskToTheBackOnSdk30AndBelow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // SDK_INT is a static final field, so it is set by reflection to R (30) only around the
        // back press and put back in finally so that a failure leaves no other test at the lowered
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            activity.onBackPressed()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }

        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }
}
