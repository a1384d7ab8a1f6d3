/*
 * Packs up to three captured values and a numeric id so that one class can serve as the
 * no-argument callback for lazy lists, pagers, the runtime, lifecycle and the camera service.
 * Whoever holds it calls invoke, which casts the stored values and returns whatever the chosen
 * static target returns.
 */
package androidx.compose.foundation.lazy

import androidx.compose.foundation.pager.LazyLayoutPagerKt
import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.runtime.Anchor
import androidx.compose.runtime.SlotWriter
import androidx.compose.runtime.State
import androidx.compose.runtime.changelist.OperationErrorContext
import androidx.compose.runtime.changelist.OperationKt
import androidx.compose.runtime.internal.AwaiterQueue
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.DropUnlessLifecycleKt
import com.evvovio.aselcam.applyCameraList
import com.evvovio.aselcam.encoder.VideoEncoder
import com.evvovio.aselcam.onServiceAction
import com.evvovio.aselcam.service.CameraStreamService
import kotlin.jvm.internal.Ref

// Shared Function0 whose body is chosen by [c]; the captured values are kept in e, h and i.
class j : Function0<Any?> {
    /**
     * Values 0 through 7 pick a target, and any other value runs the VideoEncoder step.
     */
    @JvmField
    val c: Int

    @JvmField
    val h: Any?

    @JvmField
    val i: Any?

    @JvmField
    val e: Any?

    constructor(first: Any?, second: Any?, state: State<*>, classId: Int) {
        // A State third argument lands in e, so ids 6 and 7 read the fields as h, i, e: j(list,
        // service, state, 6) calls applyCameraList(list, service, state).
        c = classId
        h = first
        i = second
        e = state
    }

    /**
     * Here the first argument goes to e. The static type of the third argument picks the overload,
     * so it decides which field each value ends up in.
     */
    constructor(first: Any?, second: Any?, third: Any?, classId: Int) {
        c = classId
        e = first
        h = second
        i = third
    }

    override fun invoke(): Any? {
        return when (c) {
            0 -> LazyListItemProviderKt.b(e as State<*>, h as LazyListState, i as LazyItemScopeImpl)
            1 -> LazyLayoutPagerKt.e(e as State<*>, h as State<*>, i as Function0<*>)
            2 -> BringIntoViewResponderNode.b(e as BringIntoViewResponderNode, h as LayoutCoordinates, i as Function0<*>)
            3 -> OperationKt.a(e as Anchor, h as SlotWriter, i as OperationErrorContext)
            4 -> AwaiterQueue.a(e as AwaiterQueue.Awaiter, h as AwaiterQueue, i as Ref.IntRef)
            5 -> DropUnlessLifecycleKt.a(e as LifecycleOwner, h as Lifecycle.State, i as Function0<*>)
            6 -> applyCameraList(h as List<*>, i as CameraStreamService, e as State<*>)
            7 -> onServiceAction(h as CameraStreamService, i as Function0<*>, e as State<*>)
            else -> VideoEncoder.runDrainLoopStep(e as VideoEncoder, h as Ref.ObjectRef<*>, i as Ref.ObjectRef<*>)
        }
    }
}
