/* Stand-in for the loader's mod container: only what HowToGo calls, plus what the stand-in game
   reads back (configs, extension points). */
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {

    private final String modId;
    private final Map<ModConfig.Type, ModConfigSpec> configs = new LinkedHashMap<>();
    private final Map<Class<?>, Object> extensionPoints = new ConcurrentHashMap<>();
    private IEventBus eventBus;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    /** The mod's bus, on which the loader posts its registration events; null before the mod is built. */
    public IEventBus getEventBus() {
        return eventBus;
    }

    /** The stand-in game: the bus the loader built the mod with. */
    public void setEventBus(IEventBus bus) {
        this.eventBus = bus;
    }

    /** Binds the spec to config/MODID-TYPE.toml and reads it now (missing values keep their defaults). */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.put(type, spec);
        spec.load(FMLPaths.CONFIGDIR.get().resolve(modId + "-" + type.name().toLowerCase() + ".toml"));
    }

    public <T> void registerExtensionPoint(Class<T> type, T point) {
        extensionPoints.put(type, point);
    }

    /** The stand-in game: an extension point the mod registered. */
    public <T> Optional<T> extension(Class<T> type) {
        return Optional.ofNullable(type.cast(extensionPoints.get(type)));
    }

    /** The stand-in game: the configs the mod registered. */
    public Map<ModConfig.Type, ModConfigSpec> configs() {
        return configs;
    }
}
