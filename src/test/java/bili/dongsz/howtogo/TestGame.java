package bili.dongsz.howtogo;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.Game;
import standin.Mods;

/** Steps in the stand-in game, and its data, that several test classes share. */
public final class TestGame {

    private TestGame() {
    }

    /** The stand-in MTR's railway: two stations on one line. */
    public static Path twoStations() throws URISyntaxException {
        return Path.of(TestGame.class.getResource("/mtr/two-stations.json").toURI());
    }

    /**
     * Leaves any world, writes {@code roads} as the roads file of the singleplayer world {@code name}
     * (where the game looks once the world is entered), enters it and ticks; the roads file.
     */
    public static Path enterWorld(String name, String roads) throws IOException {
        Game.run("leave");
        Game.run("tick");
        Path file = Game.gameDir().resolve("config/howtogo/worlds/sp_" + name.toLowerCase(Locale.ROOT) + "/roads.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, roads);
        Game.run("world " + name);
        Game.run("tick");
        return file;
    }

    /** Counts the stand-in mod {@code modId} as loaded, reading {@code data}, and enters the world {@code name}. */
    public static void enterWorldWithMod(String modId, Path data, String name) {
        Mods.useData(data);
        Mods.set(modId, true);
        Game.run("world " + name);
    }

    /** Leaves the world, and counts the stand-in mod {@code modId} as not loaded and its data as gone. */
    public static void leaveWorldAndMod(String modId) {
        Game.run("leave");
        Mods.set(modId, false);
        Mods.useData(null);
    }

    /** Clicks the first string the last frame drew exactly as {@code label}; what the click printed. */
    public static String clickText(String label) {
        String frame = Game.run("text");
        for (String line : frame.split("\n")) {
            String[] parts = line.split(" ", 3);
            if (parts.length == 3 && parts[2].equals(label)) {
                return Game.run("click " + (Integer.parseInt(parts[0]) + 2) + " " + (Integer.parseInt(parts[1]) + 2));
            }
        }
        throw new AssertionError("no '" + label + "' on screen:\n" + frame);
    }

    /** The y at which the frame {@code frame} drew {@code label}. */
    public static int yOf(String frame, String label) {
        return frame.lines().filter(l -> l.endsWith(" " + label)).mapToInt(l -> Integer.parseInt(l.split(" ")[1]))
                .findFirst().orElseThrow();
    }

    /** Ticks at least once, then until {@code done}, leaving the mods' own threads a moment between ticks. */
    public static void tickUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Game.run("tick");
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("still not done after 500 ticks");
    }
}
