/* Stand-in for the game's packet buffer: a growable byte buffer with what HowToGo calls. */
package net.minecraft.network;

import java.util.Arrays;

public class FriendlyByteBuf {

    private byte[] bytes;
    private int writeIndex;
    private int readIndex;

    public FriendlyByteBuf() {
        this.bytes = new byte[64];
    }

    /** A buffer to read these bytes from. */
    public FriendlyByteBuf(byte[] content) {
        this.bytes = content.clone();
        this.writeIndex = content.length;
    }

    /** The bytes written and not yet read. */
    public int readableBytes() {
        return writeIndex - readIndex;
    }

    /** A copy of the bytes written and not yet read. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(bytes, readIndex, writeIndex);
    }

    /** A length (as a varint), then the bytes. */
    public FriendlyByteBuf writeByteArray(byte[] array) {
        writeVarInt(array.length);
        ensure(array.length);
        System.arraycopy(array, 0, bytes, writeIndex, array.length);
        writeIndex += array.length;
        return this;
    }

    public byte[] readByteArray() {
        int length = readVarInt();
        if (length < 0 || length > readableBytes()) {
            throw new IndexOutOfBoundsException("Byte array of " + length + " bytes, but only "
                    + readableBytes() + " readable");
        }
        byte[] out = Arrays.copyOfRange(bytes, readIndex, readIndex + length);
        readIndex += length;
        return out;
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            if (readIndex >= writeIndex) {
                throw new IndexOutOfBoundsException("VarInt runs past the end of the buffer");
            }
            int b = bytes[readIndex++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }

    private void writeByte(int value) {
        ensure(1);
        bytes[writeIndex++] = (byte) value;
    }

    private void ensure(int more) {
        if (writeIndex + more > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writeIndex + more));
        }
    }
}
