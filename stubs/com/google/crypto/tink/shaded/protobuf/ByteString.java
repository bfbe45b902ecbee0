// Stand-in for Tink's shaded protobuf runtime (Tink is served, but its shaded runtime names its
// members otherwise): only what app.keyset calls.
package com.google.crypto.tink.shaded.protobuf;

public abstract class ByteString {
    public static final ByteString EMPTY = new k_2(new byte[0]);

    private final byte[] bytes;

    ByteString(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public final byte[] toByteArray() {
        return bytes.clone();
    }
}
