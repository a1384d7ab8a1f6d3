/*
 * Holds an id and two captured values so that one class can act as the single-argument callback
 * for handwriting match handling and text field semantics, and invoke passes its argument after
 * the captured pair.
 */
package androidx.compose.foundation.text.input.internal

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.AnnotatedString
import kotlin.jvm.internal.Ref
import kotlin.text.MatchResult

// Shared Function1 whose body is chosen by [c]; the captured values are kept in e and h.
class k : Function1<Any?, Any?> {
    @JvmField
    val c: Int

    @JvmField
    val e: Any?

    @JvmField
    val h: Any?

    constructor(classId: Int, first: Any?, second: Any?) {
        c = classId
        e = first
        h = second
    }

    override fun invoke(argument: Any?): Any? {
        // Ids 0 and 1 expect a MatchResult argument and every other id expects an AnnotatedString,
        // and a mismatch throws ClassCastException.
        return when (c) {
            0 -> HandwritingGestureApi34.a(e as Ref.IntRef, h as Ref.IntRef, argument as MatchResult)
            1 -> HandwritingGestureApi34.b(e as Ref.IntRef, h as Ref.IntRef, argument as MatchResult)
            else -> CoreTextFieldSemanticsModifierNode.c(e as CoreTextFieldSemanticsModifierNode, h as SemanticsPropertyReceiver, argument as AnnotatedString)
        }
    }
}
