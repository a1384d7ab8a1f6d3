/*
 * Captures a receiver, an extra argument and a changed mask, so a composer can later invoke one of
 * ten composable targets with itself and an Integer of flags. The kind tag chooses the target and
 * sets the runtime types expected in receiver and argument, which are checked only by the casts
 * inside invoke. Two constructors let callers supply changed and argument in either order.
 */
package androidx.compose.animation.core;

import androidx.compose.foundation.CanvasKt;
import androidx.compose.foundation.contextmenu.ContextMenuColors;
import androidx.compose.foundation.contextmenu.ContextMenuScope;
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactoryKt;
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionLocalContext;
import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidedValue;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.runtime.internal.ComposableLambdaNImpl;
import androidx.compose.runtime.retain.LocalRetainedValuesStoreKt;
import androidx.compose.runtime.retain.RetainedValuesStore;
import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ComposableArgsAdapter implements Function2 {
    public final Object argument;
    public final int changed;
    public final int kind;
    public final Object receiver;

    /**
     * Takes changed before argument; both constructors fill the same four fields, so either one
     * gives an identical adapter for the same values.
     */
    public ComposableArgsAdapter(Object receiver, int changed, Object argument, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.changed = changed;
        this.argument = argument;
    }

    /**
     * Takes argument before changed; for example, (r, a, 3, 4) here and (r, 3, a, 4) above both
     * produce kind 4 with receiver r, argument a and changed 3.
     */
    public ComposableArgsAdapter(Object receiver, Object argument, int changed, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlags) {
        switch (this.kind) {
            case 0:
                return Transition.a((Transition) this.receiver, this.argument, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
            case 1:
                return CanvasKt.c((Modifier) this.receiver, (Function1) this.argument, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
            case 2:
                return ContextMenuScope.b((ContextMenuScope) this.receiver, (ContextMenuColors) this.argument, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
            case 3:
                // This target takes the changed mask before the argument, unlike the other
                // branches.
                return LazyLayoutItemContentFactoryKt.b((LazyLayoutItemProvider) this.receiver, this.changed, this.argument, (Composer) composer, ((Integer) changedFlags).intValue());
            case 4:
                return CompositionLocalKt.a((ProvidedValue) this.receiver, (Function2) this.argument, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
            case 5:
                // Kind 5 expects the receiver to be a ProvidedValue array, while kind 4 expects a
                // single ProvidedValue.
                return CompositionLocalKt.c((ProvidedValue[]) this.receiver, (Function2) this.argument, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
            case 6:
                return CompositionLocalKt.b((CompositionLocalContext) this.receiver, (Function2) this.argument, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
            case 7:
                return ComposableLambdaImpl.o((ComposableLambdaImpl) this.receiver, this.argument, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
            case 8:
                // Here the receiver is an Object array and the argument a ComposableLambdaNImpl,
                // which is passed after the changed mask.
                return ComposableLambdaNImpl.a((Object[]) this.receiver, this.changed, (ComposableLambdaNImpl) this.argument, (Composer) composer, ((Integer) changedFlags).intValue());
            default:
                // Kind 9 and any value outside 0 to 8 reach this branch.
                return LocalRetainedValuesStoreKt.a((RetainedValuesStore) this.receiver, (Function2) this.argument, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
        }
    }
}
