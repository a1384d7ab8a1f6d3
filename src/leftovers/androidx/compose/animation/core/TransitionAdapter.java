/*
 * Holds a Transition and, when invoked with no arguments, passes it to Transition.c for kind 0 or
 * to Transition.d for every other kind, returning that result.
 */
package androidx.compose.animation.core;

import kotlin.jvm.functions.Function0;

public final class TransitionAdapter implements Function0 {
    public final int kind;
    public final Transition transition;

    public TransitionAdapter(Transition transition, int kind) {
        this.kind = kind;
        this.transition = transition;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Transition.c(this.transition);
            default:
                return Transition.d(this.transition);
        }
    }
}
