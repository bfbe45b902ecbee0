/*
 * Defines an immutable protobuf-lite message that holds an int key size and a nested KeyParams. A
 * single default instance is created and registered when the class loads, and parsing and the
 * builder both start from it. The runtime reaches the class through dynamicMethod, which supplies
 * field metadata, new instances, a KeyFormatBuilder and a lazily created shared parser.
 */
package app.keyset;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;
import com.google.crypto.tink.shaded.protobuf.Parser;
import com.google.crypto.tink.shaded.protobuf.RawMessageInfo;

public final class KeyFormat extends GeneratedMessageLite
        implements MessageLiteOrBuilder {
    /**
     * Named first in the field list that dynamicMethod passes to RawMessageInfo, so renaming this
     * or any field means updating those strings too.
     */
    private int bitField0_;
    public static final int KEY_SIZE_FIELD_NUMBER = 1;
    private int keySize_;
    public static final int PARAMS_FIELD_NUMBER = 2;
    private KeyParams params_;
    private static volatile Parser PARSER;
    private static final KeyFormat DEFAULT_INSTANCE = new KeyFormat();

    static {
        // Registration runs after DEFAULT_INSTANCE is assigned, so the runtime can look up a
        // non-null default by class before anything is parsed or built.
        GeneratedMessageLite.registerDefaultInstance(KeyFormat.class, DEFAULT_INSTANCE);
    }

    public static KeyFormat parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (KeyFormat) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }


    public static KeyFormat getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final int getKeySize() {
        return keySize_;
    }

    public final KeyParams getParams() {
        // Never returns null: an unset params_ yields the KeyParams default instance.
        return params_ == null ? KeyParams.getDefaultInstance() : params_;
    }

    @Override
    public final GeneratedMessageLite.Builder newBuilderForType() {
        return createBuilder();
    }

    @Override
    public final GeneratedMessageLite getDefaultInstanceForType() {
        return defaultInstanceForType();
    }

    // Answers the protobuf runtime's requests, indexed by method ordinal.
    @Override
    public final Object dynamicMethod(int method) {
        // Cases are chosen by the ordinal that enums.EnumOrdinals.ordinal derives from the
        // argument; case 0 answers with the byte 1, and case 1 returns null and stores nothing.
        switch (enums.EnumOrdinals.ordinal(method)) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                Object[] objArr = new Object[]{"bitField0_", "keySize_", "params_"};
                return new RawMessageInfo(DEFAULT_INSTANCE, "", objArr);
            case 3:
                return new KeyFormat();
            case 4:
                return new KeyFormatBuilder(KeyFormat.getDefaultInstance());
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = KeyFormat.PARSER;
                // Double-checked locking: the volatile PARSER lets readers skip the lock once it
                // is set, and the recheck inside the lock stops racing threads from installing two
                // parsers.
                if (parser == null) {
                    synchronized (KeyFormat.class) {
                        parser = KeyFormat.PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            KeyFormat.PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
