/*
 * Packs one of seventeen zero-argument calls into a single Function0. The kind tag picks a static
 * target, and the stored receiver and argument are cast to that target's parameter types only when
 * invoke runs. Because the casts are unchecked until then, a mismatched pair given to the
 * constructor fails only on invocation, with ClassCastException. The default branch is the only
 * one with inline logic, turning an enum type holder into a descriptor of its constant names.
 */
package androidx.compose.animation.core;

import android.media.AudioRecord;

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemProviderKt;
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState;
import androidx.compose.foundation.text.Handle;
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState;
import androidx.compose.foundation.text.selection.SelectionManager;
import androidx.compose.foundation.text.selection.SelectionManager_androidKt;
import androidx.compose.foundation.text.selection.TextFieldSelectionManager;
import androidx.compose.foundation.text.selection.TextFieldSelectionManager_androidKt;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.ControlledComposition;
import androidx.compose.runtime.MovableContentStateReference;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.NextFrameEndCallbackQueue;
import androidx.compose.runtime.Recomposer;
import androidx.compose.runtime.State;
import androidx.compose.runtime.retain.RetainKt;
import androidx.compose.runtime.retain.RetainedValueHolder;
import androidx.compose.runtime.retain.RetainedValuesStore;
import androidx.compose.runtime.tooling.CompositionErrorContextImpl;

import com.evvovio.aselcam.MainActivityKt;
import com.evvovio.aselcam.camera.CameraInfo;
import com.evvovio.aselcam.encoder.AudioEncoder;
import com.evvovio.aselcam.network.CommandServer;
import com.evvovio.aselcam.network.StreamServer;
import com.evvovio.aselcam.service.CameraStreamService;

import descriptors.EnumDescriptor;
import descriptors.NamedDescriptor;

import enums.EnumTypeInfo;

import runtime.CompositionRef;

import java.net.Socket;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.channels.Channel;

public final class Function0Adapter implements Function0 {
    /**
     * Chooses the branch; values 0 to 15 name a target, and any other value builds the enum
     * descriptor.
     */
    public final int kind;
    public final Object argument;
    public final Object receiver;

    /**
     * Parameters arrive as kind, receiver, argument, which differs from the field declaration
     * order; each is stored once and never changed.
     */
    public Function0Adapter(int kind, Object receiver, Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AnimateAsStateKt.a((Channel) this.receiver, this.argument);
            case 1:
                return LazyStaggeredGridItemProviderKt.a((State) this.receiver, (LazyStaggeredGridState) this.argument);
            case 2:
                return TextFieldSelectionState.f((TextFieldSelectionState) this.receiver, (Handle) this.argument);
            case 3:
                return SelectionManager_androidKt.f((SelectionManager) this.receiver, (MutableState) this.argument);
            case 4:
                return TextFieldSelectionManager_androidKt.k((TextFieldSelectionManager) this.receiver, (MutableState) this.argument);
            case 5:
                return ComposerImpl.f((ComposerImpl) this.receiver, (MovableContentStateReference) this.argument);
            case 6:
                return NextFrameEndCallbackQueue.a((NextFrameEndCallbackQueue) this.receiver, (Function0) this.argument);
            case 7:
                // The receiver for this case is a CompositionRef, not a Recomposer, even though
                // the target is a static method on Recomposer.
                return Recomposer.e((CompositionRef) this.receiver, (ControlledComposition) this.argument);
            case 8:
                return RetainKt.a((RetainedValueHolder) this.receiver, (RetainedValuesStore) this.argument);
            case 9:
                return CompositionErrorContextImpl.a((CompositionErrorContextImpl) this.receiver, this.argument);
            case 10:
                return MainActivityKt.selectAddress((String) this.receiver, (MutableState) this.argument);
            case 11:
                return MainActivityKt.selectCamera((CameraStreamService) this.receiver, (CameraInfo) this.argument);
            case 12:
                // Here the argument is passed first as a String and the receiver second as a
                // Function2, the reverse of the neighbouring cases.
                return MainActivityKt.onItemClick((String) this.argument, (Function2) this.receiver);
            case 13:
                return AudioEncoder.runRecordLoop((AudioEncoder) this.receiver, (AudioRecord) this.argument);
            case 14:
                return CommandServer.handleClientConnection((CommandServer) this.receiver, (Socket) this.argument);
            case 15:
                return StreamServer.ClientHandler.runWriter((StreamServer.ClientHandler) this.receiver, (StreamServer) this.argument);
            default:
                {
                    // Builds a descriptor listing the names of all enum constants.
                    EnumTypeInfo enumType = (EnumTypeInfo) this.receiver;
                    // The argument becomes the descriptor's name, and the receiver must be an
                    // EnumTypeInfo whose values field holds an Enum array.
                    String name = (String) this.argument;
                    Enum[] values;
                    // The array is read once and its length sizes the descriptor, so an enum with
                    // three constants gives a descriptor created with 3 elements.
                    NamedDescriptor descriptor = new EnumDescriptor(name, (values = (Enum[]) enumType.values).length);
                    // Names are added in array order; an empty values array yields a descriptor
                    // with no elements rather than an error.
                    for (Enum value : values) {
                        descriptor.addElement(value.name());
                    }
                    return descriptor;
                }
        }
    }
}
