/*
 * Shows a splash screen for about 2.7 seconds, then opens MainActivity and closes itself. A
 * progress bar fills from 0 to 100 over 2.5 s, slowing toward the end, while the logo text scales
 * to 110% over the same time. When the progress animation ends, the transition starts 200 ms
 * later.
 */
package com.example.redforce

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Hides the status bar for this window only.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val textView = findViewById<TextView>(R.id.logo)

        // 1. Progress Bar'ı 0'dan 100'e doğru doldurmak için Animatör
        val progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100)
        progressAnimator.duration = 2500 // Tam 2.5 saniye sürecek
        progressAnimator.interpolator = DecelerateInterpolator()
        // The end listener is attached after start(); it still fires, because the animation
        // finishes on a later frame.
        progressAnimator.start()

        // 2. Logonun süresi dolana kadar büyümesini sağlayan animasyon
        textView.animate()
            .scaleX(1.1f) // %10 büyüme
            .scaleY(1.1f)
            .setDuration(2500) // 2.5 saniye süren yavaş büyüme efekti
            .start()

        // Animasyon bittiğinde ana sayfaya yönlendir
        progressAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The delay runs on the main thread through the text view. finish() removes the
                // splash screen, so pressing back in MainActivity does not return to it.
                textView.postDelayed({
                    val intent = Intent(this@SplashActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }, 200)
            }
        })
    }
}
