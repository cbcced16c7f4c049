/* Stand-in for the loader's mod list: the mods built by the stand-in game, and the stand-in mods a
   run names (game.mods, see standin.Mods). */
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import standin.Mods;

public final class ModList {

    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return Mods.loaded(modId);
    }

    /** The container of a mod the stand-in game built. */
    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    /** The stand-in game: a mod it built. */
    public ModContainer container(String modId) {
        return containers.computeIfAbsent(modId, ModContainer::new);
    }
}
