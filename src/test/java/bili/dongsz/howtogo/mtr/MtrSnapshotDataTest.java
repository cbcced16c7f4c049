/*
 * Pins down MtrSnapshotData's binary snapshot format through encode and decode. Round trips check
 * that every field of stations, platforms, lines, stops and tracks survives, along with how null
 * text, overlong text and uneven track arrays come back. Other tests hand-build deflated bodies
 * with deflated() and a Body lambda. They write the version, dimension count and fields in the
 * order encode uses, so each of decode's checks can be hit on its own: version, counts,
 * truncation, trailing bytes and inflated size. hashOf is checked against the standard CRC-32
 * value.
 */
package bili.dongsz.howtogo.mtr;

import static org.junit.jupiter.api.Assertions.*;

import bili.dongsz.howtogo.mtr.MtrSnapshotData.Dimension;
import bili.dongsz.howtogo.mtr.MtrSnapshotData.Line;
import bili.dongsz.howtogo.mtr.MtrSnapshotData.Platform;
import bili.dongsz.howtogo.mtr.MtrSnapshotData.Snapshot;
import bili.dongsz.howtogo.mtr.MtrSnapshotData.Station;
import bili.dongsz.howtogo.mtr.MtrSnapshotData.Stop;
import bili.dongsz.howtogo.mtr.MtrSnapshotData.Track;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

