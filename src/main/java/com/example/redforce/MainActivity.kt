/*
 * Loads one fixed page in a WebView and turns the page's HTML5 fullscreen requests into a
 * landscape, immersive overlay with touch controls. The WebChromeClient swaps the WebView for the
 * view the page supplies, placing it in fullscreenContainer, and restores the normal layout when
 * fullscreen ends. The back handler, the scale listener and dispatchTouchEvent all check whether
 * customView is non-null to decide which mode is active. In fullscreen on a non-TV device, a pinch
 * zooms the custom view between 1.0 and 1.5, and a vertical drag on the left or right half changes
 * window brightness or music volume, shown in the gesture card. Audio focus is requested in
 * onCreate and given up in onDestroy.
 */
package com.example.redforce

import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.abs

class MainActivity : AppCompatActivity() {

    private lateinit var myWebView: WebView
    private lateinit var fullscreenContainer: FrameLayout
    /**
     * Receives only top padding from the system-bar insets, and only on non-TV devices.
     */
    private lateinit var mainBrowserContainer: FrameLayout 
    
    private lateinit var gestureCard: CardView
    private lateinit var gestureIcon: ImageView
    private lateinit var gestureProgress: ProgressBar
    private lateinit var gestureText: TextView
    
    /**
     * Non-null exactly while a fullscreen view from the page is on screen; other code tests this
     * field to tell fullscreen from normal browsing.
     */
    private var customView: View? = null
    /**
     * Kept so onHideCustomView can tell the WebView that its fullscreen view has been dismissed.
     */
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    
    /**
     * Set at ACTION_DOWN. Each ACTION_MOVE measures its delta from here, so the applied value is
     * absolute from the start of the gesture rather than summed per event.
     */
    private var startY = 0f
    private var startX = 0f
    /**
     * Stays false until a drag is clearly vertical; swipeMode is then fixed to "BRIGHTNESS" or
     * "VOLUME" until the finger lifts.
     */
    private var isSwiping = false
    private var swipeMode = "" 
    /**
     * Values captured at ACTION_DOWN that each swipe adjusts from.
     */
    private var startVolume = 0
    private var startBrightness = 0f

    /**
     * Accumulated pinch zoom of the custom view, kept within 1.0 to 1.5 and reset to 1 when
     * fullscreen closes.
     */
    private var scaleFactor = 1.0f
    private lateinit var scaleGestureDetector: ScaleGestureDetector

    private val targetUrl = "https://stream-portal.example"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Requests focus for the music stream with no listener, so changes in focus are not
        // reported back to this activity.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)

        myWebView = findViewById(R.id.webview)
        fullscreenContainer = findViewById(R.id.fullscreen_container)
        mainBrowserContainer = findViewById(R.id.main_browser_container)
        
