/*
 * Wraps a stored lambda as a Function1 that forwards both the lambda and the call argument to a
 * SuspendAnimationKt helper.
 */
package androidx.compose.animation.core;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class LambdaAdapter implements Function1 {
    public final int kind;
    public final Function function;

    public LambdaAdapter(Function function, int kind) {
        this.kind = kind;
        this.function = function;
    }

    @Override
    public final Object invoke(Object argument) {
        // Kind 0 expects a Function2 and an AnimationScope, and any other kind expects a Function1
        // and a Long; the casts fail at call time otherwise.
        switch (this.kind) {
            case 0:
                return SuspendAnimationKt.h((Function2) this.function, (AnimationScope) argument);
            default:
                return SuspendAnimationKt.e((Function1) this.function, (Long) argument);
        }
    }
}
