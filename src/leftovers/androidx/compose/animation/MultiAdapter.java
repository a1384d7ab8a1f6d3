/*
 * Combines two roles in one class. An instance tagged with a kind answers the double-function,
 * text-inclusion, pause and visual-transformation interfaces by delegating to static helpers. A
 * set of static methods builds a message by concatenation and throws an exception. Every throw
 * helper is declared void but never returns normally, so a caller can treat the call as the end of
 * its path. The checked-exception variants throw inside a try block and rethrow the caught
 * throwable through sneakyThrow, which lets a checked exception leave a method that declares none.
 */
package androidx.compose.animation;

import android.os.RemoteException;

import androidx.compose.runtime.ShouldPauseCallback;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.graphics.colorspace.ColorSpaces;
import androidx.compose.ui.graphics.colorspace.DoubleFunction;
import androidx.compose.ui.graphics.colorspace.Rgb;
import androidx.compose.ui.layout.LayoutNodeSubcompositionsState;
import androidx.compose.ui.text.AnnotatedString;
import androidx.compose.ui.text.TextInclusionStrategy;
import androidx.compose.ui.text.input.TransformedText;
import androidx.compose.ui.text.input.VisualTransformation;
import androidx.fragment.app.Fragment;

import com.google.android.gms.internal.ads.lb1;
import com.google.android.gms.internal.ads.mb1;

import java.security.GeneralSecurityException;

public final class MultiAdapter implements DoubleFunction, ShouldPauseCallback, TextInclusionStrategy, VisualTransformation {
    /**
     * Selects the delegate in invoke and isIncluded; filter and shouldPause ignore it, so every
     * kind gives the same result there.
     */
    public final int kind;

    public MultiAdapter(int kind) {
        this.kind = kind;
    }

    public static void throwClassCast() {
        throw new ClassCastException();
    }

    public static void throwAlreadyAttached(Fragment fragment, String prefix) {
        // The message is the prefix followed directly by the fragment's toString and a fixed
        // suffix, with no separator added, so the prefix must carry its own spacing.
        throw new IllegalStateException(new StringBuilder(prefix).append(fragment.toString())
                .append(" is already attached to a FragmentManager.").toString());
    }

    public static void throwIllegalStateFor(Object value, String prefix) {
        String message = new StringBuilder(prefix).append(value).toString();
        throw new IllegalStateException(message.toString());
    }

    public static void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void throwIllegalArgument(String prefix, Object first, Object second) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(first).append(second).toString());
    }

    public static void throwIllegalArgument(String prefix, Object first, Object second, Object third) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(first).append(second).append(third).toString());
    }

    /**
     * The int suffix is cast to char before it is appended, so passing 65 adds the letter A rather
     * than the digits 6 and 5.
     */
    public static void throwIllegalArgumentChar(String prefix, Object first, Object second, Object third, int suffix) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(first).append(second).append(third).append((char) suffix)
                .toString());
    }

    public static void throwIllegalState(String prefix, Object first, Object second, Object third, Object fourth) {
        String message = new StringBuilder(prefix).append(first).append(second).append(third).append(fourth).toString();
        throw new IllegalStateException(message);
    }

    public static void throwRuntime(String prefix, Object value, Throwable cause) {
        throw new RuntimeException(new StringBuilder(prefix).append(value).toString(), cause);
    }

    public static void throwRuntime(String message, Throwable cause) {
        throw new RuntimeException(message, cause);
    }

    /**
     * Appends to the caller's builder in place, so that builder still holds the full message after
     * the throw.
     */
    public static void throwIllegalArgumentBuilt(StringBuilder builder, Object first, Object second) {
        builder.append(first);
        builder.append(second);
        String message = builder.toString();
        throw new IllegalArgumentException(message.toString());
    }

    public static void throwRemote() {
        // RemoteException is checked; catching it here and passing it through sneakyThrow rethrows
        // the same object unwrapped, even though this method declares no exceptions.
        try {
            throw new RemoteException();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void throwInvalidState(Object value, String prefix) {
        String message = new StringBuilder(prefix).append(value).toString();
        throw new IllegalStateException(message);
    }

    public static void throwGeneralSecurity(String message) {
        try {
            // Follows the same pattern as throwRemote, so the GeneralSecurityException built from
            // the message reaches the caller as is, not wrapped in a RuntimeException.
            throw new GeneralSecurityException(message);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void throwIllegalState(String prefix, Object first, Object second) {
        throw new IllegalStateException(new StringBuilder(prefix).append(first).append(second).toString());
    }

    public static void throwAdsFailure() {
        try {
            // The lb1 instance is rethrown through sneakyThrow in the same way, so the caller
            // receives it undeclared whether or not its type is checked.
            throw new lb1();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void throwAdsException(String message) {
        try {
            throw new mb1(message);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void throwInvalidArgument(String prefix, Object first, Object second) {
        String message = new StringBuilder(prefix).append(first).append(second).toString();
        throw new IllegalArgumentException(message.toString());
    }

    @Override
    public TransformedText filter(AnnotatedString annotatedString) {
        return VisualTransformation.Companion.a(annotatedString);
    }

    @Override
    public double invoke(double value) {
        // Kinds 1 to 6 map to six ColorSpaces helpers; kind 0 and any other value use Rgb.f.
        switch (this.kind) {
            case 1:
                return ColorSpaces.a(value);
            case 2:
                return ColorSpaces.e(value);
            case 3:
                return ColorSpaces.f(value);
            case 4:
                return ColorSpaces.c(value);
            case 5:
                return ColorSpaces.b(value);
            case 6:
                return ColorSpaces.d(value);
            default:
                return Rgb.f(value);
        }
    }

    @Override
    public boolean isIncluded(Rect rect, Rect rect2) {
        // Only 9 and 10 pick their own strategy; every other kind, including those used for
        // invoke, reaches Companion.b.
        switch (this.kind) {
            case 9:
                return TextInclusionStrategy.Companion.c(rect, rect2);
            case 10:
                return TextInclusionStrategy.Companion.a(rect, rect2);
            default:
                return TextInclusionStrategy.Companion.b(rect, rect2);
        }
    }

    @Override
    public boolean shouldPause() {
        return LayoutNodeSubcompositionsState.a();
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call and the cast is erased at run time, so
        // the original throwable propagates unchanged. The declared return type lets callers write
        // throw sneakyThrow(...), which tells the compiler the path ends there.
        throw (T) thrown;
    }
}
