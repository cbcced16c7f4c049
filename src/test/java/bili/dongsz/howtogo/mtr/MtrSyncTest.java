package bili.dongsz.howtogo.mtr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bili.dongsz.howtogo.client.MtrClientSync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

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
        Mods.useData(MtrServerDataTest.sample());
        Mods.set("mtr", true);
        Game.run("world MtrSyncTest");
    }

    @AfterEach
    void leave() {
        Game.run("leave");
        Mods.set("mtr", false);
        Mods.useData(null);
    }

    /** Ticks at least once and until {@code done}. */
    static void tickUntil(BooleanSupplier done) {
        for (int i = 0; i < 500 && (i == 0 || !done.getAsBoolean()); i++) {
            Game.run("tick");
        }
        assertTrue(done.getAsBoolean(), "MTR's snapshot did not arrive");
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
        JsonObject data = JsonParser.parseString(Files.readString(MtrServerDataTest.sample())).getAsJsonObject();
        data.getAsJsonObject("mtr").getAsJsonArray("stations").get(1).getAsJsonObject()
                .addProperty("name", "East Gate Terminus");
        Path changed = dir.resolve("renamed.json");
        Files.writeString(changed, data.toString());
        Mods.useData(changed);
        tickUntil(() -> MtrClientSync.raw() != first);
        assertNotSame(first, MtrClientSync.raw());
        assertEquals("East Gate Terminus", MtrClientSync.raw().dimensions().get(0).stations().get(1).name());
    }
}
