/* Stand-in game (host): which stand-in mods count as loaded (game.mods, a comma list of mod ids)
   and their data (game.data, one JSON file with one section per mod id). */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Mods {

    /** The mod itself, always loaded. */
    private static final String SELF = "howtogo";

    private static final Map<String, Boolean> overrides = new ConcurrentHashMap<>();
    private static Path dataFile;
    private static JsonObject data;

    private Mods() {
    }

    /** Whether the mod counts as loaded: howtogo always, others when game.mods names them (or set() said so). */
    public static boolean loaded(String modId) {
        if (SELF.equals(modId)) {
            return true;
        }
        Boolean set = overrides.get(modId);
        if (set != null) {
            return set;
        }
        for (String listed : System.getProperty("game.mods", "").split(",")) {
            if (listed.strip().equals(modId)) {
                return true;
            }
        }
        return false;
    }

    /** For tests: counts the mod as loaded or not, whatever game.mods says. */
    public static void set(String modId, boolean loaded) {
        overrides.put(modId, loaded);
    }

    /** The mod's section of the data file, or null when there is no file or no such section. */
    public static synchronized JsonObject data(String modId) {
        if (data == null) {
            Path file = dataFile;
            if (file == null) {
                String named = System.getProperty("game.data", "");
                if (named.isBlank()) {
                    return null;
                }
                file = Path.of(named);
            }
            try {
                data = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read the stand-in mods' data file " + file, e);
            }
        }
        JsonElement section = data.get(modId);
        return section != null && section.isJsonObject() ? section.getAsJsonObject() : null;
    }

    /** For tests: reads the data from this file from now on (null: back to game.data). */
    public static synchronized void useData(Path file) {
        dataFile = file;
        data = null;
    }
}
