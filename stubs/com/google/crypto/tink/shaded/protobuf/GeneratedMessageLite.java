// Stand-in for Tink's shaded protobuf runtime (Tink is served, but its shaded runtime names its
// members otherwise): only what app.keyset calls. Parsing reads the wire format through
// protobuf-javalite's CodedInputStream; a message's fields are the names its dynamicMethod(3)
// lists after bitField0_, numbered from 1, each read by its Java type (int, ByteString or a nested
// message).
package com.google.crypto.tink.shaded.protobuf;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class GeneratedMessageLite {
    private static final Map<Class<?>, GeneratedMessageLite> DEFAULTS = new ConcurrentHashMap<>();

    protected static void registerDefaultInstance(Class<?> type, GeneratedMessageLite defaultInstance) {
        DEFAULTS.put(type, defaultInstance);
    }

    protected static GeneratedMessageLite parseFrom(GeneratedMessageLite defaultInstance, ByteString data,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        try {
            return read(defaultInstance, data.toByteArray());
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e);
        }
    }

    private static GeneratedMessageLite read(GeneratedMessageLite defaultInstance, byte[] data) throws IOException {
        Object[] names = ((RawMessageInfo) defaultInstance.dynamicMethod(3)).objects;
        GeneratedMessageLite message = (GeneratedMessageLite) defaultInstance.dynamicMethod(4);
        CodedInputStream in = CodedInputStream.newInstance(data);
        try {
            int tag;
            while ((tag = in.readTag()) != 0) {
                int number = WireFormat.getTagFieldNumber(tag);
                Field field = number < names.length ? message.getClass().getDeclaredField((String) names[number]) : null;
                Class<?> type = field == null ? null : field.getType();
                int wireType = type == int.class ? WireFormat.WIRETYPE_VARINT : WireFormat.WIRETYPE_LENGTH_DELIMITED;
                // A field this reader does not know, or whose wire type differs from the one
                // implied by its Java type, is skipped and lost here, whereas protobuf-lite keeps
                // such fields as unknown fields on the message.
                if (field == null || WireFormat.getTagWireType(tag) != wireType) {
                    if (!in.skipField(tag)) break;
                    continue;
                }
                field.setAccessible(true);
                if (type == int.class) {
                    field.setInt(message, in.readInt32());
                } else if (type == ByteString.class) {
                    field.set(message, ByteString.copyFrom(in.readByteArray()));
                } else {
                    Class.forName(type.getName(), true, type.getClassLoader()); // registers its default
                    // A nested message field that occurs twice is replaced by the later copy here,
                    // whereas protobuf merges the two occurrences.
                    field.set(message, read(DEFAULTS.get(type), in.readByteArray()));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        in.checkLastTagWas(0);
        return message;
    }

    public abstract Builder newBuilderForType();

    protected abstract Object dynamicMethod(int method);

    protected final Builder createBuilder() {
        return (Builder) dynamicMethod(5);
    }

    protected final GeneratedMessageLite defaultInstanceForType() {
        return (GeneratedMessageLite) dynamicMethod(6);
    }

    public abstract static class Builder {
        protected final GeneratedMessageLite defaultInstance;

        protected Builder(GeneratedMessageLite defaultInstance) {
            this.defaultInstance = defaultInstance;
        }

        protected final Builder newBuilderForType() {
            return defaultInstance.newBuilderForType();
        }
    }

    public static class DefaultInstanceBasedParser implements Parser {
        private final GeneratedMessageLite defaultInstance;

        public DefaultInstanceBasedParser(GeneratedMessageLite defaultInstance) {
            this.defaultInstance = defaultInstance;
        }

        @Override
        public GeneratedMessageLite parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(defaultInstance, data, extensionRegistry);
        }
    }
}