        gestureCard = findViewById(R.id.gesture_card)
        gestureIcon = findViewById(R.id.gesture_icon)
        gestureProgress = findViewById(R.id.gesture_progress)
        gestureText = findViewById(R.id.gesture_text)
        // Back order: leave fullscreen first, then go back in WebView history, then default
        // handling. Disabling the callback before re-dispatching lets the dispatcher fall through
        // to the default behaviour instead of calling this handler again.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (customView != null) {
                    myChromeClient.onHideCustomView()
                } else if (myWebView.canGoBack()) {
                    myWebView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        if (!isAndroidTV()) {
            ViewCompat.setOnApplyWindowInsetsListener(mainBrowserContainer) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // Only the top inset is applied, so the page sits below the status bar but gets no
                // bottom padding.
                v.setPadding(0, systemBars.top, 0, 0)
                insets
            }
        }

        scaleGestureDetector = ScaleGestureDetector(this, ScaleListener())

        myWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // Lets page media start playing without a tap.
            mediaPlaybackRequiresUserGesture = false
            // HTTP subresources on an HTTPS page are blocked.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        myWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Runs after each page load. Every second it unmutes all video and audio elements
                // and sets their volume to 1.0, both in the page and inside iframes whose
                // documents are reachable; iframes that throw on access are skipped by the empty
                // catch. Each click also schedules a smooth scroll to the top 300 ms later.
                view?.evaluateJavascript("javascript:(function() { " +
                        "function unmuteAll() { " +
                        "   var vids = document.querySelectorAll('video, audio'); " +
                        "   for( var i = 0; i < vids.length; i++ ){ vids[i].muted = false; vids[i].volume = 1.0; } " +
                        "   var frames = document.getElementsByTagName('iframe');" +
                        "   for(var i=0; i<frames.length; i++) { " +
                        "      try { var innerVids = frames[i].contentWindow.document.querySelectorAll('video, audio'); " +
                        "           for(var j=0; j<innerVids.length; j++) { innerVids[j].muted = false; innerVids[j].volume = 1.0; } " +
                        "       } catch(e){}" +
                        "   }" +
                        "}" +
                        "setInterval(unmuteAll, 1000); " +
                        "document.addEventListener('click', function(e) { setTimeout(function() { window.scrollTo({ top: 0, behavior: 'smooth' }); }, 300); });" +
                        "})()", null)
            }
        }

        myWebView.webChromeClient = myChromeClient
        // Both clients are attached before the first load, so that load already uses them.
        myWebView.loadUrl(targetUrl)
    }

    override fun onDestroy() {
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocus(null)
        super.onDestroy()
    }

    /**
     * Checks the current UI mode. The result decides whether touch gestures and inset padding
     * apply, and which orientation is restored after fullscreen.
     */
    private fun isAndroidTV(): Boolean {
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Property initializers run during construction, before onCreate, so this client already
     * exists when onCreate assigns it and registers the back callback.
     */
    private val myChromeClient = object : WebChromeClient() {
        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            // A second request while a view is already showing is refused by reporting it hidden
            // at once, and the first view stays.
            if (customView != null) {
                callback?.onCustomViewHidden()
                return
            }

            customView = view
            customViewCallback = callback
            myWebView.visibility = View.GONE
            fullscreenContainer.visibility = View.VISIBLE
            fullscreenContainer.addView(view)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                val params = window.attributes
                // From Android P, lets the fullscreen content extend into the short-edge display
                // cutout.
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = params
            }
            // Immersive sticky mode hides both bars; a swipe brings them back for a moment and
            // they hide again.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }

        override fun onHideCustomView() {
            // The guard makes a second call, or a call outside fullscreen, do nothing.
            if (customView == null) return
            // The zoom is reset so the next fullscreen view starts unscaled.
            scaleFactor = 1.0f 
            customView?.scaleX = 1f
            customView?.scaleY = 1f

            fullscreenContainer.removeView(customView)
            fullscreenContainer.visibility = View.GONE
            myWebView.visibility = View.VISIBLE

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                val params = window.attributes
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                window.attributes = params
            }

            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            window.statusBarColor = Color.BLACK
            window.navigationBarColor = Color.BLACK

            // The orientation is not restored to its earlier value: it becomes landscape on TV and
            // portrait everywhere else.
            requestedOrientation = if (isAndroidTV()) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            // The WebView is notified first. The fields are cleared last, and the back and touch
            // code return to normal mode once customView is null.
            customViewCallback?.onCustomViewHidden()
            customView = null
            customViewCallback = null
        }
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (customView == null) return false 

            // Multiplies in each event's ratio, then clamps. For example, 1.4 × 1.2 = 1.68 becomes
            // 1.5, and 1.0 × 0.8 stays 1.0, so the view never shrinks below its original size.
            scaleFactor *= detector.scaleFactor
            scaleFactor = scaleFactor.coerceIn(1.0f, 1.5f)

            customView?.scaleX = scaleFactor
            customView?.scaleY = scaleFactor
            return true
        }
    }

    /**
     * Sees every touch before child views. It intercepts gestures only in fullscreen on non-TV
     * devices.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (isAndroidTV()) return super.dispatchTouchEvent(ev)
        if (customView == null) return super.dispatchTouchEvent(ev)

        scaleGestureDetector.onTouchEvent(ev)
        // Multi-touch and active pinches are consumed here, so neither the page nor the swipe
        // logic below receives them.
        if (ev.pointerCount > 1 || scaleGestureDetector.isInProgress) return true

        val screenWidth = resources.displayMetrics.widthPixels
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                startY = ev.y
                startX = ev.x
                isSwiping = false
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                // A negative screenBrightness means the window has no override, so 0.5 is used as
                // the baseline.
                var currentBrightness = window.attributes.screenBrightness
                if (currentBrightness < 0) currentBrightness = 0.5f
                startBrightness = currentBrightness
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaY = startY - ev.y
                val deltaX = startX - ev.x
                if (!isSwiping) {
                    // A positive deltaY means an upward drag. A swipe starts only after more than
                    // 50 px of movement that is mostly vertical.
                    if (abs(deltaY) > 50 && abs(deltaY) > abs(deltaX)) {
                        isSwiping = true
                        // Uses the integer half of the screen width. A start on the left half
                        // controls brightness; a start on the right half controls volume.
                        swipeMode = if (startX < screenWidth / 2) "BRIGHTNESS" else "VOLUME"
                    }
                }

                if (isSwiping) {
                    gestureCard.visibility = View.VISIBLE
                    val sensitivity = 1.5f
                    // The drag is measured as a fraction of screen height times 1.5. For example,
                    // 400 px up on a 2000 px screen gives 0.3, moving brightness from 0.5 to 0.8.
                    val change = deltaY / resources.displayMetrics.heightPixels * sensitivity

                    if (swipeMode == "BRIGHTNESS") {
                        var newBrightness = startBrightness + change
                        // The brightness floor is 0.01 rather than 0, and the ceiling is 1.0.
                        if (newBrightness < 0.01f) newBrightness = 0.01f
                        if (newBrightness > 1.0f) newBrightness = 1.0f
                        val lp = window.attributes
                        lp.screenBrightness = newBrightness
                        window.attributes = lp
                        
                        gestureIcon.setImageResource(android.R.drawable.ic_menu_view)
                        val percent = (newBrightness * 100).toInt()
                        gestureText.text = "$percent%"
                        gestureProgress.progress = percent
                    } else if (swipeMode == "VOLUME") {
                        val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        // The fraction is truncated toward zero. For example, with maxVol 15 and
                        // change 0.3, 4.5 becomes 4, so a start volume of 7 becomes 11 and the
                        // display shows 11*100/15 = 73%.
                        val deltaVol = (change * maxVol).toInt()
                        var newVol = startVolume + deltaVol
                        if (newVol < 0) newVol = 0
                        if (newVol > maxVol) newVol = maxVol
                        // Flags 0 means no system volume panel appears; the gesture card is the
                        // only feedback.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0)
                        
                        gestureIcon.setImageResource(android.R.drawable.ic_lock_silent_mode_off)
                        val percent = (newVol * 100 / maxVol)
                        gestureText.text = "$percent%"
                        gestureProgress.progress = percent
                    }
                    // Once a swipe is active, move events are consumed, so the underlying view
                    // does not scroll.
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The card is hidden, but the up or cancel event still reaches child views.
                isSwiping = false
                gestureCard.visibility = View.GONE
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
