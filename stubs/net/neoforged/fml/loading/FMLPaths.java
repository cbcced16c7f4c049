/* Stand-in for the loader's game paths: the config folder inside the stand-in game's folder. */
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private static volatile Path gameDir = Path.of(System.getProperty("game.dir", "run"));

    /** The folder, made if missing. */
    public Path get() {
        Path dir = gameDir.resolve("config").toAbsolutePath().normalize();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    /** The stand-in game's folder, set once at its start. */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }
}
