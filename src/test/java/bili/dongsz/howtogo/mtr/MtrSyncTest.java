package bili.dongsz.howtogo.mtr;

import static bili.dongsz.howtogo.TestGame.tickUntil;
import static bili.dongsz.howtogo.TestGame.twoStations;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import bili.dongsz.howtogo.TestGame;
import bili.dongsz.howtogo.client.MtrClientSync;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;
import standin.Mods;

/** The MTR snapshot going from the integrated server to the client over the payloads. */
class MtrSyncTest {

    @TempDir
    Path dir;

    @BeforeEach
    void enter() throws Exception {
        Game.start(dir);
        TestGame.enterWorldWithMod("mtr", twoStations(), "MtrSyncTest");
    }

    @AfterEach
    void leave() {
        TestGame.leaveWorldAndMod("mtr");
    }

    private static void send(byte[] part) {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
        PacketDistributor.sendToPlayer(player, new MtrPayload.SnapshotPart(part));
    }

    @Test
    void theSnapshotLandsAndABrokenPartLeavesItUntilTheNextOne() throws Exception {
        tickUntil(MtrClientSync::received);
        MtrSnapshotData.Snapshot first = MtrClientSync.raw();
        assertEquals(2, first.dimensions().get(0).stations().size());
        assertEquals(4, first.dimensions().get(0).tracks().size());

        // No frame at all, a whole frame whose body is no snapshot, and the first half of a two-part one.
        send(new byte[]{1, 2, 3});
        send(MtrWire.encode(new MtrWire.Frame(MtrWire.SNAPSHOT, 999_999, 0L, 0, 1, new byte[]{9, 9, 9})));
        send(MtrWire.split(999_998, 0L, new byte[MtrWire.MAX_PART_BYTES + 1]).get(0));
        Game.run("tick");
        assertSame(first, MtrClientSync.raw());

        // The railway changes; the server's next poll sends it, and it lands after the broken half.
        Path changed = dir.resolve("renamed.json");
        Files.writeString(changed, Files.readString(twoStations()).replace("\"East Gate\"", "\"East Gate Terminus\""));
        Mods.useData(changed);
        tickUntil(() -> MtrClientSync.raw() != first);
        assertNotSame(first, MtrClientSync.raw());
        assertEquals("East Gate Terminus", MtrClientSync.raw().dimensions().get(0).stations().get(1).name());
    }
}
