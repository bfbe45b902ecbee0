// Stand-in for Tink's shaded protobuf runtime (Tink is served, but its shaded runtime names its
// members otherwise): only what app.keyset calls.
package com.google.crypto.tink.shaded.protobuf;

import java.io.IOException;

public class InvalidProtocolBufferException extends IOException {
    public InvalidProtocolBufferException(IOException cause) {
        super(cause.getMessage(), cause);
    }
}
