/*
 * Checks MtrWire's framing, in which a fixed 32-byte header is followed by the data, with encode
 * and decode as inverses. split cuts a snapshot body into numbered parts, and hello is one empty
 * whole frame. decode answers null rather than throwing for each input it refuses: short input,
 * another protocol, an unknown kind, an index or total out of range, a length that disagrees with
 * the data, or a part over MAX_PART_BYTES. raw() writes headers by hand so one field at a time can
 * be set wrong.
 */
package bili.dongsz.howtogo.mtr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MtrWireTest {

    /** A raw frame: the 32-byte header as the wire lays it out, then {@code data}. */
    private static byte[] raw(int protocol, int kind, int index, int total, int length, byte[] data) {
        // Header order is protocol, kind, session 7, hash 9L, index, total, length: 4+4+4+8+4+4+4
        // = 32 bytes. The length is passed apart from the data so the two can disagree.
        return ByteBuffer.allocate(32 + data.length).putInt(protocol).putInt(kind).putInt(7).putLong(9L)
                .putInt(index).putInt(total).putInt(length).put(data).array();
    }

    private static byte[] snapshot(int index, int total, byte[] data) {
        return raw(MtrWire.PROTOCOL, MtrWire.SNAPSHOT, index, total, data.length, data);
    }

    @Test
    void helloIsOneEmptyWholeFrame() {
        byte[] hello = MtrWire.hello();
        assertEquals(32, hello.length);
        MtrWire.Frame frame = MtrWire.decode(hello);
        assertNotNull(frame);
        assertTrue(frame.isHello() && frame.isWhole());
        assertEquals(0, frame.data().length);
    }

    @Test
    void encodedFrameDecodesToTheSameFields() throws Exception {
        byte[] data = {1, 2, 3};
        // A negative session and a hash near Long.MIN_VALUE check that signed header fields come
        // back unchanged.
        byte[] wire = MtrWire.encode(new MtrWire.Frame(MtrWire.SNAPSHOT, -5, Long.MIN_VALUE + 3, 1, 4, data));
        assertEquals(32 + data.length, wire.length);
        MtrWire.Frame frame = MtrWire.decode(wire);
        assertEquals(List.of(MtrWire.SNAPSHOT, -5, Long.MIN_VALUE + 3, 1, 4),
                List.of(frame.kind(), frame.session(), frame.hash(), frame.index(), frame.total()));
        assertArrayEquals(data, frame.data());
    }

    @Test
    void splitCutsTheBodyIntoNumberedPartsThatJoinAgain() {
        byte[] body = new byte[65_000];
        // Neighbouring bytes differ by 31, so parts joined out of order or shifted would fail the
        // final comparison.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31);
        List<byte[]> wire = MtrWire.split(42, 99L, body);
        assertEquals(3, wire.size());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // Parts are cut at 30,000 bytes: 65,000 = 30,000 + 30,000 + 5,000, giving three frames
        // with a short last one.
        int[] sizes = {30_000, 30_000, 5_000};
        for (int p = 0; p < 3; p++) {
            MtrWire.Frame frame = MtrWire.decode(wire.get(p));
            assertTrue(frame.isSnapshot());
            assertEquals(List.of(42, 99L, p, 3, sizes[p]),
                    List.of(frame.session(), frame.hash(), frame.index(), frame.total(), frame.data().length));
            joined.writeBytes(frame.data());
        }
        assertArrayEquals(body, joined.toByteArray());
    }

    @Test
    void splitOfAnEmptyBodyIsOneEmptyFrame() {
        // An empty body still produces one frame rather than none.
        List<byte[]> wire = MtrWire.split(1, 2L, new byte[0]);
        assertEquals(1, wire.size());
        MtrWire.Frame frame = MtrWire.decode(wire.get(0));
        assertTrue(frame.isWhole());
        assertEquals(0, frame.data().length);
    }

    @Test
    void splitRefusesABodyBeyondMaxPartsFrames() {
        int limit = MtrWire.MAX_PARTS * MtrWire.MAX_PART_BYTES;
        // A body of exactly MAX_PARTS * MAX_PART_BYTES fills every part; one more byte makes split
        // return an empty list instead of throwing.
        assertEquals(MtrWire.MAX_PARTS, MtrWire.split(1, 1L, new byte[limit]).size());
        assertEquals(List.of(), MtrWire.split(1, 1L, new byte[limit + 1]));
    }

    @Test
    void decodeRefusesMissingOrShortInput() {
        assertNull(MtrWire.decode(null));
        // 31 bytes is one short of the header.
        assertNull(MtrWire.decode(Arrays.copyOf(MtrWire.hello(), 31)));
    }

    @Test
    void decodeRefusesAnotherProtocolOrAnUnknownKind() {
        byte[] none = new byte[0];
        assertNull(MtrWire.decode(raw(MtrWire.PROTOCOL + 1, MtrWire.SNAPSHOT, 0, 1, 0, none)));
        // Kinds 3 and 0 are both unknown to decode.
        assertNull(MtrWire.decode(raw(MtrWire.PROTOCOL, 3, 0, 1, 0, none)));
        assertNull(MtrWire.decode(raw(MtrWire.PROTOCOL, 0, 0, 1, 0, none)));
    }

    @Test
    void decodeRefusesIndexOrTotalOutOfRange() {
        byte[] none = new byte[0];
        // index runs from 0 to total - 1, and total from 1 to MAX_PARTS; each null case steps one
        // past an end.
        assertNotNull(MtrWire.decode(snapshot(MtrWire.MAX_PARTS - 1, MtrWire.MAX_PARTS, none)));
        assertNull(MtrWire.decode(snapshot(0, 0, none)));
        assertNull(MtrWire.decode(snapshot(0, MtrWire.MAX_PARTS + 1, none)));
        assertNull(MtrWire.decode(snapshot(-1, 2, none)));
        assertNull(MtrWire.decode(snapshot(2, 2, none)));
    }

    @Test
    void decodeRefusesALengthThatDoesNotMatchTheData() {
        byte[] four = {1, 2, 3, 4};
        // -1 is negative, 5 runs past the four bytes, and 3 leaves a byte over; the length must
        // equal the data exactly.
        assertNull(MtrWire.decode(raw(MtrWire.PROTOCOL, MtrWire.SNAPSHOT, 0, 1, -1, four)));
        assertNull(MtrWire.decode(raw(MtrWire.PROTOCOL, MtrWire.SNAPSHOT, 0, 1, 5, four)), "longer than the bytes");
        assertNull(MtrWire.decode(raw(MtrWire.PROTOCOL, MtrWire.SNAPSHOT, 0, 1, 3, four)), "trailing byte");
    }

    @Test
    void decodeRefusesAPartLargerThanMaxPartBytes() {
        assertNotNull(MtrWire.decode(snapshot(0, 1, new byte[MtrWire.MAX_PART_BYTES])));
        assertNull(MtrWire.decode(snapshot(0, 1, new byte[MtrWire.MAX_PART_BYTES + 1])));
    }
}
