/*
 * Checks how KeyMessage and KeyFormat decode protobuf wire bytes through parseFrom with an empty
 * extension registry. The bytes helper turns int literals into a ByteString, so each test spells
 * out tags and payloads directly. The tests cover known fields being read while unknown or
 * mistyped fields are skipped, absent fields falling back to defaults, and malformed input raising
 * InvalidProtocolBufferException. They also check that the builder and the shared parser tie back
 * to the default instance.
 */
package app.keyset;

import static org.junit.Assert.*;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import org.junit.Test;

public class KeyMessageTest {
    /**
     * An empty registry is enough because no test bytes carry extensions; the same one is passed
     * to every parse call.
     */
    private static final ExtensionRegistryLite REG = new ExtensionRegistryLite();

    private static ByteString bytes(int... b) {
        byte[] out = new byte[b.length];
        // The cast keeps only the low eight bits of each int, so values up to 0xFF can be written
        // as plain literals.
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return ByteString.copyFrom(out);
    }

    @Test
    public void keyFormatReadsKeySizeAndParamsSkippingOthers() throws Exception {
        // field 1 as bytes (wrong wire type, skipped), key size 32, params {unknown field}, field 9
        KeyFormat f = KeyFormat.parseFrom(bytes(0x0A, 1, 5, 0x08, 32, 0x12, 2, 0x08, 7, 0x48, 1), REG);
        assertEquals(32, f.getKeySize());
        // assertNotSame shows the nested params bytes were parsed into their own message, even
        // though their only field is unknown.
        assertNotSame(KeyParams.getDefaultInstance(), f.getParams());
    }

    @Test
    public void keyMessageReadsVersionKeyValueAndParams() throws Exception {
        KeyMessage m = KeyMessage.parseFrom(bytes(0x08, 1, 0x12, 3, 9, 8, 7, 0x1A, 0), REG);
        assertEquals(1, m.getVersion());
        assertArrayEquals(new byte[]{9, 8, 7}, m.getKeyValue().toByteArray());
        // The tag 0x1A with length 0 still marks params as present, so even an empty nested
        // message is a new object and not the shared default.
        assertNotSame(KeyParams.getDefaultInstance(), m.getParams());
    }

    @Test
    public void missingFieldsReadAsDefaults() throws Exception {
        KeyMessage m = KeyMessage.parseFrom(bytes(), REG);
        assertEquals(0, m.getVersion());
        assertEquals(0, m.getKeyValue().toByteArray().length);
        // With no params bytes at all, the getter returns the very default instance, which
        // assertSame checks by identity.
        assertSame(KeyParams.getDefaultInstance(), m.getParams());
        assertSame(KeyParams.getDefaultInstance(), KeyFormat.parseFrom(bytes(0x08, 16), REG).getParams());
    }

    @Test
    public void nonMessageBytesThrow() {
        // key value longer than the bytes; text ("hello": ends in a stray end-group tag); tag 0
        for (ByteString b : new ByteString[]{bytes(0x12, 5, 1), ByteString.copyFrom("hello".getBytes()), bytes(0)}) {
            assertThrows(InvalidProtocolBufferException.class, () -> KeyMessage.parseFrom(b, REG));
        }
    }

    @Test
    public void newBuilderAndParser() throws Exception {
        KeyMessageBuilder b = KeyMessage.newBuilder();
        assertSame(KeyMessage.getDefaultInstance(), b.getDefaultInstanceForType());
        // parser() must hand back one shared instance on every call.
        assertSame(KeyMessage.parser(), KeyMessage.parser());
        KeyMessage m = (KeyMessage) KeyMessage.parser().parseFrom(bytes(0x08, 3), REG);
        assertEquals(3, m.getVersion());
    }
}
