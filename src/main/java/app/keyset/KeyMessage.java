/*
 * Defines a protobuf-lite message that holds an int version, raw key bytes and a nested KeyParams.
 * One default instance is created and registered at class load, and it anchors parsing, builder
 * creation and the parser lookup. The static setters write fields of a given message in place. The
 * runtime reaches the class through dynamicMethod for field metadata, new instances, a
 * KeyMessageBuilder and a lazily created shared parser.
 */
package app.keyset;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;
import com.google.crypto.tink.shaded.protobuf.Parser;
import com.google.crypto.tink.shaded.protobuf.RawMessageInfo;

public final class KeyMessage extends GeneratedMessageLite
        implements MessageLiteOrBuilder {
    private int bitField0_;
    public static final int VERSION_FIELD_NUMBER = 1;
    private int version_;
    public static final int KEY_VALUE_FIELD_NUMBER = 2;
    /**
     * Starts as ByteString.EMPTY, so getKeyValue returns an empty value rather than null for a
     * message whose key was never set.
     */
    private ByteString keyValue_ = ByteString.EMPTY;
    public static final int PARAMS_FIELD_NUMBER = 3;
    private KeyParams params_;
    private static volatile Parser PARSER;
    private static final KeyMessage DEFAULT_INSTANCE = new KeyMessage();

    static {
        GeneratedMessageLite.registerDefaultInstance(KeyMessage.class, DEFAULT_INSTANCE);
    }

    public static void setKeyValue(KeyMessage keyMessage, ByteString keyValue) {
        // Calling getClass throws NullPointerException for a null message before any field is
        // written; keyValue itself is stored as given, and no presence bit is recorded.
        keyMessage.getClass();
        keyMessage.keyValue_ = keyValue;
    }

    public static void setParams(KeyMessage keyMessage, KeyParams keyParams) {
        keyMessage.getClass();
        keyMessage.params_ = keyParams;
        // The bit with value 1 marks params as present, but getParams only checks params_ for
        // null, so passing a null keyParams sets the bit while the getter still returns the
        // KeyParams default.
        keyMessage.bitField0_ |= 1;
    }

    public static KeyMessageBuilder newBuilder() {
        // The cast relies on createBuilder returning the KeyMessageBuilder that dynamicMethod's
        // case 4 constructs from the default instance.
        return (KeyMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static KeyMessage parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return (KeyMessage) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Parser parser() {
        // The cast succeeds only if enums.EnumOrdinals.ordinal maps 7 to case 6, the case that
        // returns the shared parser; the other cases return other types or throw.
        return (Parser) DEFAULT_INSTANCE.dynamicMethod(7);
    }


    public static KeyMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final ByteString getKeyValue() {
        return keyValue_;
    }

    public final KeyParams getParams() {
        return params_ == null ? KeyParams.getDefaultInstance() : params_;
    }

    public final int getVersion() {
        return version_;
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
        // argument; case 0 answers with the byte 1, and case 1 returns null and keeps nothing.
        switch (enums.EnumOrdinals.ordinal(method)) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                // These names must match the declared fields, in this order, because the runtime
                // finds the fields by name.
                Object[] objArr = new Object[]{"bitField0_", "version_", "keyValue_", "params_"};
                return new RawMessageInfo(DEFAULT_INSTANCE, "", objArr);
            case 3:
                return new KeyMessage();
            case 4:
                return new KeyMessageBuilder(KeyMessage.getDefaultInstance());
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = KeyMessage.PARSER;
                // Double-checked locking on the volatile PARSER: once it is set, readers skip the
                // lock, and the recheck inside the lock stops racing threads from creating two
                // parsers.
                if (parser == null) {
                    synchronized (KeyMessage.class) {
                        parser = KeyMessage.PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            KeyMessage.PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
