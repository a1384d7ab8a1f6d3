/*
 * Hosts the camera streaming screen: on creation it checks and requests camera, microphone and (on
 * Android 13+) notification permissions, starts and binds CameraStreamService, then builds the
 * Compose UI. The UI's callbacks start or stop streaming, raise a global blackout flag or request
 * screen capture. The bound service and the camera-permission flag live in Compose state, so the
 * UI recomposes when the binding arrives or a permission result returns. Screen capture can also
 * be requested through an intent extra, at launch or via onNewIntent, and the capture result is
 * handed to the service. If building the UI throws, a plain view showing the stack trace replaces
 * it.
 */
package com.evvovio.aselcam

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.util.Log
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

import com.evvovio.aselcam.ads.AdMobManager
import com.evvovio.aselcam.service.CameraStreamService

import java.io.File

class MainActivity : ComponentActivity() {

    /**
     * Compose-observable, so the UI recomposes with the service once binding completes; it is null
     * until onServiceConnected and again after a disconnect.
     */
    private var streamService: CameraStreamService? by mutableStateOf(null)
    /**
     * Guards unbindService in onDestroy; only the connection callbacks set it.
     */
    private var isBound = false
    /**
     * Read inside setContent; it is set in onCreate and recomputed when the permission dialog
     * returns.
     */
    private var hasCameraPermission by mutableStateOf(false)

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            // The cast assumes the service returns its LocalBinder; any other binder type throws
            // ClassCastException here.
            val binder = service as CameraStreamService.LocalBinder
            streamService = binder.getService()
            isBound = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Android calls this when the service's process is lost; clearing the state makes the
            // UI recompose without a service.
            streamService = null
            isBound = false
        }
    }

    /**
     * Used only when setContent throws. It saves the message and stack trace to a text file in the
     * public Downloads directory, then shows the same text in a scrollable, selectable view built
     * without Compose.
     */
    private fun displayFatalErrorView(t: Throwable) {
        val stackTraceString = Log.getStackTraceString(t)

        // Hata logunu harici "Downloads" klasörüne TXT olarak kaydet
        try {
            // The fixed file name means each new report overwrites the previous one.
            val exportFile = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "aselcam_crash_report.txt"
            )
            exportFile.writeText(
                "AselCam v1.5.2 (1522)\nHata: ${t.localizedMessage}\n\n$stackTraceString"
            )
        } catch (ignored: Throwable) {
            // Yazma hatası sessizce yutulur
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0F131D"))
            setPadding(40, 60, 40, 40)
        }

        val title = TextView(this).apply {
            text = "AselCam Başlatma Hatası"
            setTextColor(Color.parseColor("#EF4444"))
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 20)
        }
        layout.addView(title)

        val stackTxt = TextView(this).apply {
            text = "${t.localizedMessage}\n\n$stackTraceString"
            setTextColor(Color.parseColor("#DFE2F1"))
            textSize = 12f
            setTextIsSelectable(true)
        }
        val scrollView = ScrollView(this).apply {
            // A height of 0 with weight 1 makes the scroll view fill the space left under the
            // title, so long traces scroll instead of running off-screen.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            addView(stackTxt)
        }
        layout.addView(scrollView)

        setContentView(layout)
    }

    /**
     * Registered as a property so it exists before the activity starts, as the result API
     * requires. The callback recomputes hasCameraPermission from CAMERA alone by comparing ContextCompat.checkSelfPermission
     * with PERMISSION_GRANTED, and the returned map is not read.
     */
    private val permissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        hasCameraPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Lazy, so the system service is looked up on the first capture request, once the activity has
     * a context.
     */
    private val projectionManager by lazy {
        getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    /**
     * On success, the result code and data go to the bound service, or to the static instance if
     * binding has not completed yet. With neither, or on denial or cancel, only a toast is shown.
     */
    private val screenCaptureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val service = streamService ?: CameraStreamService.instance
            if (service != null) {
                service.startScreenMirroring(result.resultCode, result.data!!)
            } else {
                Toast.makeText(this, "Yayın servisi henüz hazır değil", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Ekran yansıtma izni verilmedi veya iptal edildi", Toast.LENGTH_SHORT).show()
        }
    }

    private fun handleIntentExtras(intent: Intent?) {
        // A missing intent or extra counts as false, so ordinary launches do not open the capture
        // dialog.
        val requestScreenCapture = intent?.getBooleanExtra(EXTRA_REQUEST_SCREEN_CAPTURE, false) ?: false
        if (requestScreenCapture) {
            requestScreenCapture()
        }
    }

    /**
     * Launches the dialog only for permissions not yet granted; e.g. on API 33 with CAMERA already
     * granted, only RECORD_AUDIO and POST_NOTIFICATIONS are requested. With none missing nothing
     * launches, and hasCameraPermission keeps its onCreate value.
     */
    private fun requestPermissions() {
        val permissions = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (missing.isNotEmpty()) {
            permissionsLauncher.launch(missing.toTypedArray())
        }
    }

    /**
     * Each setup step has its own try block, so a failing step is logged and the rest still run.
     * The permission flag and the service binding are started before setContent reads them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge-to-edge logic
        try {
            enableEdgeToEdge()
        } catch (e: Throwable) {
            Log.w("MainActivity", "enableEdgeToEdge error", e)
        }

        // Keep screen on
        try {
            // Keeps the display awake while this activity is in the foreground.
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Throwable) {
            Log.w("MainActivity", "FLAG_KEEP_SCREEN_ON error", e)
        }

        // Check camera permission
        try {
            hasCameraPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        } catch (e: Throwable) {
            Log.w("MainActivity", "checkSelfPermission error", e)
        }

        // Request needed permissions
        try {
            requestPermissions()
        } catch (e: Throwable) {
            Log.w("MainActivity", "requestPermissions error", e)
        }

        // Initialize AdMob
        try {
            AdMobManager.initialize(this)
        } catch (e: Throwable) {
            Log.e("MainActivity", "AdMobManager.initialize error", e)
        }

        // Start & bind service
        try {
            // Starting the service before binding lets it outlive the binding that onDestroy
            // removes. If startService throws, the BIND_AUTO_CREATE binding still creates the
            // service for as long as it stays bound.
            val intent = Intent(this, CameraStreamService::class.java)
            try {
                startService(intent)
            } catch (e: Throwable) {
                Log.w("MainActivity", "startService failed, relying on bindService", e)
            }
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Throwable) {
            Log.e("MainActivity", "Service connection error", e)
        }

        // Handle intent extras
        try {
            // Handles a launch intent that already carries the capture extra; later intents arrive
            // through onNewIntent.
            handleIntentExtras(intent)
        } catch (e: Throwable) {
            Log.w("MainActivity", "handleIntentExtras error", e)
        }

        // Set up Compose hierarchy
        try {
            setContent {
                // Reading both state values here subscribes this composition to them, so it
                // recomposes when the service binds or the permission changes.
                val service = streamService
                val permission = hasCameraPermission
                
                // The callbacks read streamService when they run, not the captured value, so they
                // act on whichever service is bound at that moment and do nothing when none is.
                AselCamApp(
                    this,
                    service,
                    permission,
                    { username, width, height, bitrate, sampleRate, protocol, surface ->
                        streamService?.startStreaming(
                            username,
                            width,
                            height,
                            bitrate,
                            sampleRate,
                            protocol,
                            surface
                        )
                    },
                    {
                        // The flag is set before stopStreaming so it is already in place while the
                        // service stops.
                        streamService?.userStoppedManually = true
                        streamService?.stopStreaming()
                    },
                    {
                        // Written through the companion, so it takes effect even before the
                        // service is bound.
                        CameraStreamService.isBlackoutGlobal.value = true
                    },
                    {
                        requestScreenCapture()
                    }
                )
            }
        } catch (t: Throwable) {
            Log.e("MainActivity", "FATAL in setContent", t)
            // Replaces the missing Compose UI with the crash text instead of leaving the screen
            // blank.
            displayFatalErrorView(t)
        }
    }

    override fun onDestroy() {
        // unbindService throws IllegalArgumentException for a connection that is not registered,
        // hence the guard.
        if (isBound) {
            unbindService(serviceConnection)
            isBound = false
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent makes later getIntent calls return it rather than the original
        // launch intent.
        setIntent(intent)
        handleIntentExtras(intent)
    }

    /**
     * Public so callers outside this class can trigger it. A failure to create or launch the
     * consent intent shows a toast with the message instead of propagating.
     */
    fun requestScreenCapture() {
        try {
            screenCaptureLauncher.launch(projectionManager.createScreenCaptureIntent())
        } catch (e: Exception) {
            Toast.makeText(this, "Ekran izni isteği başlatılamadı: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Boolean extra asking the activity to open the screen-capture consent dialog on launch or
         * on a new intent.
         */
        const val EXTRA_REQUEST_SCREEN_CAPTURE = "extra_request_screen_capture"
    }
}

// TEMPORARY placeholder, replaced by the real screen
@androidx.compose.runtime.Composable
fun AselCamApp(
    activity: MainActivity,
    service: CameraStreamService?,
    hasCameraPermission: Boolean,
    onStartStream: (String, Int, Int, Int, Int, String, android.view.Surface?) -> Unit,
    onStopStream: () -> Unit,
    onBlackout: () -> Unit,
    onScreenMirror: () -> Unit
) {
}