class MtrSnapshotDataTest {

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /** A deflated body written field by field, as encode lays it out. */
    private static byte[] deflated(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the DataOutputStream through try-with-resources finishes the deflater; taking
        // the bytes before the close would give an unfinished stream.
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            body.write(out);
        }
        return bytes.toByteArray();
    }

    private static Snapshot roundTrip(Dimension... dims) throws IOException {
        // encode then decode with nothing in between, so a field lost or changed in either
        // direction shows up in the equality checks.
        return MtrSnapshotData.decode(MtrSnapshotData.encode(new Snapshot(List.of(dims))));
    }

    @Test
    void roundTripKeepsEveryField() throws IOException {
        // A negative id and negative box corners check that signed values pass unchanged.
        Station station = new Station(-1L, "Central", "train", 0xFF0000, 1, 2, 3, -4, -5, -6, 7, 8, 9);
        // Long.MAX_VALUE and -1 cover both ends of the long range for the ids.
        Platform platform = new Platform(Long.MAX_VALUE, -1L, "P1", "train", 10, 64, -10);
        Line line = new Line(5L, "Red", "train", 0x123456,
                List.of(new Stop(Long.MAX_VALUE, -1L, "Central", "Harbour")), List.of("a-b", "c-d"));
        Dimension overworld = new Dimension("minecraft:overworld",
                List.of(station), List.of(platform), List.of(line), List.of());
        // A dimension built with null lists must still come back equal to itself.
        Dimension nether = new Dimension("minecraft:the_nether", null, null, null, null);

        Snapshot back = roundTrip(overworld, nether);

        assertEquals(List.of(overworld, nether), back.dimensions());
    }

    @Test
    void trackKeepsItsFieldsAndThePointsBothArraysHave() throws IOException {
        // xs holds three values and zs two; the decoded track keeps the first two of each, so the
        // point count follows the shorter array.
        Track track = new Track("0a1b", "boat", -64, new double[] {0.5, -1e9, 3}, new double[] {2.25, Double.MAX_VALUE});
        Track back = roundTrip(new Dimension("d", null, null, null, List.of(track))).dimensions().get(0).tracks().get(0);
        assertEquals(List.of("0a1b", "boat", -64), List.of(back.hexId(), back.mode(), back.y()));
        assertArrayEquals(new double[] {0.5, -1e9}, back.xs());
        assertArrayEquals(new double[] {2.25, Double.MAX_VALUE}, back.zs());
    }

    @Test
    void nullTextStaysNullAndEmptyTextStaysEmptyButANullIdComesBackEmpty() throws IOException {
        // A null name and an empty mode go in, to tell apart how text fields treat null and empty.
        Station blank = new Station(1L, null, "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        Dimension back = roundTrip(new Dimension(null, List.of(blank), null, null, null)).dimensions().get(0);
        // The dimension id behaves differently: null goes in, but "" comes out.
        assertEquals("", back.id());
        assertNull(back.stations().get(0).name());
        assertEquals("", back.stations().get(0).mode());
    }

    @Test
    void textLongerThanTheCapIsCutTo8192Chars() throws IOException {
        // 9000 chars are cut to 8192; the rails entry of 8193 shows that a single char over the
        // cap is enough to cut.
        String longName = "x".repeat(9000);
        Line line = new Line(1L, longName, null, 0, null, List.of("r".repeat(8193)));
        Line back = roundTrip(new Dimension(longName, null, null, List.of(line), null)).dimensions().get(0).lines().get(0);
        assertEquals(8192, back.name().length());
        assertEquals(8192, back.rails().get(0).length());
    }

    @Test
    void hashIsTheUnsignedCrc32OfTheBytes() {
        // "123456789" is the standard CRC-32 check input, and its checksum 0xCBF43926 is above
        // Integer.MAX_VALUE, so only an unsigned long result matches.
        assertEquals(0xCBF43926L, MtrSnapshotData.hashOf("123456789".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void decodeRefusesAMissingOrNonDeflatedBody() {
        // Null, zero bytes and plain text that was never deflated must each end in an IOException.
        assertThrows(IOException.class, () -> MtrSnapshotData.decode(null));
        assertThrows(IOException.class, () -> MtrSnapshotData.decode(new byte[0]));
        assertThrows(IOException.class, () -> MtrSnapshotData.decode("plain text".getBytes(StandardCharsets.US_ASCII)));
    }

    /** The version, one dimension and its id: what every body after the header starts with. */
    private static void oneDimension(DataOutputStream out) throws IOException {
        // Shared prefix for the hand-written bodies: the version, a dimension count of 1, and the
        // id written with writeUTF.
        out.writeInt(MtrSnapshotData.VERSION);
        out.writeInt(1);
        out.writeUTF("d");
    }

    @Test
    void decodeRefusesAnotherVersion() throws IOException {
        byte[] body = deflated(out -> out.writeInt(MtrSnapshotData.VERSION + 1));
        assertThrows(IOException.class, () -> MtrSnapshotData.decode(body));
    }

    @Test
    void decodeRefusesCountsOutsideTheirCaps() throws IOException {
        byte[] tooManyDimensions = deflated(out -> {
            out.writeInt(MtrSnapshotData.VERSION);
            // 65 dimensions, which the dimension cap refuses before any dimension is read.
            out.writeInt(65);
        });
        byte[] negativeStations = deflated(out -> {
            oneDimension(out);
            // A negative station count is refused just as an oversized one is.
            out.writeInt(-1);
        });
        byte[] tooManyPoints = deflated(out -> {
            oneDimension(out);
            for (int count : new int[] {0, 0, 0, 1}) out.writeInt(count); // one track, nothing else
            out.writeShort(0); // no hex id, no mode
            out.writeInt(0); // y
            // 2,097,153 points, which the per-track point cap refuses.
            out.writeInt(2_097_153); // points
        });
        for (byte[] body : List.of(tooManyDimensions, negativeStations, tooManyPoints)) {
            IOException refused = assertThrows(IOException.class, () -> MtrSnapshotData.decode(body));
            // The message prefix separates these refusals from truncation or version errors.
            assertTrue(refused.getMessage().startsWith("snapshot count"), refused.getMessage());
        }
    }

    @Test
    void decodeRefusesATruncatedBody() throws IOException {
        byte[] endsInAStation = deflated(out -> {
            oneDimension(out);
            out.writeInt(1);
            // The body stops after the single station's id, so reading its next field runs out of
            // bytes and decode throws EOFException.
            out.writeLong(1L);
        });
        assertThrows(EOFException.class, () -> MtrSnapshotData.decode(endsInAStation));
        byte[] encoded = MtrSnapshotData.encode(new Snapshot(List.of(new Dimension("d", null, null, null, null))));
        // Dropping the last 6 bytes of a real encoded snapshot cuts the end off the deflated
        // stream; any IOException is accepted here, not only EOFException.
        assertThrows(IOException.class, () -> MtrSnapshotData.decode(Arrays.copyOf(encoded, encoded.length - 6)));
    }

    @Test
    void decodeRefusesTrailingBytes() throws IOException {
        byte[] body = deflated(out -> {
            out.writeInt(MtrSnapshotData.VERSION);
            out.writeInt(0);
            // A single byte left after a complete body of zero dimensions is enough for decode to
            // refuse it.
            out.writeByte(0);
        });
        assertThrows(IOException.class, () -> MtrSnapshotData.decode(body));
    }

    @Test
    void decodeRefusesABodyThatInflatesPastTheCap() throws IOException {
        byte[] bomb = deflated(out -> {
            out.writeInt(MtrSnapshotData.VERSION);
            out.writeInt(0);
            // 96 MiB of zeros deflates to a small body but inflates past the cap, which decode
            // must stop with the "snapshot inflates past" message.
            out.write(new byte[96 * 1024 * 1024]);
        });
        IOException refused = assertThrows(IOException.class, () -> MtrSnapshotData.decode(bomb));
        assertTrue(refused.getMessage().startsWith("snapshot inflates past"), refused.getMessage());
    }
}
