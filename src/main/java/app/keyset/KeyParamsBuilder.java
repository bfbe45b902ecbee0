/*
 * A protobuf-lite builder that keeps the default message handed to its constructor and reports it
 * as its default instance, with clone delegating to newBuilderForType.
 */
package app.keyset;

import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;

public final class KeyParamsBuilder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
    @Override
    public final GeneratedMessageLite getDefaultInstanceForType() {
        return defaultInstance;
    }


    @Override
    public final Object clone() {
        return newBuilderForType();
    }

    public KeyParamsBuilder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
