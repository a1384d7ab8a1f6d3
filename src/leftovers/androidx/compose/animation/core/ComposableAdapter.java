/*
 * Wraps a receiver and a saved changed mask as a composable Function2, so a composer can later
 * call one of six composable functions by passing itself and an Integer of flags.
 */
package androidx.compose.animation.core;

import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolderKt;
import androidx.compose.foundation.pager.PagerLazyLayoutItemProvider;
import androidx.compose.foundation.text.CoreTextFieldKt;
import androidx.compose.foundation.text.TextLinkScope;
import androidx.compose.foundation.text.selection.TextFieldSelectionManager;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ComposableAdapter implements Function2 {
    public final int kind;
    /**
     * Saved at construction and passed unchanged to every target, separately from the flags
     * supplied on each call.
     */
    public final int changed;
    public final Object receiver;

    public ComposableAdapter(Object receiver, int changed, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlags) {
        switch (this.kind) {
            case 0:
                return InfiniteTransition.a((InfiniteTransition) this.receiver, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
            case 1:
                return BoxKt.a((Modifier) this.receiver, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
            case 2:
                return LazySaveableStateHolderKt.c((Function3) this.receiver, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
            case 3:
                return PagerLazyLayoutItemProvider.a((PagerLazyLayoutItemProvider) this.receiver, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
            case 4:
                return CoreTextFieldKt.j((TextFieldSelectionManager) this.receiver, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
            // Kind 5 and every value above 4 reach TextLinkScope.m.
            default:
                return TextLinkScope.m((TextLinkScope) this.receiver, this.changed, (Composer) composer, ((Integer) changedFlags).intValue());
        }
    }
}
