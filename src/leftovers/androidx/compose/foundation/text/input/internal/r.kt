/*
 * Holds an id and two captured values so that one class can serve as the no-argument callback for
 * text field cursor, pointer input and transformation code, and invoke casts both values and
 * forwards them to the target the id picks.
 */
package androidx.compose.foundation.text.input.internal

import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
import kotlin.jvm.internal.Ref

// Shared Function0 whose body is chosen by [c]; the captured values are kept in e and h.
class r : Function0<Any?> {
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

    override fun invoke(): Any? {
        // Id 3 and any id outside 0 to 3 both reach the CodepointTransformation call.
        return when (c) {
            0 -> `TextFieldCoreModifierNode$startCursorJob$1`.a(e as TextFieldCoreModifierNode, h as Ref.IntRef)
            1 -> `TextFieldDecoratorModifierNode$pointerInputNode$1$1`.a(e as TextFieldSelectionState, h as TextFieldDecoratorModifierNode)
            2 -> TransformedTextFieldState.b(e as TransformedTextFieldState, h as OutputTransformation)
            else -> TransformedTextFieldState.a(e as TransformedTextFieldState, h as CodepointTransformation)
        }
    }
}
