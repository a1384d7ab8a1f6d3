/*
 * Defers one of two zero-argument calls on a stored receiver: kind 0 treats it as a CoroutineScope
 * and any other kind as a SeekableTransitionState, with the cast happening only when invoke runs.
 */
package androidx.compose.animation.core;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

public final class Function0Receiver implements Function0 {
    public final int kind;
    public final Object receiver;

    public Function0Receiver(Object receiver, int kind) {
        this.kind = kind;
        this.receiver = receiver;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return InfiniteTransition$run$1$1.b((CoroutineScope) this.receiver);
            default:
                return SeekableTransitionState.a((SeekableTransitionState) this.receiver);
        }
    }
}
