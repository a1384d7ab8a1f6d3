package com.evvovio.aselcam

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.evvovio.aselcam.devices.Devices
import com.evvovio.aselcam.i18n.MobileI18n
import com.evvovio.aselcam.service.CameraStreamService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import org.json.JSONObject
import java.net.Socket

/**
 * Plays Android's part for CameraStreamService: grants the permissions as the user would, installs the
 * device stand-ins, creates the service and makes bindService hand out its LocalBinder. Afterwards it
 * destroys the service (closing ports 4747/4748) and resets the app's process-wide state.
 */
class ServiceRule : ExternalResource() {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var controller: ServiceController<CameraStreamService>
    val service: CameraStreamService get() = controller.get()
    private var language = ""

    override fun before() {
        language = MobileI18n.currentLanguage
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        Devices.install(app)
        controller = Robolectric.buildService(CameraStreamService::class.java).create()
        val binder = service.onBind(Intent(app, CameraStreamService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CameraStreamService::class.java), binder)
        waitUntil("servers listening") {
            ReflectionHelpers.getField<Any?>(service.streamServer, "serverSocket") != null &&
                ReflectionHelpers.getField<Any?>(service.commandServer, "serverSocket") != null
        }
    }

    override fun after() {
        controller.destroy()
        CameraStreamService.apply {
            isStreamingGlobal.value = false; isScreenMirroringGlobal.value = false; currentCameraIdGlobal.value = "0"
            isTorchGlobal.value = false; isPreviewGlobal.value = true; isCameraEnabledGlobal.value = true
            isMutedGlobal.value = false; isBlackoutGlobal.value = false; currentResolutionGlobal.value = "1920x1080"
            currentFpsGlobal.value = 30; currentBitrateMbpsGlobal.value = 4.0f; currentCodecGlobal.value = "h264"
            deviceOrientationGlobal.value = 0; mediaProjectionResultCode = null; mediaProjectionData = null
        }
        MobileI18n.currentLanguage = language
    }
}

/** Polls [condition] for up to [timeoutMs], failing with [what] when it never holds. */
fun waitUntil(what: String, timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** The Compose root (AndroidComposeView implements RootForTest) inside an activity's window. */
fun composeRoot(activity: Activity): RootForTest {
    fun find(v: View): View? =
        if (v is RootForTest) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(activity.window.decorView) as? RootForTest ?: error("no Compose root in ${activity.window.decorView}")
}

/** Every text in the unmerged semantics tree. */
fun RootForTest.texts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach(::walk)
    }
    walk(semanticsOwner.unmergedRootSemanticsNode)
    return out
}

/** Clicks the first clickable node whose merged text contains [text], through its semantics OnClick action. */
fun RootForTest.clickText(text: String) {
    fun find(n: SemanticsNode): SemanticsNode? {
        val texts = n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()
        if (n.config.getOrNull(SemanticsActions.OnClick) != null && texts.any { text in it }) return n
        return n.children.firstNotNullOfOrNull(::find)
    }
    val node = find(semanticsOwner.rootSemanticsNode) ?: error("no clickable node with text '$text' in ${texts()}")
    node.config[SemanticsActions.OnClick].action!!.invoke()
}

/** Every TextView (buttons included) under this view. */
fun View.textViews(): List<TextView> = when (this) {
    is TextView -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textViews() }
    else -> emptyList()
}

/** Sends one command line to 127.0.0.1:4748 and returns the status of the reply. */
fun command(line: String): String = Socket("127.0.0.1", 4748).use { s ->
    s.getOutputStream().write("$line\n".toByteArray())
    JSONObject(s.getInputStream().bufferedReader().readLine()).getString("status")
}
