/*
 * Callbacks through which CommandServer hands each parsed command to the app. Each one is called
 * on the thread that serves the sending client, and only onGetDeviceInfo returns data, which
 * becomes that client's reply as it stands.
 */
package com.evvovio.aselcam.network

import org.json.JSONObject

/**
 * Receives the remote-control commands that CommandServer reads on port 4748.
 */
interface CommandListener {
    fun onSetConfig(width: Int, height: Int, fps: Int, bitrate: Int, codec: String)
    fun onStartStream()
    fun onStopStream()
    fun onSwitchCamera(cameraId: String)
    fun onSetTorch(enabled: Boolean)
    fun onSetZoom(zoom: Float)
    fun onSetPreviewEnabled(enabled: Boolean)
    fun onSetCameraEnabled(enabled: Boolean)
    fun onSetAudioGain(gain: Float)
    fun onSetMute(muted: Boolean)
    fun onSetScreenMirror(enabled: Boolean)
    fun onSetBlackout(enabled: Boolean)
    fun onGetDeviceInfo(): JSONObject
}
