/*
 * Binds an AnimationState to a Function0, so invoke hands it to SuspendAnimationKt.d for kind 0 or
 * to SuspendAnimationKt.j for any other kind.
 */
package androidx.compose.animation.core;

import kotlin.jvm.functions.Function0;

public final class AnimationStateAdapter implements Function0 {
    public final int kind;
    public final AnimationState state;

    public AnimationStateAdapter(int kind, AnimationState state) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SuspendAnimationKt.d(this.state);
            default:
                return SuspendAnimationKt.j(this.state);
        }
    }
}
