// Stand-in for the game's RegistryFriendlyByteBuf: bytes written and read back, with the game's
// var-int and length-limited UTF-8 string encodings.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final byte[] in;
    private int readIndex;

    /** For writing. */
    public RegistryFriendlyByteBuf() {
        // Reads from this buffer never see its own writes, unlike the game's, whose reader follows
        // its writer in one buffer.
        this.in = new byte[0];
    }

    /** For reading what was written. */
    public RegistryFriendlyByteBuf(byte[] bytes) {
        this.in = bytes;
    }

    public byte[] toByteArray() { return out.toByteArray(); }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public void writeBoolean(boolean value) { out.write(value ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }

    private byte readByte() {
        if (readIndex >= in.length) throw new IndexOutOfBoundsException("read past the end of the buffer");
        return in[readIndex++];
    }

    /** At most maxLength characters, written as a var-int byte count and UTF-8. */
    public void writeUtf(String s, int maxLength) {
        // The game throws Netty's EncoderException for these limits, not IllegalArgumentException.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    public String readUtf(int maxLength) {
        int n = readVarInt();
        // The game throws DecoderException for these length checks instead.
        if (n > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0 || readIndex + n > in.length) throw new IndexOutOfBoundsException("string runs past the end of the buffer");
        String s = new String(in, readIndex, n, StandardCharsets.UTF_8);
        readIndex += n;
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
}
