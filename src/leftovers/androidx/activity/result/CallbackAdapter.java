/*
 * Adapts one stored Kotlin function to two callback interfaces, an activity-result callback and a
 * double-to-double function, by routing each call to a static helper chosen by the kind tag fixed
 * at construction.
 */
package androidx.activity.result;

import androidx.compose.ui.graphics.colorspace.DoubleFunction;
import androidx.compose.ui.graphics.colorspace.Rgb;

import kotlin.jvm.functions.Function1;

public final class CallbackAdapter implements ActivityResultCallback, DoubleFunction {
    public final int kind;
    public final Function1 function;

    public CallbackAdapter(Function1 function, int kind) {
        this.kind = kind;
        this.function = function;
    }

    @Override
    public double invoke(double value) {
        // Kinds 2, 3 and 4 have their own helpers, and every other kind, including 0 and 1, falls
        // to Rgb.g.
        switch (this.kind) {
            case 2:
                return Rgb.h(this.function, value);
            case 3:
                return Rgb.e(this.function, value);
            case 4:
                return Rgb.b(this.function, value);
            default:
                return Rgb.g(this.function, value);
        }
    }

    @Override
    public void onActivityResult(Object result) {
        // Only kind 0 takes the first helper; kind 2, for example, reaches
        // ActivityResultCallerKt.b here while invoke routes it to Rgb.h.
        switch (this.kind) {
            case 0:
                ActivityResultCallerKt.a(this.function, result);
                return;
            default:
                ActivityResultCallerKt.b(this.function, result);
                return;
        }
    }
}
