/* Stand-in for the loader's mod config: only the config kinds HowToGo registers. */
package net.neoforged.fml.config;

public final class ModConfig {

    private ModConfig() {
    }

    /** Which side a config belongs to; its file is config/MODID-TYPE.toml. */
    public enum Type {
        CLIENT
    }
}
