/*
 * Turns a snapshot of rail topology (dimensions holding stations, platforms, lines with their
 * stops and rail keys, and polyline tracks) into a zlib-wrapped Deflate body and back. encode
 * writes a version, a dimension count and then each dimension's four sections, each a count
 * followed by fixed-order fields, and deflates the whole buffer at the end. decode inflates under
 * a size cap, then reads the same fields in the same order, so a change to one side must be
 * mirrored on the other. Every count is checked against a cap before use, and leftover bytes
 * reject the body. hashOf stamps the compressed bytes with a CRC32.
 */
package bili.dongsz.howtogo.mtr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The Deflater-compressed binary MTR snapshot body. This class serialises the rail topology held in these common types
 * and decodes such a compressed body back into them.
 */
public final class MtrSnapshotData {

    // The encoded layout version: bodies that carry a different version are rejected on decode.
    public static final int VERSION = 1;

    // Caps that keep a malformed or hostile body from forcing a huge allocation.
    private static final int MAX_DIMENSIONS = 64;
    /**
     * Applies to each list count read on decode, including the stops and rails of every single
     * line.
     */
    private static final int MAX_ELEMENTS = 1_048_576;
    /**
     * Counted in chars; because each char takes at most 3 bytes in writeUTF's encoding, 8192 chars
     * need at most 24,576 bytes, well under writeUTF's 65,535-byte limit.
     */
    private static final int MAX_TEXT = 8192;
    /**
     * At 16 bytes per point, a track at this cap needs 33,554,432 inflated bytes, which still fits
     * under the inflate cap of 96 × 1,048,576 bytes.
     */
    private static final int MAX_POINTS = 2_097_152;
    private static final int MAX_INFLATED_BYTES = 100_663_296;

    private MtrSnapshotData() {
    }

    // ---- the decoded model --------------------------------------------------------------------------------------

