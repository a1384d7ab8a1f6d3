package com.evvovio.aselcam

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Looper
import com.evvovio.aselcam.devices.Devices
import com.evvovio.aselcam.service.CameraStreamService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * Plays Android's part for what the app starts, which Robolectric only records: activities it starts are
 * launched (a running MainActivity gets onNewIntent instead), the screen-capture consent MainActivity asks for
 * is answered RESULT_OK as if the user allowed it, and startService intents reach the service's onStartCommand.
 */
class Host(private val app: Application, private val service: ServiceController<CameraStreamService>) {
    val activities = mutableListOf<ActivityController<out Activity>>()
    private var startId = 1

    val main: ActivityController<MainActivity>?
        @Suppress("UNCHECKED_CAST")
        get() = activities.lastOrNull { it.get() is MainActivity && !it.get().isDestroyed } as ActivityController<MainActivity>?

    fun launch(intent: Intent) {
        val main = main
        if (intent.component?.className == MainActivity::class.java.name && main != null) {
            main.newIntent(intent)
        } else {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            activities += Robolectric.buildActivity(cls, intent).setup()
        }
    }

    /** One round: idle the main looper, deliver what the app started meanwhile, then let 100 ms of main-looper time pass. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        val consent = app.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent().component
        main?.get()?.let { activity ->
            while (true) {
                val request = shadowOf(activity).nextStartedActivityForResult ?: break
                if (request.intent.component == consent) shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Devices.screenCaptureResult())
            }
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            if (intent.component?.packageName == app.packageName) launch(intent)
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className == CameraStreamService::class.java.name) service.withIntent(intent).startCommand(0, startId++)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // lets Compose draw its next frames
    }
}
