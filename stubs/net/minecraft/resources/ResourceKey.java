/* Stand-in for the game's typed registry key (e.g. a dimension): only what HowToGo calls. */
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
}