    public record Station(long id, String name, String mode, int color,
                          int centerX, int centerY, int centerZ,
                          int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    public record Platform(long id, long stationId, String name, String mode, int x, int y, int z) {
    }

    // One station-stop of a line: the stopped-at (station, platform) plus that stop's destination label.
    public record Stop(long platformId, long stationId, String stationName, String destination) {
    }

    // `rails` holds the line's rail keys as plain text.
    public record Line(long id, String name, String mode, int color, List<Stop> stops, List<String> rails) {
        /**
         * Null lists become empty, and List.copyOf yields unmodifiable lists that throw
         * NullPointerException on a null stop or rail, so such a line fails at construction rather
         * than at encode.
         */
        public Line {
            stops = stops == null ? List.of() : List.copyOf(stops);
            rails = rails == null ? List.of() : List.copyOf(rails);
        }
    }

    // A rail drawn as a polyline at height `y`: point i is (xs[i], zs[i]).
    public record Track(String hexId, String mode, int y, double[] xs, double[] zs) {
        /**
         * The arrays are stored as passed, not copied, and may differ in length; encode writes
         * only as many points as the shorter array holds.
         */
        public Track {
            xs = xs == null ? new double[0] : xs;
            zs = zs == null ? new double[0] : zs;
        }
    }

    public record Dimension(String id, List<Station> stations, List<Platform> platforms,
                            List<Line> lines, List<Track> tracks) {
        public Dimension {
            stations = stations == null ? List.of() : List.copyOf(stations);
            platforms = platforms == null ? List.of() : List.copyOf(platforms);
            lines = lines == null ? List.of() : List.copyOf(lines);
            tracks = tracks == null ? List.of() : List.copyOf(tracks);
        }

        /**
         * The dimension id is ignored here: a dimension with an id but no content counts as empty.
         */
        public boolean isEmpty() {
            return stations.isEmpty() && platforms.isEmpty() && lines.isEmpty() && tracks.isEmpty();
        }
    }

    // The MTR state of every dimension in the snapshot.
    public record Snapshot(List<Dimension> dimensions) {
        public static final Snapshot EMPTY = new Snapshot(List.of());

        public Snapshot {
            dimensions = dimensions == null ? List.of() : List.copyOf(dimensions);
        }

        /**
         * True both for no dimensions at all (as in EMPTY) and for any number of dimensions that
         * are all empty.
         */
        public boolean isEmpty() {
            for (Dimension dim : dimensions) {
                if (!dim.isEmpty()) return false;
            }
            return true;
        }
    }

    // ---- encode -------------------------------------------------------------------------------------------------

    public static byte[] encode(Snapshot snapshot) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(64 * 1024);
        try (DataOutputStream out = new DataOutputStream(raw)) {
            out.writeInt(VERSION);
            // No cap is checked while encoding, but decode accepts at most 64 dimensions,
            // 1,048,576 entries per list and 2,097,152 points per track, so a larger snapshot
            // encodes yet fails to decode.
            out.writeInt(snapshot.dimensions().size());
            for (Dimension dim : snapshot.dimensions()) {
                // writeText turns a null id into "", so it decodes as "" and not as null, unlike
                // the fields written through writeNullable.
                writeText(out, dim.id());
                out.writeInt(dim.stations().size());
                for (Station s : dim.stations()) {
                    out.writeLong(s.id());
                    writeNullable(out, s.name());
                    writeNullable(out, s.mode());
                    out.writeInt(s.color());
                    out.writeInt(s.centerX());
                    out.writeInt(s.centerY());
                    out.writeInt(s.centerZ());
                    out.writeInt(s.minX());
                    out.writeInt(s.minY());
                    out.writeInt(s.minZ());
                    out.writeInt(s.maxX());
                    out.writeInt(s.maxY());
                    out.writeInt(s.maxZ());
                }
                out.writeInt(dim.platforms().size());
                for (Platform p : dim.platforms()) {
                    out.writeLong(p.id());
                    out.writeLong(p.stationId());
                    writeNullable(out, p.name());
                    writeNullable(out, p.mode());
                    out.writeInt(p.x());
                    out.writeInt(p.y());
                    out.writeInt(p.z());
                }
                out.writeInt(dim.lines().size());
                for (Line l : dim.lines()) {
                    out.writeLong(l.id());
                    writeNullable(out, l.name());
                    writeNullable(out, l.mode());
                    out.writeInt(l.color());
                    out.writeInt(l.stops().size());
                    for (Stop s : l.stops()) {
                        out.writeLong(s.platformId());
                        out.writeLong(s.stationId());
                        writeNullable(out, s.stationName());
                        writeNullable(out, s.destination());
                    }
                    out.writeInt(l.rails().size());
                    for (String rail : l.rails()) writeText(out, rail);
                }
                out.writeInt(dim.tracks().size());
                for (Track t : dim.tracks()) {
                    writeNullable(out, t.hexId());
                    writeNullable(out, t.mode());
                    out.writeInt(t.y());
                    // Only as many points as both coordinate arrays can supply.
                    int points = Math.min(t.xs().length, t.zs().length);
                    out.writeInt(points);
                    for (int i = 0; i < points; i++) {
                        out.writeDouble(t.xs()[i]);
                        out.writeDouble(t.zs()[i]);
                    }
                }
            }
        }
        // The DataOutputStream above is closed by now, so raw holds the whole uncompressed body
        // before it is deflated in one pass.
        ByteArrayOutputStream deflated = new ByteArrayOutputStream(raw.size() / 2 + 16);
        // With nowrap false the output carries the zlib header and checksum that the default
        // InflaterInputStream in decode expects.
        var deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, false);
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, deflater)) {
            raw.writeTo(out);
        } finally {
            // A DeflaterOutputStream does not end a Deflater it was handed, so this releases the
            // Deflater's native memory even when writing fails.
            deflater.end();
        }
        return deflated.toByteArray();
    }

    // ---- decode -------------------------------------------------------------------------------------------------

    public static Snapshot decode(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) throw new IOException("empty snapshot body");
        ByteArrayOutputStream inflated = new ByteArrayOutputStream(
                Math.min(MAX_INFLATED_BYTES, Math.max(1024, bytes.length * 4)));
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                inflated.write(buffer, 0, n);
                // Checked after each chunk of up to 8192 bytes, so a body inflating to exactly the
                // cap passes while one byte more throws.
                if (inflated.size() > MAX_INFLATED_BYTES) {
                    throw new IOException("snapshot inflates past " + MAX_INFLATED_BYTES + " bytes");
                }
            }
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(inflated.toByteArray()))) {
            int version = in.readInt();
            // The version is the first int, so a body from another layout is rejected before any
            // count is trusted.
            if (version != VERSION) throw new IOException("snapshot version " + version + ", wanted " + VERSION);
            int dimCount = count(in, MAX_DIMENSIONS);
            List<Dimension> dims = new ArrayList<>(dimCount);
            for (int d = 0; d < dimCount; d++) {
                String id = readText(in);
                List<Station> stations = new ArrayList<>();
                int stationCount = count(in, MAX_ELEMENTS);
                for (int i = 0; i < stationCount; i++) {
                    // Java evaluates arguments left to right, so these reads follow encode's
                    // order: id, name, mode, color, centre, minimum corner, maximum corner.
                    stations.add(new Station(in.readLong(), readNullable(in), readNullable(in), in.readInt(),
                            in.readInt(), in.readInt(), in.readInt(),
                            in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()));
                }
                List<Platform> platforms = new ArrayList<>();
                int platformCount = count(in, MAX_ELEMENTS);
                for (int i = 0; i < platformCount; i++) {
                    platforms.add(new Platform(in.readLong(), in.readLong(), readNullable(in), readNullable(in),
                            in.readInt(), in.readInt(), in.readInt()));
                }
                List<Line> lines = new ArrayList<>();
                int lineCount = count(in, MAX_ELEMENTS);
                for (int i = 0; i < lineCount; i++) {
                    long lineId = in.readLong();
                    String name = readNullable(in);
                    String mode = readNullable(in);
                    int color = in.readInt();
                    int stopCount = count(in, MAX_ELEMENTS);
                    List<Stop> stops = new ArrayList<>(stopCount);
                    for (int s = 0; s < stopCount; s++) {
                        stops.add(new Stop(in.readLong(), in.readLong(), readNullable(in), readNullable(in)));
                    }
                    int railCount = count(in, MAX_ELEMENTS);
                    List<String> rails = new ArrayList<>(railCount);
                    for (int r = 0; r < railCount; r++) rails.add(readText(in));
                    lines.add(new Line(lineId, name, mode, color, stops, rails));
                }
                List<Track> tracks = new ArrayList<>();
                int trackCount = count(in, MAX_ELEMENTS);
                for (int i = 0; i < trackCount; i++) {
                    String hexId = readNullable(in);
                    String mode = readNullable(in);
                    int y = in.readInt();
                    // Both arrays get the same length here, so re-encoding a decoded track writes
                    // every point.
                    int points = count(in, MAX_POINTS);
                    double[] xs = new double[points];
                    double[] zs = new double[points];
                    for (int p = 0; p < points; p++) {
                        xs[p] = in.readDouble();
                        zs[p] = in.readDouble();
                    }
                    tracks.add(new Track(hexId, mode, y, xs, zs));
                }
                dims.add(new Dimension(id, stations, platforms, lines, tracks));
            }
            // ByteArrayInputStream reports its exact remaining count, and a short body already
            // fails with EOFException on a read, so only a body matching the layout exactly
            // decodes.
            if (in.available() != 0) {
                throw new IOException("snapshot body has " + in.available() + " trailing byte(s)");
            }
            return new Snapshot(dims);
        }
    }

    // The change-detection stamp stored beside a compressed body: a plain CRC32 over the (already-deflated) bytes.
    public static long hashOf(byte[] encoded) {
        // getValue gives the unsigned 32-bit CRC in a long (0 to 4,294,967,295); equal bodies
        // always get equal stamps, so a changed stamp means a changed body.
        CRC32 crc = new CRC32();
        crc.update(encoded, 0, encoded.length);
        return crc.getValue();
    }

    // ---- text/count helpers -------------------------------------------------------------------------------------

    // Reads a count and rejects anything negative or above `max`.
    private static int count(DataInputStream in, int max) throws IOException {
        int value = in.readInt();
        // With max 64, a value of 65 or any negative int (such as a corrupted high bit) throws
        // instead of sizing a list or array.
        if (value < 0 || value > max) throw new IOException("snapshot count " + value + " outside 0.." + max);
        return value;
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        text = text == null ? "" : text;
        // Example: a 10,000-char name keeps only its first 8192 chars, so such a text does not
        // round-trip in full.
        if (text.length() > MAX_TEXT) text = text.substring(0, MAX_TEXT);
        out.writeUTF(text);
    }

    private static void writeNullable(DataOutputStream out, String text) throws IOException {
        // A flag byte precedes the text, so null and "" stay distinct through a round trip.
        out.writeBoolean(text != null);
        if (text != null) writeText(out, text);
    }

    private static String readText(DataInputStream in) throws IOException {
        // readUTF's two-byte length prefix bounds each text to 65,535 encoded bytes; MAX_TEXT is
        // not applied on read.
        return in.readUTF();
    }

    private static String readNullable(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static String truncate(String text) {
        if (text == null) return "";
        return text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text;
    }
}
