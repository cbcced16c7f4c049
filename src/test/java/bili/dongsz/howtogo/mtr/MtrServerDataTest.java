/*
 * Checks that MtrServerData reads the two-station railway file from twoStations into a
 * MtrSnapshotData.Dimension. The dimension holds its stations, platforms, one line with its stops,
 * and tracks sampled along their curves. It also checks that readWithSignature drops a hidden line
 * and gives a new signature when the file changes. railway() installs the data and turns the "mtr"
 * flag on before each test, and done() reverses both. simulator() reaches the one simulator
 * through available(), main() and simulators().
 */
package bili.dongsz.howtogo.mtr;

import static bili.dongsz.howtogo.TestGame.twoStations;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Mods;

/** MtrServerData reading the stand-in MTR's railway (two stations on one line). */
class MtrServerDataTest {

    @BeforeEach
    void railway() throws Exception {
        // The data file is set first, then the "mtr" flag; done() undoes them in the opposite
        // order.
        Mods.useData(twoStations());
        Mods.set("mtr", true);
    }

    @AfterEach
    void done() {
        Mods.set("mtr", false);
        // Clearing the data path keeps a file written by one test, such as hidden.json, from
        // carrying over into the next.
        Mods.useData(null);
    }

    private static Object simulator() {
        // available() must report the mod before simulators() is asked; failing here gives a
        // clearer failure than one deeper in the read.
        assertTrue(MtrServerData.available());
        List<Object> simulators = MtrServerData.simulators(MtrServerData.main());
        // Both stations lie in the one dimension, so exactly one simulator is expected.
        assertEquals(1, simulators.size());
        return simulators.get(0);
    }

    @Test
    void readsStationsPlatformsLinesAndTracks() {
        MtrSnapshotData.Dimension dimension = MtrServerData.read(simulator());
        assertEquals("minecraft/overworld", dimension.id());
        assertEquals(new MtrSnapshotData.Station(1, "West Pier", "TRAIN", 0xD04040, -500, 70, 0,
                -530, 50, -20, -470, 90, 20), dimension.stations().get(0));
        // A platform belongs to the station whose box holds it.
        assertEquals(new MtrSnapshotData.Platform(21, 2, "1", "TRAIN", 600, 65, 30), dimension.platforms().get(1));
        MtrSnapshotData.Line line = dimension.lines().get(0);
        assertEquals("Harbour Line", line.name());
        assertEquals("TRAIN", line.mode());
        assertEquals(List.of(new MtrSnapshotData.Stop(11, 1, "West Pier", null),
                new MtrSnapshotData.Stop(21, 2, "East Gate", null)), line.stops());

        // Four tracks; index 1 is the bend, which starts at x 0 and ends at x 160, z 30, all at
        // height 65.
        assertEquals(4, dimension.tracks().size());
        MtrSnapshotData.Track bend = dimension.tracks().get(1);
        int last = bend.xs().length - 1;
        assertEquals(0, bend.xs()[0], 1e-9);
        assertEquals(160, bend.xs()[last], 1e-9);
        assertEquals(30, bend.zs()[last], 1e-9);
        assertEquals(65, bend.y());
        // Sampled along its curve: every few blocks, through the bend's points.
        assertTrue(last >= 40, "samples " + (last + 1));
        boolean throughMiddle = false;
        // The flag is ORed over every sample, so a single sample within 3 blocks of (80, 12) is
        // enough to pass.
        for (int i = 0; i <= last; i++) throughMiddle |= Math.hypot(bend.xs()[i] - 80, bend.zs()[i] - 12) < 3;
        assertTrue(throughMiddle);
    }

    @Test
    void aHiddenLineIsLeftOutAndAChangedRailwayChangesTheSignature(@TempDir Path dir) throws Exception {
        long before = MtrServerData.readWithSignature(simulator()).signature();
        Path changed = dir.resolve("hidden.json");
        // Inserting "hidden": true right after "id": 100, marks the record with that id as hidden;
        // the rest of the file is left as it was.
        Files.writeString(changed, Files.readString(twoStations()).replace("\"id\": 100,", "\"id\": 100, \"hidden\": true,"));
        Mods.useData(changed);

        MtrServerData.Sample sample = MtrServerData.readWithSignature(simulator());
        assertTrue(sample.dimension().lines().isEmpty());
        // Only the line drops out; both stations are still read.
        assertEquals(2, sample.dimension().stations().size());
        assertNotEquals(before, sample.signature());
    }
}
