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
import android.content.ClipData
import android.content.ClipboardManager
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
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat

import com.evvovio.aselcam.ads.AdMobManager
import com.evvovio.aselcam.camera.CameraManagerHelper
import com.evvovio.aselcam.i18n.MobileI18n
import com.evvovio.aselcam.i18n.MobileI18n.tr
import com.evvovio.aselcam.service.CameraStreamService

import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import androidx.compose.ui.graphics.Color as UiColor

class MainActivity : ComponentActivity() {

    /**
     * Compose-observable, so the UI recomposes with the service once binding completes; it is null
     * until onServiceConnected and again after a disconnect.
     */
    private var streamService: CameraStreamService? by mutableStateOf(null)
    /**
     * Guards unbindService in onDestroy; set from bindService's result, since the binding stays
     * registered until unbound, before the service connects and after its process is lost.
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
            // UI recompose without a service. The binding stays registered, so isBound stays set.
            streamService = null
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
     * requires. The callback recomputes hasCameraPermission from CAMERA alone by comparing
     * ContextCompat.checkSelfPermission with PERMISSION_GRANTED, and the returned map is not read.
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
            isBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Throwable) {
            Log.e("MainActivity", "Service connection error", e)
        }

        // Handle intent extras
        try {
            // Handles a launch intent that already carries the capture extra; later intents arrive
            // through onNewIntent. A recreated activity keeps that intent, and its request was
            // already made, so it is handled on the first creation only.
            if (savedInstanceState == null) handleIntentExtras(intent)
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
                    { cameraId, width, height, fps, bitrate, codec, surface ->
                        streamService?.startStreaming(
                            cameraId,
                            width,
                            height,
                            fps,
                            bitrate,
                            codec,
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

// ─── Compose screen ──────────────────────────────────────────────────────────
// The screen reads the service's companion ...Global flows for everything it shows and acts on
// the bound service with service?., so it works the same before binding (service == null). Stream
// settings live in local state and are only read when the start button is pressed.

private val BgColor = UiColor(0xFF0F131D)
private val CardColor = UiColor(0xFF1A1F2B)
private val TextColor = UiColor(0xFFDFE2F1)
private val MutedColor = UiColor(0xFF8C909F)
private val MintColor = UiColor(0xFF4EDEA3)
private val BlueColor = UiColor(0xFF4D8EFF)
private val RedColor = UiColor(0xFFEF4444)

private const val MEDIA_PORT = 4747
private const val ADB_COMMAND = "adb forward tcp:4747 tcp:4747 && adb forward tcp:4748 tcp:4748"

/** Aspect text keys with the sizes (width to height) offered for each. */
private val ASPECTS = listOf(
    "aspect_16_9" to listOf(1920 to 1080, 1280 to 720),
    "aspect_9_16" to listOf(1080 to 1920, 720 to 1280),
    "aspect_4_3" to listOf(1440 to 1080, 960 to 720, 640 to 480),
    "aspect_3_4" to listOf(1080 to 1440, 720 to 960),
    "aspect_1_1" to listOf(1080 to 1080, 720 to 720)
)
private val FPS_OPTIONS = listOf(24, 30, 60)
private val MBPS_OPTIONS = listOf(2, 4, 6, 8)
private val CODECS = listOf(Triple("h264", "H.264", "h264_sub"), Triple("hevc", "H.265 (HEVC)", "hevc_sub"))

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AselCamApp(
    activity: MainActivity,
    service: CameraStreamService?,
    hasCameraPermission: Boolean,
    onStartStream: (String, Int, Int, Int, Int, String, Surface?) -> Unit,
    onStopStream: () -> Unit,
    onBlackout: () -> Unit,
    onScreenMirror: () -> Unit
) {
    val streaming by CameraStreamService.isStreamingGlobal.collectAsState()
    val mirroring by CameraStreamService.isScreenMirroringGlobal.collectAsState()
    val cameraOn by CameraStreamService.isCameraEnabledGlobal.collectAsState()
    val previewOn by CameraStreamService.isPreviewGlobal.collectAsState()
    val torchOn by CameraStreamService.isTorchGlobal.collectAsState()
    val muted by CameraStreamService.isMutedGlobal.collectAsState()
    val blackout by CameraStreamService.isBlackoutGlobal.collectAsState()
    val activeCameraId by CameraStreamService.currentCameraIdGlobal.collectAsState()

    val surfaceHolderState = remember { mutableStateOf<SurfaceHolder?>(null) }
    val cameras = remember { CameraManagerHelper.getAvailableCameras(activity) }
    var cameraId by remember { mutableStateOf(activeCameraId) }
    var aspect by remember { mutableStateOf(0) }
    var size by remember { mutableStateOf(0) }
    var fps by remember { mutableStateOf(30) }
    var mbps by remember { mutableStateOf(4) }
    var codec by remember { mutableStateOf("h264") }
    var gain by remember { mutableStateOf(1f) }
    // Follows switches made elsewhere (flip button, remote commands).
    LaunchedEffect(activeCameraId) { cameraId = activeCameraId }

    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = MintColor, onPrimary = BgColor, secondary = BlueColor,
            secondaryContainer = BlueColor.copy(alpha = 0.3f), onSecondaryContainer = TextColor,
            background = BgColor, onBackground = TextColor, surface = CardColor, onSurface = TextColor,
            onSurfaceVariant = MutedColor, outline = MutedColor, error = RedColor
        )
    ) {
        Box(Modifier.fillMaxSize().background(BgColor)) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).safeDrawingPadding().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Header(streaming)
                Box(
                    Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(16.dp))
                        .background(UiColor.Black)
                ) {
                    // Keyed on the service, so a newly bound service gets a fresh view and callback.
                    key(service) {
                        AndroidView(
                            factory = { context ->
                                SurfaceView(context).apply {
                                    holder.addCallback(SurfaceHolderCallback(service, surfaceHolderState))
                                }
                            },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                    when {
                        mirroring -> Overlay("screen_mirror_title", "screen_mirror_sub", Modifier.fillMaxSize().background(BgColor.copy(alpha = 0.85f))) {
                            TextButton(onClick = { service?.stopScreenMirroring() }) { Text(tr("back_to_cam"), color = MintColor) }
                        }
                        !cameraOn -> Overlay("cam_off_title", "cam_off_sub", Modifier.fillMaxSize().background(BgColor.copy(alpha = 0.85f)))
                        !previewOn -> Overlay("preview_off_title", "preview_off_sub", Modifier.fillMaxSize().background(BgColor.copy(alpha = 0.85f)))
                        !streaming -> Overlay("waiting_stream_title", "waiting_stream_sub", Modifier.fillMaxSize().background(BgColor.copy(alpha = 0.6f)))
                    }
                    Text(
                        tr(if (streaming) "hud_live" else "hud_idle"),
                        color = if (streaming) RedColor else MutedColor, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.TopStart).padding(8.dp)
                            .background(BgColor.copy(alpha = 0.7f), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
                Button(
                    onClick = {
                        if (streaming) onStopStream()
                        else {
                            val (width, height) = ASPECTS[aspect].second[size]
                            onStartStream(cameraId, width, height, fps, mbps * 1_000_000, codec, surfaceHolderState.value?.surface)
                        }
                    },
                    enabled = streaming || hasCameraPermission,
                    colors = ButtonDefaults.buttonColors(containerColor = if (streaming) RedColor else MintColor, contentColor = BgColor),
                    modifier = Modifier.fillMaxWidth()
                ) { Text(tr(if (streaming) "btn_stop" else "btn_start"), fontWeight = FontWeight.Bold) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ToolButton(tr("tb_flip"), true) {
                        val ids = cameras.map { it.id }
                        val next = ids.getOrNull((ids.indexOf(activeCameraId) + 1) % ids.size) ?: return@ToolButton
                        cameraId = next
                        service?.onSwitchCamera(next)
                    }
                    ToolButton(tr("tb_cam"), cameraOn) { service?.onSetCameraEnabled(!cameraOn) }
                    ToolButton(tr("tb_screen"), mirroring) { if (mirroring) service?.stopScreenMirroring() else onScreenMirror() }
                    ToolButton(tr("tb_preview"), previewOn) { service?.onSetPreviewEnabled(!previewOn) }
                    ToolButton(tr("tb_flash"), torchOn) { service?.onSetTorch(!torchOn) }
                    ToolButton(tr("tb_mic"), !muted) { service?.onSetMute(!muted) }
                    ToolButton("◐", blackout, onBlackout)
                }
                Section("conn_title") {
                    Text("● " + tr("net_ready"), color = MintColor, fontSize = 13.sp)
                    val addresses = remember { localIpv4Addresses().map { "$it:$MEDIA_PORT" }.ifEmpty { listOf("$MEDIA_PORT") } }
                    addresses.forEach { CopyRow(activity, tr("wifi_ip"), it) }
                    Text(tr("usb_tunnel"), color = TextColor, fontWeight = FontWeight.SemiBold)
                    CopyRow(activity, tr("cmd"), ADB_COMMAND)
                }
                Section("settings_title") {
                    Choices("cam_select", cameras.map { it.id to "${tr(if (it.isFacingBack) "cam_back" else "cam_front")} (${it.id})" }, cameraId) {
                        cameraId = it
                        if (streaming) service?.onSwitchCamera(it)
                    }
                    Choices("aspect_select", ASPECTS.indices.map { it to tr(ASPECTS[it].first) }, aspect) { aspect = it; size = 0 }
                    Choices("res_select", ASPECTS[aspect].second.mapIndexed { i, (w, h) -> i to "${w}x$h" }, size) { size = it }
                    Choices("fps_select", FPS_OPTIONS.map { it to "$it" }, fps) { fps = it }
                    Choices("bitrate_select", MBPS_OPTIONS.map { it to "$it Mbps" }, mbps) { mbps = it }
                    Label("codec_select")
                    CODECS.forEach { (id, name, subKey) ->
                        Row(Modifier.fillMaxWidth().clickable { codec = id }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = codec == id, onClick = { codec = id })
                            Column {
                                Text(name, color = TextColor)
                                Text(tr(subKey), color = MutedColor, fontSize = 12.sp)
                            }
                        }
                    }
                    Label("mic_vol")
                    Slider(
                        value = gain,
                        onValueChange = { gain = it; service?.onSetAudioGain(it) },
                        valueRange = 0f..2f,
                        modifier = Modifier.testTag("mic_vol")
                    )
                }
            }
            if (blackout) {
                // Covers the whole app; a tap anywhere wakes it.
                Overlay(
                    "blackout_overlay_title", "blackout_overlay_sub",
                    Modifier.fillMaxSize().background(UiColor.Black).clickable { CameraStreamService.isBlackoutGlobal.value = false }
                )
            }
        }
    }
}

