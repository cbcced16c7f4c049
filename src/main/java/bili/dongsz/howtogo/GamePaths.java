package bili.dongsz.howtogo;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/** Game paths as the game stores them. */
public final class GamePaths {

    private GamePaths() {
    }

    /** The config folder. */
    public static Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    /** HowToGo's own folder under the config folder. */
    public static Path modConfigDir() {
        // Resolved again on every call, so it always sits under whatever folder FML reports.
        return configDir().resolve("howtogo");
    }
}
