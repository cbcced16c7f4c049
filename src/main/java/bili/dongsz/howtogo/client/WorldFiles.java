package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.GamePaths;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.server.MinecraftServer;

/** Where each world's map data lives: one folder per world under HowToGo's config folder. */
public final class WorldFiles {

    /** The folder under the config root that holds one folder per world. */
    private static final String WORLDS = "worlds";

    private WorldFiles() {
    }

    /** HowToGo's own config folder. */
    public static Path configRoot() {
        return GamePaths.modConfigDir();
    }

    /**
     * Names the world the player is in: {@code sp_<save>} in singleplayer, {@code mp_<address>} on a
     * server, {@code none} with no world. Chinese names are spelled out in Latin letters and
     * anything a folder name cannot hold becomes {@code _}.
     */
    public static String currentWorldKey() {
        Minecraft minecraft = Minecraft.getInstance();
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server != null) {
            return "sp_" + readable(server.getWorldData().getLevelName());
        }
        ServerData remote = minecraft.getCurrentServer();
        if (remote != null) {
            return "mp_" + readable(remote.ip);
        }
        return "none";
    }

    /** The current world's map-data folder. */
    public static Path directory() {
        return configRoot().resolve(WORLDS).resolve(currentWorldKey());
    }

    /** A file in the current world's map-data folder. */
    public static Path worldFile(String name) {
        return directory().resolve(name);
    }

    /**
     * A store's file in the current world's map-data folder, bound again when the world changes:
     * the one place the stores tell entering, leaving and switching worlds.
     */
    static final class Binding {
        private final String name;
        private boolean bound;
        /** The level bound, compared by identity; null with no world. */
        private Object level;
        private Path path;

        Binding(String name) {
            this.name = name;
        }

        /** Whether the file bound is the current world's. */
        boolean current() {
            return bound && level == Minecraft.getInstance().level;
        }

        /** Binds the current world's file and returns it; {@code null} with no world. */
        Path rebind() {
            level = Minecraft.getInstance().level;
            bound = true;
            path = level == null ? null : worldFile(name);
            return path;
        }

        /** The file bound; {@code null} with no world or before the first {@link #rebind()}. */
        Path path() {
            return path;
        }
    }

    private static String readable(String name) {
        String latin = Pinyin.latin(name == null ? "" : name.trim());
        String safe = latin.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_");
        // A name made only of dots would climb out of the worlds folder.
        return safe.isEmpty() || safe.matches("\\.+") ? "_" : safe;
    }
}
