/*
 * A GeneratedMessageLite builder whose default instance is the message its constructor receives;
 * getDefaultInstanceForType returns that message, and clone answers with the result of
 * newBuilderForType.
 */
package app.keyset;

import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;

public final class KeyTemplateBuilder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
    @Override
    public final GeneratedMessageLite getDefaultInstanceForType() {
        return defaultInstance;
    }


    @Override
    public final Object clone() {
        return newBuilderForType();
    }

    public KeyTemplateBuilder(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
