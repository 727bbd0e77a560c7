/*
 * Checks the hand-off from splash to browser. After the main looper advances 2700 ms, the splash
 * must have started MainActivity and be finishing. MainActivity built from that same intent must
 * then load the portal URL in its WebView.
 */
package com.example.redforce

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun splashOpensTheBrowserOnThePortalOnceItsAnimationEnds() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        ShadowLooper.idleMainLooper(2500 + 200, TimeUnit.MILLISECONDS)

        val started = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(splash.isFinishing)

        // Building from the started intent, not a fresh one, checks the hand-off exactly as the
        // app performs it.
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        val webView = main.findViewById<WebView>(R.id.webview)
        assertEquals("https://stream-portal.example", shadowOf(webView).lastLoadedUrl)
    }
}
