// Stand-in for Tink's shaded protobuf runtime (Tink is served, but its shaded runtime names its
// members otherwise): only what app.keyset calls.
package com.google.crypto.tink.shaded.protobuf;

public final class ByteString {
    public static final ByteString EMPTY = new ByteString(new byte[0]);

    private final byte[] bytes;

    private ByteString(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public static ByteString copyFrom(byte[] bytes) {
        return new ByteString(bytes);
    }

    public final byte[] toByteArray() {
        return bytes.clone();
    }
}
