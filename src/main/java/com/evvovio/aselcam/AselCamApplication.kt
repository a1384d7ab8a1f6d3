/*
 * The app's process entry: installs, once per process, the handler that turns an uncaught exception into
 * the crash report screen. The report opens in a new task that replaces the old one, and the broken
 * process then ends.
 */
package com.evvovio.aselcam

import android.app.Application
import android.content.Intent
import android.os.Process
import android.util.Log

import com.evvovio.aselcam.ui.CrashReportActivity

class AselCamApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            Log.e("AselCam_Crash", "Uncaught exception", e)
            startActivity(Intent(this, CrashReportActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra(CrashReportActivity.EXTRA_ERROR_MESSAGE, e.message)
                putExtra(CrashReportActivity.EXTRA_STACK_TRACE, Log.getStackTraceString(e))
            })
            Process.killProcess(Process.myPid())
        }
    }
}
