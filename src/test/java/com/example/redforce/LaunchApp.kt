/*
 * Walks the app's launch path under Robolectric and prints what each stage shows instead of
 * asserting anything. It takes the launcher intent from the package manager and starts that
 * activity. It then advances the main looper clock and follows the activity the splash started.
 * Finally it reports the URL that activity's WebView last loaded.
 */
package com.example.redforce

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Starts the app under Robolectric, its host here (not a test: surefire's default pattern leaves it out).
 * Run it with: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The !! makes the run fail at once if the package declares no launcher entry.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        println("Launcher entry: ${launch.component?.className}")
        val splash = launch(launch)
        println("Splash logo: ${splash.findViewById<TextView>(R.id.logo).text}")

        // Advances the main looper by 2700 ms, so delayed work the splash posted inside that
        // window runs before its progress and started activity are read.
        ShadowLooper.idleMainLooper(2500 + 200, TimeUnit.MILLISECONDS)
        println("Splash progress: ${splash.findViewById<ProgressBar>(R.id.progressBar).progress}%")

        val next: Intent = shadowOf(splash).nextStartedActivity
        println("Started: ${next.component?.className}")
        val main = launch(next)
        println("WebView loaded: ${shadowOf(main.findViewById<WebView>(R.id.webview)).lastLoadedUrl}")
    }

    private fun launch(intent: Intent): Activity {
        // The class named by the intent's component is loaded by reflection, and asSubclass throws
        // if it is not an Activity.
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }
}
