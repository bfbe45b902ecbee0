// Stand-in for Tink's shaded protobuf runtime (Tink is served, but its shaded runtime names its
// members otherwise): only what app.keyset calls.
package com.google.crypto.tink.shaded.protobuf;

public final class k_2 extends ByteString {
    public k_2(byte[] bytes) {
        super(bytes);
    }
}
