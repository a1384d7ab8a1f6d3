/*
 * Turns a SeekableTransitionState into a Function1 over Long values, unboxing each argument and
 * passing the state and the value to one of two static helpers.
 */
package androidx.compose.animation.core;

import kotlin.jvm.functions.Function1;

public final class SeekableTransitionAdapter implements Function1 {
    public final int kind;
    public final SeekableTransitionState state;

    public SeekableTransitionAdapter(SeekableTransitionState state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke(Object value) {
        // Kind 0 selects helper c and every other kind selects b; a non-Long argument throws
        // ClassCastException.
        switch (this.kind) {
            case 0:
                return SeekableTransitionState.c(this.state, ((Long) value).longValue());
            default:
                return SeekableTransitionState.b(this.state, ((Long) value).longValue());
        }
    }
}
