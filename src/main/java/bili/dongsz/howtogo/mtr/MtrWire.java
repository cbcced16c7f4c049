/*
 * Frames the sync messages as byte arrays: a hello carrying no data, and a snapshot body cut into
 * parts of at most 30000 bytes. Each frame is a 32-byte header (protocol, kind, session, hash,
 * index, total, data length) followed by its data. hello and split build frames through encode,
 * and decode parses one frame back, returning null instead of throwing on anything outside the
 * limits. Parts are not reassembled here.
 */
package bili.dongsz.howtogo.mtr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MtrWire {

    /**
     * decode rejects any frame whose first int differs from this.
     */
    public static final int PROTOCOL = 1;

    public static final int HELLO = 1;

    public static final int SNAPSHOT = 2;

    // The largest body slice carried by one frame.
    public static final int MAX_PART_BYTES = 30000;

    /**
     * With 30000 bytes per part, the largest body split can frame is 2048 × 30000 = 61,440,000
     * bytes.
     */
    public static final int MAX_PARTS = 2048;

    private MtrWire() {
    }

    /**
     * A null data array becomes empty; any other array is kept as given, not copied.
     */
    public record Frame(int kind, int session, long hash, int index, int total, byte[] data) {
        public Frame {
            data = data == null ? new byte[0] : data;
        }

        public boolean isHello() {
            return kind == HELLO;
        }

        public boolean isSnapshot() {
            return kind == SNAPSHOT;
        }

        /**
         * A hello, or a body of at most 30000 bytes, travels as a single frame.
         */
        public boolean isWhole() {
            return total == 1;
        }
    }

    // The whole hello frame, carrying no data.
    public static byte[] hello() {
        try {
            // Index 0 and total 1 satisfy decode's index and total checks; writing to a
            // ByteArrayOutputStream cannot raise IOException, so it is rethrown unchecked.
            return encode(new Frame(HELLO, 0, 0L, 0, 1, new byte[0]));
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    // Split one stamped body into its on-the-wire snapshot frames, `session` shared by every part. An empty body still
    // yields one (empty) frame; a body too long to frame yields no frames.
    public static List<byte[]> split(int session, long hash, byte[] encoded) {
        // Ceiling division: 65,000 bytes give (65,000 + 29,999) / 30,000 = 3 parts of 30,000,
        // 30,000 and 5,000 bytes, while an empty body gives max(1, 0) = 1.
        int parts = Math.max(1, (encoded.length + MAX_PART_BYTES - 1) / MAX_PART_BYTES);
        if (parts > MAX_PARTS) return List.of();
        List<byte[]> frames = new ArrayList<>(parts);
        try {
            for (int p = 0; p < parts; p++) {
                int from = p * MAX_PART_BYTES;
                int to = Math.min(encoded.length, from + MAX_PART_BYTES);
                byte[] part = new byte[to - from];
                System.arraycopy(encoded, from, part, 0, part.length);
                frames.add(encode(new Frame(SNAPSHOT, session, hash, p, parts, part)));
            }
            return frames;
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static byte[] encode(Frame f) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(24 + f.data().length);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(PROTOCOL);
            out.writeInt(f.kind());
            out.writeInt(f.session());
            out.writeLong(f.hash());
            out.writeInt(f.index());
            out.writeInt(f.total());
            out.writeInt(f.data().length);
            out.write(f.data());
        }
        return bytes.toByteArray();
    }

    // Decode one wire frame's bytes into a `Frame`, or `null` on anything malformed — wrong protocol, unknown kind,
    // out-of-reach sizes or trailing bytes.
    public static Frame decode(byte[] body) {
        // Six ints plus one long make 32 bytes, so anything shorter cannot hold a header.
        if (body == null || body.length < 32) return null;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(body))) {
            if (in.readInt() != PROTOCOL) return null;
            int kind = in.readInt();
            int session = in.readInt();
            long hash = in.readLong();
            int index = in.readInt();
            int total = in.readInt();
            int length = in.readInt();
            if (kind != HELLO && kind != SNAPSHOT) return null;
            if (total < 1 || total > MAX_PARTS || index < 0 || index >= total) return null;
            // Checking the length against the remaining bytes before allocating keeps a forged
            // length from allocating more than the frame actually carries.
            if (length < 0 || length > MAX_PART_BYTES || length > in.available()) return null;
            byte[] data = new byte[length];
            in.readFully(data);
            if (in.available() != 0) return null;
            return new Frame(kind, session, hash, index, total, data);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }
}
