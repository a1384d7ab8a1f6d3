/*
 * Stores five objects and a changed mask for a deferred call to one of three composable targets,
 * which is later supplied with a composer and an Integer of flags.
 */
package androidx.compose.animation.core;

import androidx.compose.material3.ListItemKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

import kotlin.jvm.functions.Function2;

public final class ComposableFiveArgAdapter implements Function2 {
    public final int kind;
    public final int changed;
    public final Object first;
    public final Object fifth;
    public final Object fourth;
    public final Object second;
    public final Object third;

    /**
     * Always sets kind 2, and its parameters follow the order in which the default branch passes
     * them; for example, (f, a, b, c, d, 7) stores second c and third a, then invokes n(f, a, b,
     * c, d, 7, ...).
     */
    public ComposableFiveArgAdapter(ComposableLambdaImpl first, Object third, Object fourth, Object second, Object fifth, int changed) {
        this.kind = 2;
        this.first = first;
        this.third = third;
        this.fourth = fourth;
        this.second = second;
        this.fifth = fifth;
        this.changed = changed;
    }

    /**
     * Stores fields in declaration order, so cases 0 and 1 receive their five values exactly as
     * given.
     */
    public ComposableFiveArgAdapter(Object first, Object second, Object third, Object fourth, Object fifth, int changed, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlags) {
        switch (this.kind) {
            case 0:
                return TransitionKt.b((Transition) this.first, (Transition.TransitionAnimationState) this.second, this.third, this.fourth, (FiniteAnimationSpec) this.fifth, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
            case 1:
                return ListItemKt.b((Function2) this.first, (Function2) this.second, (Function2) this.third, (Function2) this.fourth, (Function2) this.fifth, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
            default:
                // Passes third and fourth before second, matching the parameter order of the first
                // constructor.
                return ComposableLambdaImpl.n((ComposableLambdaImpl) this.first, this.third, this.fourth, this.second, this.fifth, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
        }
    }
}
