/*
 * A protobuf-lite builder tied to the default message given to its constructor;
 * KeyMessage.newBuilder obtains one, and clone returns the result of newBuilderForType instead of
 * calling Object.clone.
 */
package app.keyset;

import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;

public final class KeyMessageBuilder extends GeneratedMessageLite.Builder
        implements MessageLiteOrBuilder {
        @Override
        public final GeneratedMessageLite getDefaultInstanceForType() {
        return defaultInstance;
    }


    @Override
    public final Object clone() {
        return newBuilderForType();
    }

    public KeyMessageBuilder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
