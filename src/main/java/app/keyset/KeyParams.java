/*
 * A protobuf lite message that the runtime drives through dynamicMethod. The static block
 * registers the shared default instance. The runtime then asks dynamicMethod, by request number,
 * for message info, new instances, builders, the default instance and the parser.
 * EnumOrdinals.ordinal shifts that number down by one before the switch.
 */
package app.keyset;

import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;
import com.google.crypto.tink.shaded.protobuf.Parser;
import com.google.crypto.tink.shaded.protobuf.RawMessageInfo;

public final class KeyParams extends GeneratedMessageLite
        implements MessageLiteOrBuilder {
    private static volatile Parser PARSER;
    private static final KeyParams DEFAULT_INSTANCE = new KeyParams();

    static {
        GeneratedMessageLite.registerDefaultInstance(KeyParams.class, DEFAULT_INSTANCE);
    }

    public static KeyParams getDefaultInstance() {
        return DEFAULT_INSTANCE;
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
        // For example, request 7 becomes ordinal 6 and returns the parser; any request outside 1
        // to 7 throws UnsupportedOperationException.
        switch (enums.EnumOrdinals.ordinal(method)) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[0]);
            case 3:
                return new KeyParams();
            case 4:
                return new KeyParamsBuilder(KeyParams.getDefaultInstance());
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                Parser parser = KeyParams.PARSER;
                // This is double-checked locking on the class. The volatile PARSER makes a parser
                // built by one thread visible to the others, and only the first caller to find it
                // null under the lock creates it.
                if (parser == null) {
                    synchronized (KeyParams.class) {
                        parser = KeyParams.PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            KeyParams.PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