@Composable
private fun Header(streaming: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(tr("app_title"), color = TextColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(tr("companion_tag"), color = MutedColor, fontSize = 12.sp)
        }
        Text(
            "● " + tr(if (streaming) "status_live" else "status_idle"),
            color = if (streaming) RedColor else MutedColor, fontSize = 12.sp, fontWeight = FontWeight.Bold
        )
    }
    ChipRow(MobileI18n.SUPPORTED_LANGUAGES, MobileI18n.currentLanguage) { MobileI18n.currentLanguage = it }
}

/** A centred title and subtitle drawn over whatever [modifier] covers. */
@Composable
private fun Overlay(titleKey: String, subKey: String, modifier: Modifier, extra: @Composable ColumnScope.() -> Unit = {}) {
    Column(
        modifier.padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(tr(titleKey), color = TextColor, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(tr(subKey), color = MutedColor, fontSize = 12.sp, textAlign = TextAlign.Center)
        extra()
    }
}

/** Toolbar button: mint while its feature is on, muted while off. */
@Composable
private fun ToolButton(label: String, on: Boolean, onClick: () -> Unit) {
    val color = if (on) MintColor else MutedColor
    OutlinedButton(
        onClick = onClick,
        border = BorderStroke(1.dp, color),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
        contentPadding = PaddingValues(horizontal = 10.dp)
    ) { Text(label, fontSize = 12.sp) }
}

@Composable
private fun Section(titleKey: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(CardColor, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(tr(titleKey), color = TextColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
private fun Label(key: String) = Text(tr(key), color = MutedColor, fontSize = 13.sp)

/** A labelled row of choice chips. */
@Composable
private fun <T> Choices(labelKey: String, options: List<Pair<T, String>>, selected: T, onPick: (T) -> Unit) {
    Label(labelKey)
    ChipRow(options, selected, onPick)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> ChipRow(options: List<Pair<T, String>>, selected: T, onPick: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onPick(value) }, label = { Text(label, fontSize = 12.sp) })
        }
    }
}

/** A label and a monospace value with a button that copies the value and confirms with a toast. */
@Composable
private fun CopyRow(context: Context, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = MutedColor, fontSize = 12.sp)
            Text(value, color = BlueColor, fontFamily = FontFamily.Monospace, fontSize = 13.sp)
        }
        TextButton(onClick = {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
            Toast.makeText(context, "$value ${tr("copied")}", Toast.LENGTH_SHORT).show()
        }) { Text(tr("copy"), color = MintColor) }
    }
}

/** Non-loopback IPv4 addresses of the interfaces that are up; empty if they cannot be read. */
private fun localIpv4Addresses(): List<String> = try {
    NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .filterIsInstance<Inet4Address>()
        .mapNotNull { it.hostAddress }
} catch (e: Exception) {
    emptyList()
}
