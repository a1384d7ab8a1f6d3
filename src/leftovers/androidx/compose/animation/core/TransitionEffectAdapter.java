/*
 * Adapts a Transition to a Function1 that receives a DisposableEffectScope and passes both to
 * TransitionKt.i for kind 0 or to TransitionKt.f for other kinds.
 */
package androidx.compose.animation.core;

import androidx.compose.runtime.DisposableEffectScope;

import kotlin.jvm.functions.Function1;

public final class TransitionEffectAdapter implements Function1 {
    public final int kind;
    public final Transition transition;

    public TransitionEffectAdapter(Transition transition, int kind) {
        this.kind = kind;
        this.transition = transition;
    }

    @Override
    public final Object invoke(Object scope) {
        // A scope argument of any other type throws ClassCastException when invoke runs.
        switch (this.kind) {
            case 0:
                return TransitionKt.i(this.transition, (DisposableEffectScope) scope);
            default:
                return TransitionKt.f(this.transition, (DisposableEffectScope) scope);
        }
    }
}
