// Stand-in for Tink's shaded protobuf runtime (Tink is served, but its shaded runtime names its
// members otherwise): only what app.keyset calls.
package com.google.crypto.tink.shaded.protobuf;

public final class RawMessageInfo {
    final Object[] objects;

    public RawMessageInfo(GeneratedMessageLite defaultInstance, String info, Object[] objects) {
        this.objects = objects;
    }
}
