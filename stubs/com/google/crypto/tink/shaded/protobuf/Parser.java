// Stand-in for Tink's shaded protobuf runtime (Tink is served, but its shaded runtime names its
// members otherwise): only what app.keyset calls.
package com.google.crypto.tink.shaded.protobuf;

public interface Parser {
    GeneratedMessageLite parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException;
}
