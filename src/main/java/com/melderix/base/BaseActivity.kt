/*
 * Gives subclasses a full-screen base activity: on creation it keeps the display awake and hides
 * the status and navigation bars in sticky immersive mode, so a swipe shows them only briefly.
 * Subclasses get this only if they call super.onCreate.
 */
package com.melderix.base

import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ekranı kapatma - uygulama boyunca aktif
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Tam ekran, sistem çubuklarını gizle
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
    }
}
