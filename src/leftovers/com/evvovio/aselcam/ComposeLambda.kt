/*
 * Serves as a two-argument function whose body depends on kind. For kind 0, target is a CameraInfo
 * and the arguments are a Composer and an Int, and it returns cameraItem called with them and
 * flag. For any other kind, it returns kotlinx.coroutines.a applied to target, flag and the two
 * arguments cast to coroutine-context types.
 */
package com.evvovio.aselcam

import androidx.compose.runtime.Composer

import com.evvovio.aselcam.camera.CameraInfo

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

// Shared two-argument lambda; kind selects which body runs.
class ComposeLambda(val kind: Int, val flag: Boolean, val target: Any?) : Function2<Any?, Any?, Any?> {
    /**
     * The unchecked casts throw ClassCastException when the arguments or target do not fit the
     * kind chosen at construction.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                val info = target as CameraInfo
                val composer = p1 as Composer
                val changed = p2 as Int
                return cameraItem(info, flag, composer, changed)
            }
            else -> {
                val ref = target as Ref.ObjectRef<Any>
                return kotlinx.coroutines.a(
                    ref as Ref.ObjectRef<*>,
                    flag,
                    p1 as CoroutineContext,
                    p2 as CoroutineContext.Element
                )
            }
        }
    }
}
