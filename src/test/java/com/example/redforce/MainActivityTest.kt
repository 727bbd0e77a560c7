/*
 * Exercises MainActivity under Robolectric through its WebView settings, its WebChromeClient's
 * custom-view callbacks and touches dispatched to the activity itself. Each test builds a fresh
 * activity, on a phone or in television UI mode. Small extension helpers enter fullscreen, feed
 * synthetic motion events, and read back window brightness and the gesture card. Gesture tests
 * enter fullscreen first, since the shown tests expect swipes outside it to change nothing. Volume
 * is read from the shadowed AudioManager after its maximum is fixed.
 */
package com.example.redforce

import android.app.UiModeManager
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Counts onCustomViewHidden calls, so a test can tell whether the activity released or refused
     * a custom view.
     */
    private class Callback : WebChromeClient.CustomViewCallback {
        var hidden = 0
        override fun onCustomViewHidden() { hidden++ }
    }

    /**
     * The UI mode is set on the shadow before the activity is built, so it is already in place
     * when setup runs the activity's creation.
     */
    private fun launch(tv: Boolean = false): MainActivity {
        if (tv) {
            val uiModeManager = RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)
            shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webview)
    private fun MainActivity.chrome() = shadowOf(webView()).webChromeClient
    /**
     * Passes a fresh View to the chrome client's onShowCustomView, as a WebView does for
     * fullscreen video, and returns it so tests can check where it was placed.
     */
    private fun MainActivity.showVideo(callback: Callback = Callback()) = View(this).also { chrome().onShowCustomView(it, callback) }
    /**
     * -1 is the platform's no-override brightness, which tests use to show that a swipe changed
     * nothing.
     */
    private fun MainActivity.brightness() = window.attributes.screenBrightness
    private fun MainActivity.card() = findViewById<View>(R.id.gesture_card)
    private fun MainActivity.cardText() = findViewById<TextView>(R.id.gesture_text).text.toString()
    private fun MainActivity.cardProgress() = findViewById<ProgressBar>(R.id.gesture_progress).progress
    /**
     * Each event goes through the activity's dispatchTouchEvent, so the activity sees it before
     * any child view does.
     */
    private fun MainActivity.touch(action: Int, x: Float, y: Float) =
        dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    /** A one-finger swipe from (x, fromY) to (x + dx, toY), released when asked. */
    private fun MainActivity.swipe(x: Float, fromY: Float, toY: Float, dx: Float = 0f, release: Boolean = true) {
        touch(MotionEvent.ACTION_DOWN, x, fromY)
        touch(MotionEvent.ACTION_MOVE, x + dx, toY)
        // Without release the gesture stays open, so a test can inspect the card mid-gesture and
        // end the gesture with its own UP or CANCEL.
        if (release) touch(MotionEvent.ACTION_UP, x + dx, toY)
    }

    private fun audio() = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)

    @Test
    fun browsesThePortalAndUnmutesItsMediaWhenAPageFinishes() {
        val webView = launch().webView()
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && loadWithOverviewMode && useWideViewPort)
            assertFalse(mediaPlaybackRequiresUserGesture)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
        }
        assertEquals("https://stream-portal.example", shadowOf(webView).lastLoadedUrl)

        // Robolectric loads no pages, so the test calls the client's onPageFinished itself. It
        // then reads the last script passed to evaluateJavascript and checks it by fragments, not
        // in full.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://stream-portal.example")
        val script = shadowOf(webView).lastEvaluatedJavascript
        for (part in listOf("querySelectorAll('video, audio')", "muted = false", "contentWindow", "setInterval(unmuteAll, 1000)", "scrollTo({ top: 0")) {
            assertTrue(part, script.contains(part))
        }
    }

    @Test
    fun backClosesFullscreenThenGoesBackInHistoryThenFinishes() {
        val activity = launch()
        val web = shadowOf(activity.webView())
        web.setCanGoBack(true)
        activity.showVideo()

        // The first back only leaves fullscreen: the container empties and history is untouched,
        // even though canGoBack is true.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, activity.findViewById<FrameLayout>(R.id.fullscreen_container).childCount)
        assertEquals(0, web.goBackInvocations)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        web.setCanGoBack(false)
        // With no history left, back finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fullscreenVideoShowsRefusesASecondAndHides() {
        val activity = launch()
        val container = activity.findViewById<FrameLayout>(R.id.fullscreen_container)
        val callback = Callback()
        val video = activity.showVideo(callback)
        assertSame(video, container.getChildAt(0))
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(View.GONE, activity.webView().visibility)
        // Entering fullscreen forces landscape, and on a phone hiding returns to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        val second = Callback()
        // A second show while one is active is refused: its callback is told the view is hidden at
        // once, and the container keeps only the first view.
        activity.showVideo(second)
        assertEquals(1, second.hidden)
        assertEquals(1, container.childCount)

        activity.chrome().onHideCustomView()
        assertEquals(0, container.childCount)
        assertEquals(View.GONE, container.visibility)
        assertEquals(View.VISIBLE, activity.webView().visibility)
        assertEquals(1, callback.hidden)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun swipeOnTheLeftSetsBrightnessWithinItsBoundsAndTheCardHidesOnRelease() {
        val activity = launch()
        activity.showVideo()
        val height = activity.resources.displayMetrics.heightPixels.toFloat()

        // An unreleased left-edge swipe up 20% of the screen height is expected to set brightness
        // 0.8, with the card showing the same value as 80%.
        activity.swipe(10f, height * 0.9f, height * 0.7f, release = false)
        assertEquals(0.8f, activity.brightness(), 0.01f)
        assertEquals(View.VISIBLE, activity.card().visibility)
        assertEquals("${activity.cardProgress()}%", activity.cardText())
        assertEquals(80f, activity.cardProgress().toFloat(), 1f)
        activity.touch(MotionEvent.ACTION_UP, 10f, height * 0.7f)
        assertEquals(View.GONE, activity.card().visibility)

        // Near-full-height swipes each way reach the bounds: brightness tops out at 1.0 and
        // bottoms out at 0.01, not 0.
        activity.swipe(10f, height * 0.95f, 0f)
        assertEquals(1.0f, activity.brightness())
        activity.swipe(10f, 0f, height * 0.95f)
        assertEquals(0.01f, activity.brightness())
    }

    @Test
    fun swipeOnTheRightSetsTheMusicVolumeWithinItsBounds() {
        val activity = launch()
        activity.showVideo()
        val width = activity.resources.displayMetrics.widthPixels.toFloat()
        val height = activity.resources.displayMetrics.heightPixels.toFloat()
        // Fixes the music stream at 15 steps, starting from 7, so the expected change is exact.
        shadowOf(audio()).setStreamMaxVolume(15)
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)

        // A 30% upward swipe on the right edge is expected to add 6 steps. 13 of 15 is 86.67%, and
        // the card shows 86, so the percent is truncated, not rounded.
        activity.swipe(width - 10f, height * 0.9f, height * 0.6f, release = false)
        assertEquals(7 + 6, audio().getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("86%", activity.cardText())
        assertEquals(86, activity.cardProgress())
        // Ends this gesture with CANCEL rather than UP before the bound-checking swipes.
        activity.touch(MotionEvent.ACTION_CANCEL, width - 10f, height * 0.5f)

        activity.swipe(width - 10f, height * 0.95f, 0f)
        // Volume clamps at the stream maximum of 15 going up and at 0 going down.
        assertEquals(15, audio().getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("100%", activity.cardText())
        activity.swipe(width - 10f, 0f, height * 0.95f)
        assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun shortOrSidewaysMovesAndSwipesOutsideFullscreenChangeNothing() {
        val activity = launch()
        // Before fullscreen a 300 px swipe is ignored. In fullscreen a 40 px move, and a move with
        // 150 px sideways against 100 px vertical, are ignored too, so brightness stays -1 and the
        // card never shows.
        activity.swipe(10f, 400f, 100f)
        activity.showVideo()
        activity.swipe(10f, 400f, 360f)
        activity.swipe(10f, 400f, 300f, dx = 150f)
        assertEquals(-1f, activity.brightness())
        assertEquals(View.GONE, activity.card().visibility)
    }

    @Test
    fun pinchZoomsTheVideoUpTo150PercentAndHidingResetsIt() {
        val activity = launch()
        val video = activity.showVideo()
        // Two finger pointers with ids 0 and 1. The local fingers function places them
        // symmetrically about x 160, half apart each way, and steps the event time by 20 ms.
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        var time = SystemClock.uptimeMillis()
        fun fingers(action: Int, half: Float) {
            val coords = Array(2) { i -> MotionEvent.PointerCoords().apply { x = 160f + (if (i == 0) -half else half); y = 200f } }
            time += 20
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        // The first finger goes down alone at 110, where pointer 0 sits when half is 50. The
        // second finger then joins, with its index in the action's pointer bits.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 110f, 200f, 0))
        fingers(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50f)
        // The span grows from 100 to 400 px, a factor of 4, yet scale stops at 1.5 and returns to
        // 1 once the custom view is hidden.
        for (half in listOf(60f, 80f, 100f, 130f, 160f, 200f)) fingers(MotionEvent.ACTION_MOVE, half)

        assertEquals(1.5f, video.scaleX)
        assertEquals(1.5f, video.scaleY)
        activity.chrome().onHideCustomView()
        assertEquals(1f, video.scaleX)
    }

    @Test
    fun onAPhoneTheBrowserIsPaddedBelowTheSystemBars() {
        val container = launch().findViewById<View>(R.id.main_browser_container)
        // Dispatches a 24 px top system-bar inset, which on a phone becomes the container's top
        // padding.
        ViewCompat.dispatchApplyWindowInsets(container, barsInsets())
        assertEquals(24, container.paddingTop)
    }

    @Test
    fun onATvTheBrowserIsNotPaddedSwipesChangeNothingAndVideoLeavesLandscape() {
        val activity = launch(tv = true)
        val container = activity.findViewById<View>(R.id.main_browser_container)
        ViewCompat.dispatchApplyWindowInsets(container, barsInsets())
        // On a TV the same inset leaves padding 0. A swipe in fullscreen leaves brightness unset,
        // and hiding the video keeps landscape instead of portrait.
        assertEquals(0, container.paddingTop)

        activity.showVideo()
        activity.swipe(10f, 400f, 100f)
        assertEquals(-1f, activity.brightness())
        activity.chrome().onHideCustomView()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    /**
     * Insets with only a 24 px top system-bar band, shared by the phone and TV padding tests.
     */
    private fun barsInsets() = WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 0)).build()
}
