/*
 * Shows a nearly dark, always-on screen that can appear over the lock screen at minimal
 * brightness, with only a faint centred label. It closes in one of two ways. A double tap is
 * recognised by the gesture detector that onTouchEvent feeds. A broadcast carrying ACTION_DISMISS
 * is caught by the receiver registered in onCreate and unregistered in onDestroy. Both paths just
 * call finish.
 */
package com.evvovio.aselcam.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

class BlackoutActivity : Activity() {

    /**
     * Assigned in onCreate before the content view can deliver touches, so onTouchEvent never
     * reads it uninitialised.
     */
    private lateinit var gestureDetector: GestureDetector

    /**
     * The intent's extras are ignored: any broadcast that matches the ACTION_DISMISS filter ends
     * the activity.
     */
    private val dismissReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep screen on and show when locked
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)

        // Set minimal/lowest screen brightness
        val params = window.attributes
        // screenBrightness is a 0 to 1 fraction that overrides the user setting only while this
        // window is in front, and 0.01 keeps the panel barely lit rather than off.
        params.screenBrightness = 0.01f // Set to minimal brightness
        window.attributes = params

        // Hide system navigation bars to ensure a truly immersive experience
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // Pure black background
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)

        val statusText = TextView(this)
        statusText.text = "AselCam Yayında\n(Çıkmak için ekrana çift dokunun)"
        // An alpha of 40 out of 255 gives about 16 percent opacity, so the hint stays barely
        // visible on black.
        statusText.setTextColor(Color.argb(40, 255, 255, 255)) // Very faint white
        statusText.textSize = 14f
        statusText.textAlignment = View.TEXT_ALIGNMENT_CENTER

        val textParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        textParams.gravity = android.view.Gravity.CENTER
        statusText.layoutParams = textParams
        root.addView(statusText)

        setContentView(root)

        // Setup double-tap detector to exit blackout mode
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                finish()
                return true
            }
        })

        // Register receiver for the dismiss command
        val filter = IntentFilter(ACTION_DISMISS)
        // From API 33 the exported state must be declared, and RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dismissReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(dismissReceiver, filter)
        }
    }

    override fun onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, for example when onCreate
        // stopped before registering it. Catching it ensures super.onDestroy still runs.
        try {
            unregisterReceiver(dismissReceiver)
        } catch (e: Exception) {
            // Ignore
        }
        super.onDestroy()
    }

    /**
     * Each touch goes to the detector first, and true is returned once it consumes a double tap. A
     * null event or any other gesture falls through to the default handling.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            if (gestureDetector.onTouchEvent(it)) {
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    companion object {
        /**
         * Senders must broadcast exactly this action for the receiver to match.
         */
        const val ACTION_DISMISS = "com.evvovio.aselcam.DISMISS_BLACKOUT"
    }
}
